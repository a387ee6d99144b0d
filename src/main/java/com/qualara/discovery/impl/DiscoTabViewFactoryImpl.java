/*
 * Builds the app's tab set once the EPG index is available. loadTabs, which must run first because
 * it stores server and uiHandler, uses the server's cached index unless a refresh is forced or no
 * index exists. In those cases loadTabsWithRetries requests the index and retries after errors.
 * indexLoadFinished creates four holders (latest videos on the index id, shows, news via the
 * "news" alias, and a more tab over the whole index), sends them to the UI handler, initializes
 * ServerWrapper and schedules loadStartupOptions. When the EPG itself arrives, the first top-level
 * section is scanned for an interstitial ad unit.
 */
package com.qualara.discovery.impl;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import com.qualara.discovery.BaseServerHandler;
import com.qualara.discovery.IRhythmTabViewFactory;
import com.qualara.discovery.IRhythmTabViewHolder;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;

import java.util.ArrayList;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.widget.InterstitialAdUnit;

public class DiscoTabViewFactoryImpl implements IRhythmTabViewFactory {

	private static final String TAG = DiscoTabViewFactoryImpl.class.getSimpleName();

	private final Context ctx;

	protected Handler uiHandler;

	private Server server;

	public DiscoTabViewFactoryImpl(Context ctx)
	{
		this.ctx=ctx;
	 }

	protected void indexLoadFinished(Element index)
	{
        String id = index.getId();

        ArrayList<IRhythmTabViewHolder> tabs = new ArrayList<IRhythmTabViewHolder>();

        Resources resources = ctx.getResources();

        CharSequence name = resources.getString(R.string.tab_latest_videos_label);
        // The latest videos tab uses the index's own id as its section id.
        IRhythmTabViewHolder tab = new VideosTabViewHolder(server, name, id, "TBD_DANIEL_FIXME");
        tabs.add(tab);
        name = resources.getString(R.string.tab_shows_label);
        // The shows tab gets a null section id.
        tab = new ShowsTabViewHolder(server, name, null, "TBD_DANIEL_FIXME");
        tabs.add(tab);

        name = resources.getString(R.string.tab_news_label);
        // The news section id comes from the server's alias lookup rather than from the index.
        String newsId = server.getIdForAlias("news");

        tab = new VideosTabViewHolder(server, name, newsId, "TBD_DANIEL_FIXME");
        tabs.add(tab);



        name = resources.getString(R.string.tab_more_label);
        tab = new MoreTabViewHolder(server, name, index);
        tabs.add(tab);

        RhythmUtils.sendSetTabsCmd(uiHandler, tabs);

        // LinkDetailsController reads ServerWrapper.getInstance, so the wrapper is initialized
        // here once the tabs exist.
        ServerWrapper.initialize(server);
        // A no-argument Handler binds to the calling thread's Looper, so loadStartupOptions runs
        // on that thread after 1000 ms.
        Handler h = new Handler();
        h.postDelayed(new Runnable(){
            public void run()
            {
              loadStartupOptions();
            }

        }, 1000);
    }

    /**
     * Empty hook for subclasses, called one second after the tabs are built.
     */
    protected void loadStartupOptions(){
    }

	public void loadTabs(Server server, Handler uiHandler, boolean forceRefresh)
	{
	  this.uiHandler=uiHandler;
      this.server=server;
      Element index = server.getEpgIndex();
	  // forceRefresh ignores a cached index; starting at attempt 1 of 15 allows up to fourteen
	  // retries.
	  if(forceRefresh||index==null) {
          // if index is not available, retry loading it a few times
          loadTabsWithRetries(1, 15);
      }
      else
      {
          indexLoadFinished(index);
      }
    }

    /**
     * After a failed attempt below maxretries, the next attempt waits currentRetry*200+1 ms, e.g.
     * 201 ms after the first failure and 2801 ms after the fourteenth.
     */
    protected void loadTabsWithRetries(final int currentRetry, final int maxretries) {
        Log.i(TAG, "loading epg, retries: "+currentRetry+" out of max : "+maxretries);
        BaseServerHandler h = new BaseServerHandler(uiHandler)
        {

            @Override
            protected void indexLoaded(Element index) {
                indexLoadFinished(index);

            }
            @Override
            protected void epgLoaded(Element epg)
            {
                // checkForKillSwitch is an empty hook here, so only the ad unit scan acts on the
                // EPG.
                checkForKillSwitch(epg);
                checkForInterstitialAdUnit(epg);
            }
            @Override
            protected void error() {
                if(currentRetry<maxretries) {
                    // postDelayed belongs to the handler itself, so the retry is scheduled through
                    // it.
                    postDelayed(new Runnable(){
                       public void run()
                      {
                        // If a retry throws, the error is logged and an error command goes to the
                        // UI handler, which ends the retry chain.
                        try {
                            loadTabsWithRetries(currentRetry+1, maxretries);
                        }
                        catch( Throwable t)
                        {
                            Log.e(DiscoTabViewFactoryImpl.TAG, "Error in retry", t);
                            RhythmUtils.sendErrorCmd(DiscoTabViewFactoryImpl.this.uiHandler);
                        }
                      }
                    }
                    , currentRetry*200+1);
                }
                else
                {
                   // Once maxretries is reached, the base handler's own error handling runs.
                   super.error();
                }
            }
        };
        server.requestSection(h);
    };

    protected void checkForInterstitialAdUnit(Element epg)
    {
        // A null or empty EPG is ignored; otherwise only the first top-level element is searched.
        if(epg==null|| epg.getElements() == null || epg.getElements().size() <= 0)
            return;

        Element topSection = epg.getElements().get(0);
        ElementWalker walker = new AdUnitWalker(topSection);
        // Only the first unit whose type equals "interstitial", ignoring case, is initialized; the
        // loop then stops.
        while(walker.hasNext())
        {
            Element adUnit = walker.next();
            String type= adUnit.getStringAttribute("type");
            if(type!=null&& "interstitial".equalsIgnoreCase(type))
            {
                InterstitialAdUnit.initialize(adUnit);
                break;
            }
        }
    }
    protected void checkForKillSwitch(Element epg)
     {
     }


 /**
  * Iterates only elements whose name is "adunit", compared without regard to case.
  */
 private static class AdUnitWalker extends ElementWalker {
    public AdUnitWalker(Element root)
    {
       super(root);
    }

    @Override
     protected boolean includeElement(Element e) {
            return "adunit".equalsIgnoreCase(e.getElementName());
     }
    }
}
