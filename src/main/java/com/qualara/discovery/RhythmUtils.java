/*
 * Static helpers that connect the content tree to the UI thread. Most methods wrap a Handler
 * message: the message's what field is one of the CMD_ codes below and its obj field carries the
 * payload (an adapter, view, name or element). A handler elsewhere must switch on these codes,
 * since these helpers never touch the main screen's views directly. The element helpers classify a
 * link or content node by its element name and its mediaType attribute, and handleThumbnailClick
 * uses them to send a tap to video playback, a details view or a photo gallery. The share and
 * context-menu helpers query the server for share templates and cached favorites, build chooser
 * dialogs, and report back through the same handler.
 */
package com.qualara.discovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.omniture.android.AppMeasurement;
import com.qualara.discovery.epg.ContentElementWalker;
import com.qualara.discovery.epg.DivWalker;
import com.qualara.discovery.impl.LinkDetailsController;
import com.qualara.discovery.impl.ServerWrapper;
import com.qualara.discovery.quizzes.QuizzesHolder;
import com.qualara.discovery.schedules.SchedulesHolder;
import com.qualara.discovery.widget.PhotoGalleryContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;
import rhythm.android.widget.ElementAdapter;
import rhythm.android.widget.Gallery;

public final class RhythmUtils {
    /**
     * Controller of the most recently built details view; showDetailsView replaces it on every
     * call and setFavText dereferences it, so setFavText needs at least one showDetailsView call
     * first.
     */
    static LinkDetailsController detailsController;
    static Runnable re;
    /**
     * Declared as Object but holding Strings, so equals against the mediaType attribute string
     * still compares text.
     */
    private static final Object MEDIA_TYPE_VIDEO = "video";
    private static final Object MEDIA_TYPE_PHOTO = "image";
    private static final Object MEDIA_TYPE_NEWS = "text";
    private final static String TAG = RhythmUtils.class.getSimpleName();
    
    /**
     * A link_item returns its first content entity, which assumes the link has at least one; a
     * content element returns itself; anything else returns null. The link name match is
     * case-sensitive while the content match ignores case, so "Content" is accepted here but not
     * by isContent.
     */
    public static EpgEntity getLinksFirstContent(Element link){
        EpgEntity result = null;
        if(ELEMENT_LINK.equals(link.getElementName())){
          result = link.getContentEntities().get(0);
        } else if(ELEMENT_CONTENT.equalsIgnoreCase(link.getElementName())){
          result = link;
        }
        return result;
    }
    
    /**
     * A link is judged by its first content and any other element by itself; the result is true
     * only when mediaType equals "text" exactly, so a missing attribute or "Text" gives false.
     */
    public static boolean isLinkNews(Element link){
        Element content;
        boolean result = false;
        if(isLink(link)){
            content = (Element)RhythmUtils.getLinksFirstContent(link);
        } else {
            content = link;
        }
        if(content!=null && MEDIA_TYPE_NEWS.equals(content.getStringAttribute(ATTR_MEDIATYPE))){
            result = true;
        }
        return result;
    }
    

    /**
     * Same routing as isLinkNews, but true only when mediaType is exactly "image".
     */
    public static boolean isLinkPhoto(Element link){
        Element content;
        boolean result = false;
        if(isLink(link)){
            content = (Element)RhythmUtils.getLinksFirstContent(link);
        } else {
            content = link;
        }
        if(content!=null && MEDIA_TYPE_PHOTO.equals(content.getStringAttribute(ATTR_MEDIATYPE))){
            result = true;
        }
        return result;
    }
    
    /**
     * Same routing as isLinkNews, but true only when mediaType is exactly "video";
     * handleThumbnailClick checks this case first.
     */
    public static boolean isLinkVideo(Element link){
        Element content;
        boolean result = false;
        if(isLink(link)){
            content = (Element)RhythmUtils.getLinksFirstContent(link);
        } else {
            content = link;
        }
        if(content!=null && MEDIA_TYPE_VIDEO.equals(content.getStringAttribute(ATTR_MEDIATYPE))){
            result = true;
        }
        return result;
    }
    
    /**
     * Exact, case-sensitive comparison with "link_item"; e must be non-null.
     */
    public static boolean isLink(Element e){
        return RhythmUtils.ELEMENT_LINK.equals(e.getElementName());
    }
    
    public static boolean isContent(Element e){
        return ELEMENT_CONTENT.equals(e.getElementName());
    }
    
    /**
     * Sends an empty message whose only content is the CMD_BACK code.
     */
    public static void sendBackCmd (Handler h){
        h.sendEmptyMessage(CMD_BACK);
    }
    
    public static void sendSetListAdapterCmd(Handler h, ListAdapter adapter){
        // obtainMessage fills both the what and obj fields, and sendMessage queues the message for
        // the handler's own thread, so the adapter is applied later, not during this call.
        Message msg = h.obtainMessage(CMD_SET_LIST_ADAPTER, adapter);
        h.sendMessage(msg);
    }
    
    public static void sendSetListNameCmd(Handler h, CharSequence name){
        Message msg = h.obtainMessage(CMD_SET_LIST_NAME, name);
        h.sendMessage(msg);
    }

    public static void sendSetPageIdCmd(Handler uiHandler, String pageID){
        // Setting obj after obtaining the message has the same effect as the two-argument
        // obtainMessage used by the other senders.
        Message msg = uiHandler.obtainMessage(CMD_SET_PAGEID);
        msg.obj = pageID;
        uiHandler.sendMessage(msg);
    }

    public static void sendSetFullFrameCmd(Handler uiHandler, View view){
        Message msg = uiHandler.obtainMessage(CMD_SET_FULL_FRAME, view);
        uiHandler.sendMessage(msg);
    }

    /**
     * The tab list is passed by reference inside the message, so changes the caller makes before
     * the handler runs are seen by the receiver.
     */
    public static void sendSetTabsCmd(Handler h, ArrayList<IRhythmTabViewHolder> tabs){
        Message msg = h.obtainMessage(CMD_SET_TABS, tabs);
        h.sendMessage(msg);
    }

    public static void sendSetQuizzesCommand(Handler h, QuizzesHolder quizzes){
        Message msg = h.obtainMessage(CMD_SET_QUIZZES, quizzes);
        h.sendMessage(msg);
    }

    public static void sendSetSchedulesCommand(Handler h, SchedulesHolder schedHolder){
        Message msg = h.obtainMessage(CMD_SET_SCHEDULES, schedHolder);
        h.sendMessage(msg);
    }
    
    /**
     * Base for every command code: they run from 10001 (CMD_SET_LIST_ADAPTER) to 10026
     * (CMD_SHOW_SEARCH_BAR), one apart.
     */
    private static final int START_OF_RANGE = 10000;
    /**
     * Each code must stay unique, since the receiving handler tells commands apart only by this
     * number.
     */
    public static final int CMD_SET_LIST_ADAPTER = START_OF_RANGE + 1;
    public static final int CMD_SET_LIST_NAME = START_OF_RANGE + 2;
    public static final int CMD_SET_TABS = START_OF_RANGE + 3;
    public static final int ERROR = START_OF_RANGE + 4;
    public static final int CMD_SET_FULL_FRAME = START_OF_RANGE + 5;
    public static final int CMD_SET_PARTIAL_FRAME = START_OF_RANGE + 6;
    public static final int CMD_BACK =  START_OF_RANGE + 7;
    public static final int CMD_START_VIDEO = START_OF_RANGE + 8;
    public static final int CMD_SET_LIST_HEADER = START_OF_RANGE + 9;
    public static final int CMD_START_PROGRESS = START_OF_RANGE + 10;
    public static final int CMD_SET_HEADER_RIGHT_BUTTON = START_OF_RANGE + 11;
    public static final int CMD_STOP_PROGRESS = START_OF_RANGE + 12;
    public static final int CMD_RELOAD_BANNERS = START_OF_RANGE + 13;
    public static final int CMD_ENABLE_BANNERS = START_OF_RANGE + 14;
    public static final int CMD_DISABLE_BANNERS = START_OF_RANGE + 15;
    public static final int CMD_SET_PAGEID = START_OF_RANGE + 16;
    public static final int CMD_SEND_TOAST = START_OF_RANGE + 17;
    public final static int CMD_SET_QUIZZES = START_OF_RANGE + 18;
    public static final int CMD_SET_SCHEDULES = START_OF_RANGE + 19;
    public static final int CMD_SHOW_QUIZ_CATEGORIES = START_OF_RANGE + 20;
    public final static int CMD_SHOW_SCHEDULE = START_OF_RANGE + 21;
    public static final int CMD_SHOW_PHOTO_GALLERIES = START_OF_RANGE + 22;
    public static final int CMD_SHOW_SHOW_PAGE = START_OF_RANGE + 23;
    public static final int CMD_SHOW_VIDEOS = START_OF_RANGE + 24;
    public static final int CMD_POP_HEADER_TEXT = START_OF_RANGE + 25;
    public static final int CMD_SHOW_SEARCH_BAR = START_OF_RANGE + 26;
    /**
     * Element names matched against getElementName(), for example by isLink, isContent and
     * getLinksFirstContent.
     */
    public static final String ELEMENT_DIV = "div";
    
    public static final String ELEMENT_SECTION = "section";
    public static final String ELEMENT_CONTENT_LIST = "content-list";
    public static final String ELEMENT_LINK = "link_item";
    public static final String ELEMENT_CONTENT = "content";

    public static final String ATTR_DATE = "pubdate";
    public static final String ATTR_SERIES = "series";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_ALIAS = "alias";
    public static final String ATTR_RATING = "rating";
    /**
     * Private: callers classify media only through isLinkNews, isLinkPhoto and isLinkVideo.
     */
    private final static String ATTR_MEDIATYPE = "mediaType";
    public static final String ATTR_SHARE_URL = "share_url";
    
    public static final String LATEST_ALIAS = "latest";
    public static final String ENEWS_ALIAS = "enews";
    public static final String CELEBS_ALIAS = "celebs";
    public static final String BLOGS_ALIAS = "blogs";
    public static final String PHOTOS_ALIAS = "photos";
    
    /**
     * Literal $title$ and $share_url$ placeholders in share templates; the dollar signs are
     * escaped because an unescaped $ is an end-of-input anchor in a regex.
     */
    private static Pattern titlePattern = Pattern.compile("\\$title\\$");
    private static Pattern shareUrlPattern = Pattern.compile("\\$share_url\\$");
    
    /**
     * No instances; every member is static.
     */
    private RhythmUtils(){}
    
    public static void sendStartVideoCmd(Handler uiHandler){
        uiHandler.sendEmptyMessage(CMD_START_VIDEO);
    }
    
    public static void sendSetPartialFrameCmd(Handler uiHandler, View view){
        Message msg = uiHandler.obtainMessage(CMD_SET_PARTIAL_FRAME, view);
        uiHandler.sendMessage(msg);
    }
    
    public static void sendSetListHeaderCmd(Handler uiHandler, View header){
        Message msg = uiHandler.obtainMessage(CMD_SET_LIST_HEADER, header);
        uiHandler.sendMessage(msg);
    }

    public static void sendStartProgressCmd(Handler uiHandler){
        // Unlike the other senders, a null handler here is only logged, not thrown to the caller.
        try{
            uiHandler.sendEmptyMessage(CMD_START_PROGRESS);
        } catch(NullPointerException npe){
            Log.e(TAG, "Unexcepted Error");
        }
    }    
    /**
     * Carries no payload, so the receiver cannot tell which operation failed.
     */
    public static void sendErrorCmd(Handler uiHandler) {
        uiHandler.sendEmptyMessage(ERROR);
    }

    public static void sendShowQuizCategoriesCmd(Handler uiHandler, String quizId) {
        Message msg = uiHandler.obtainMessage(CMD_SHOW_QUIZ_CATEGORIES, quizId);
        uiHandler.sendMessage(msg);
    }
    
    public static void sendShowScheduleCmd(Handler uiHandler, String showName){
        Message msg = uiHandler.obtainMessage(CMD_SHOW_SCHEDULE, showName);
        uiHandler.sendMessage(msg);
    }

    public static void sendShowPhotoGalleriesCmd(Handler uiHandler){
        uiHandler.sendEmptyMessage(CMD_SHOW_PHOTO_GALLERIES);
    }
    
    public static void sendShowShowPageCmd(Handler uiHandler, Element section){
        Message msg = uiHandler.obtainMessage(CMD_SHOW_SHOW_PAGE, section);
        uiHandler.sendMessage(msg);
    }
    
    public static void sendShowVideosCmd(Handler uiHandler, Element selectedElement){
        Message msg = uiHandler.obtainMessage(CMD_SHOW_VIDEOS, selectedElement);
        uiHandler.sendMessage(msg);      
    }

    public static void handleThumbnailClick(Element link, final Context ctx, final Handler uiHandler, ElementWalker walker){
    	// Passes a null runnable, so a details view opened this way gets no extra favorite-button
    	// callback.
    	handleThumbnailClick(link, ctx, uiHandler, walker, null);
    }

    /**
     * Expired items are ignored. Otherwise video is tested first, then news; anything else,
     * including a missing or unknown mediaType, opens the photo gallery. The video branch reads
     * walker.getRoot(), so walker must be non-null when the link is a video.
     */
    public static void handleThumbnailClick(final Element link, final Context ctx, final Handler uiHandler, final ElementWalker walker, final Runnable favButtonRunnable){
        if(RhythmUtils.isExpired(link)) {
            return;
        }
        DiscoveryApp app = (DiscoveryApp)ctx.getApplicationContext();
        if(RhythmUtils.isLinkVideo(link)){
            // The current link is stored before the start-video command is queued, so the handler
            // finds it when it processes the command.
            app.setCurrentLink(link);
            RhythmUtils.sendStartVideoCmd(uiHandler);
            RhythmStatsGatherer.recordStat(40, link.getContentId(), "0", walker.getRoot().getName(), null);
        } else if(RhythmUtils.isLinkNews(link)){
            // News stores the item as the current section rather than the current link, then shows
            // details and sets the list name to the details label.
            app.setCurrentSection(link);
            RhythmUtils.showDetailsView(link, ctx, uiHandler, walker, favButtonRunnable);               
            RhythmUtils.sendSetListNameCmd(uiHandler, ctx.getResources().getText(R.string.details));
        } else {
            app.setCurrentLink(link);
            RhythmUtils.showPhotoGallery(link, ctx, uiHandler);
            RhythmStatsGatherer.recordStat(51, link.getContentId(), "1", null, null);
        }        
    }
    
    public static void setFavText() {
    	detailsController.addFavButton.setText(R.string.remove_favorite);
    	detailsController.setFavButton();
    }

    /**
     * Inflates the details layout to fill its parent, builds a new controller for it, and hands
     * the view to the UI handler as a partial frame. The view is only queued here; it is displayed
     * when the handler processes CMD_SET_PARTIAL_FRAME.
     */
    public static void showDetailsView(Element link, Context ctx, final Handler uiHandler, ElementWalker walker, Runnable favButtonRunnable){
        if(RhythmUtils.isExpired(link)) {
            return;
        }
        long startTime = System.currentTimeMillis();
        View detailsView = LayoutInflater.from(ctx).inflate(R.layout.linkdetail, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        detailsView.setLayoutParams(params);
        // Overwrites the static controller, so setFavText afterwards acts on this view and never
        // on an earlier one.
        detailsController = new LinkDetailsController(detailsView, uiHandler);
        // init must run before the runnable is set and before the view is sent, so the view is
        // already populated when the handler receives it.
        detailsController.init(link);
        detailsController.setOnFavButtonPressedRunnable(favButtonRunnable);
        RhythmUtils.sendSetPartialFrameCmd(uiHandler, detailsView);       
        // Elapsed milliseconds cover inflation and init only, not the later display.
        System.out.println(link.getName()+" show details: "+(System.currentTimeMillis() - startTime));
    }


    public static void sendPopHeaderTextCmd(Handler handler) {
        handler.sendEmptyMessage(CMD_POP_HEADER_TEXT);
    }
    
    public static void sendReloadBannersCmd(Handler uiHandler){
        uiHandler.sendEmptyMessage(CMD_RELOAD_BANNERS);
    }
    
    public static void sendStopProgressCmd(Handler uiHandler){
        uiHandler.sendEmptyMessage(CMD_STOP_PROGRESS);
    }
    
    /**
     * Previous is enabled unless i is the first index, next is enabled while i is before the last.
     * For example, count 3 gives prev off and next on at i=0, and both on at i=1; at i=2 next is
     * off. With count 1 both are off.
     */
    protected static void updatePrevNextButtons(ImageButton prev, ImageButton next, int i, int count) {
        prev.setEnabled(i != 0);
        next.setEnabled(i < count - 1);
    }
    
    /**
     * Returns the section itself when its alias is exactly "Adunits" (case-sensitive), otherwise
     * the first direct child with that alias, otherwise null. Only one level below is searched.
     */
    public static Element getAdUnits(Element adSection) {
        if (adSection == null) {
            return null;
        }
        String eAlias = adSection.getStringAttribute(ATTR_ALIAS);
        if (eAlias != null && eAlias.equals("Adunits")) {
            return adSection;
        }
        List<Element> elements = adSection.getElements();
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            String sectionType = element.getStringAttribute(ATTR_ALIAS);
            // The literal is on the left, so a child with no alias gives false instead of
            // throwing.
            if ("Adunits".equals(sectionType)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Shown as a full frame on a black background; the null list name that follows clears the
     * header title.
     */
    public static void showPhotoGallery(Element link, Context ctx, Handler uiHandler) {
        PhotoGalleryContainer gallery = new PhotoGalleryContainer(ctx);
        gallery.setBackgroundColor(ctx.getResources().getColor(R.color.black));
        gallery.populate(link, uiHandler);
        RhythmUtils.sendSetFullFrameCmd(uiHandler, gallery);
        RhythmUtils.sendSetListNameCmd(uiHandler, null);
    }
    
    public static void sendSetHeaderRightButton(Handler uiHandler, View v){
        Message msg = uiHandler.obtainMessage(CMD_SET_HEADER_RIGHT_BUTTON, v);
        uiHandler.sendMessage(msg);
    }
    
    private static void addToFavorites(Element link) {
        // Goes through the shared ServerWrapper instance; this method neither shows feedback nor
        // returns a result.
        ServerWrapper.getInstance().addToFavorites(link);
    }
    
    /**
     * The share templates come from the section registered under the alias "androidshare". Its
     * loading is asynchronous: sectionLoaded runs later, stops the progress indicator, and reads
     * the templates from the section's children.
     */
    public static void shareContent(final Element link, final Context ctx, final Handler uiHandler){
        DiscoveryApp app = (DiscoveryApp)ctx.getApplicationContext();
        Server server = app.getServer();
        String id = server.getIdForAlias("androidshare");
        if(id!=null){
            server.requestSection(id, new BaseServerHandler(uiHandler){
                @Override
                protected void sectionLoaded(Element section) {
                  RhythmUtils.sendStopProgressCmd(uiHandler);
                  DivWalker walker = new DivWalker(section);
                  String subject = null;
                  String body = null;
                  // A child named "subject" or "body", in any case, supplies that template from
                  // its description. The loop stops once both are found, so a later duplicate can
                  // overwrite an earlier one only while the other is still missing.
                  while(walker.hasNext()){
                      Element e = walker.next();
                      if("subject".equalsIgnoreCase(e.getName())){
                          subject = e.getDescription();
                      }else if("body".equalsIgnoreCase(e.getName())){
                          body = e.getDescription();
                      }
                      if(body!=null && subject != null) {
                          break;
                      }
                  }
                  // Final copies so the anonymous Runnable can capture them.
                  final String fsubject = subject;
                  final String fbody = body;
                  // The chooser is built inside a Runnable posted to uiHandler, so it runs on that
                  // handler's thread rather than wherever sectionLoaded is called.
                  uiHandler.post(new Runnable() {
                      @Override
                      public void run() {
                          sendShareIntent(ctx, link, fsubject, fbody);
                      }
                  });
                }   
            });
        } else {
            // Without the alias nothing is shown to the user; the share request ends with this log
            // line.
            Log.e(TAG, "There is not androidshare section in this epg. Bailing out share");
        }
    }
    

    /**
     * Builds a plain-text send intent with the share text plus app URL and lists every activity
     * that can take it, sorted by display name, in a dialog. The chosen one is then started
     * explicitly by component. FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context.
     */
    public static void sendShareAppIntent(final Context ctx){
        final Intent i=new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String shareAppTxt = ctx.getResources().getString(R.string.share_app_text);
        i.putExtra(Intent.EXTRA_TEXT, shareAppTxt+" "+DiscoveryConstants.URL_SHARE_APP);
        i.putExtra(Intent.EXTRA_SUBJECT, ctx.getResources().getString(R.string.share_app_title));
        AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.select_activity_to_share);
        final PackageManager pm = ctx.getPackageManager();
        // Flags 0 return every matching activity; if none match, the dialog shows only its title.
        List<ResolveInfo> launchables=pm.queryIntentActivities(i, 0);
        Collections.sort(launchables,
                         new ResolveInfo.DisplayNameComparator(pm));
        final AppAdapter adapter = new AppAdapter(ctx,
                                            pm,
                                            launchables);
        builder.setAdapter(adapter,
                           new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                   ResolveInfo info = adapter.getItem(which);
                   // One specific target, matched by its full class name, gets only the URL as
                   // text instead of the message plus URL.
                   if(info.activityInfo.name.equals("com.facebook.katana.ShareLinkActivity")){
                       i.putExtra(Intent.EXTRA_TEXT, DiscoveryConstants.URL_SHARE_APP);
                   }                   
                   // Setting the component makes the intent explicit, so the chosen app opens
                   // directly with no second system chooser.
                   ComponentName name=new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                   i.setComponent(name);
                   ctx.startActivity(i);
                   dialog.dismiss();
                 }
               });
               builder.create().show();   
    }    
    
    /**
     * A link with no share_url gets a toast and no dialog; missing templates return with only a
     * warning. For example, with link name "Shark Week", subject "Watch $title$" becomes "Watch
     * Shark Week" and body "See $title$ at $share_url$" becomes "See Shark Week at " plus the
     * share URL.
     */
    protected static void sendShareIntent(final Context ctx, final Element link, String subject, String body){
        final String shareUrl = link.getStringAttribute(ATTR_SHARE_URL);
        if(shareUrl == null) {
            RhythmToast.makeCenteredText(ctx, R.string.cant_share_this, Toast.LENGTH_SHORT).show();
            return;
        }
        if(body==null || subject == null){
            Log.w(TAG, "got a request to send a share intent with no body or subject");
            return;
        }
        
        Matcher matcher = titlePattern.matcher(subject);
        // The name and URL are quoted, since replaceAll reads '$' and '\' as group references.
        final String modifiedSubject = matcher.replaceAll(Matcher.quoteReplacement(link.getName()));
        matcher = titlePattern.matcher(body);
        String modifiedBody = matcher.replaceAll(Matcher.quoteReplacement(link.getName()));
        // share_url is replaced in the body only, so a $share_url$ in the subject stays as literal
        // text.
        modifiedBody = shareUrlPattern.matcher(modifiedBody).replaceAll(Matcher.quoteReplacement(shareUrl));
        
        final Intent i=new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Intent.EXTRA_TEXT, modifiedBody);
        i.putExtra(Intent.EXTRA_SUBJECT, modifiedSubject);
        AlertDialog.Builder builder=new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.select_activity_to_share);
        final PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> launchables=pm.queryIntentActivities(i, 0);
        Collections.sort(launchables,
                         new ResolveInfo.DisplayNameComparator(pm));
        final AppAdapter adapter = new AppAdapter(ctx,
                                            pm,
                                            launchables);
        builder.setAdapter(adapter,
                           new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                   ResolveInfo info = adapter.getItem(which);
                   // For this one target the body is replaced by the bare share URL, and the
                   // subject is kept.
                   if(info.activityInfo.name.equals("com.facebook.katana.ShareLinkActivity")){
                       i.putExtra(Intent.EXTRA_TEXT, shareUrl);
                   }                   
                   ComponentName name=new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
                   i.setComponent(name);
                   ctx.startActivity(i);
                   dialog.dismiss();
                 }
               });
               builder.create().show();                    

    }

    /**
     * Dialog list adapter: each row shows an app's label and icon, loaded through the
     * PackageManager passed in.
     */
    static class AppAdapter extends ArrayAdapter<ResolveInfo> {
        private PackageManager pm=null;

        AppAdapter(Context ctx, PackageManager pm, List<ResolveInfo> apps) {
          super(ctx, R.layout.row, apps);
          this.pm=pm;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
          // Rows are reused when the list supplies a recycled view; only new rows are inflated,
          // but every row is rebound.
          if (convertView==null) {
            convertView=newView(parent);
          }
          bindView(position, convertView);

          return(convertView);
        }

        private View newView(ViewGroup parent) {
          return(View.inflate(getContext(), R.layout.row, null));
        }

        /**
         * The row layout must contain views with the label and icon ids. Label and icon are loaded
         * again each time a row is bound.
         */
        private void bindView(int position, View row) {
          TextView label=(TextView)row.findViewById(R.id.label);
          label.setText(getItem(position).loadLabel(pm));

          ImageView icon=(ImageView)row.findViewById(R.id.icon);
          icon.setImageDrawable(getItem(position).loadIcon(pm));
        }
      }    
        
    
    
    /**
     * Builds up to three items: View, then Add or Remove favorite, then Share. A null or expired
     * element clears the menu and returns, so no menu items appear.
     */
    public static void defaultCreateContextMenu(final AdapterView<ListAdapter> list, ContextMenu menu, AdapterView.AdapterContextMenuInfo menuInfo, final Context ctx, final Handler uiHandler){
        final Element element = (Element) list.getItemAtPosition(menuInfo.position);
        if(element == null || RhythmUtils.isExpired(element)) {
            menu.clear();
            return;
        }
        menu.setHeaderTitle(element.getName());
        final Resources res = ctx.getResources();
        MenuItem item = menu.add(res.getText(R.string.view));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {            
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The walker is only available from an ElementAdapter; with any other adapter null
                // is passed on, which showDetailsView accepts.
                ElementWalker walker = null;
                if(list.getAdapter() instanceof ElementAdapter){
                    walker = ((ElementAdapter)list.getAdapter()).getElementWalker();
                }
                RhythmUtils.showDetailsView(element, ctx, uiHandler, walker, null);               
                RhythmUtils.sendSetListNameCmd(uiHandler, ctx.getResources().getText(R.string.details));
                return true;
            }
        });
        // if the element is already among the cached favorites, offer to remove it, otherwise
        // offer to add it

        boolean isFav = false;
        // A null favorites cache counts as not a favorite, so Add is offered.
        if(element!=null && ServerWrapper.getInstance().getCachedFavorites()!= null) {
            Element contentList = ServerWrapper.getInstance().getCachedFavorites();
            ElementWalker walker = new ContentElementWalker(contentList);
            while (walker.hasNext()) {
                Element content = walker.next();
                // Matching is by id, so every cached item must have a non-null id.
                if (content.getId().equals(element.getId())) {
                    isFav = true;
                    break;
                }
            }
        }
        
        if (!isFav) {
            item = menu.add(res.getText(R.string.add_fav));
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    addToFavoritesWithToast(element, ctx);
                    // The stat is recorded after the add request and its toast; the remove item
                    // below records none.
                    RhythmStatsGatherer.recordStat(100, element.getContentId(), "4", null, null);
                    return true;
                }
            });
        } else {
            item = menu.add(res.getText(R.string.remove_favorite));
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Removal shows its toast right after the call; nothing here checks a result.
                    ServerWrapper.getInstance().removeFromFavorites(element);
                    RhythmToast.makeCenteredText(ctx, R.string.removed_from_favorites, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }
        item = menu.add(res.getText(R.string.share));
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Sharing first loads its templates asynchronously, so the stat is recorded before
                // any chooser appears.
                shareContent(element, ctx, uiHandler);
                RhythmStatsGatherer.recordStat(90, element.getContentId(), null, "4", null);
                return true;
            }
        });        
    }

    public static void addToFavoritesWithToast(final Element content, final Context context) {
        // The toast follows the call at once; addToFavorites returns nothing, so no outcome is
        // checked.
        addToFavorites(content);
        RhythmToast.makeCenteredText(context, R.string.added_to_favorites, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * A frame whose first child must be a Gallery whenever it is measured or touched. It mirrors
     * horizontal drags onto that gallery and passes the measured width on to it.
     */
    private static class FlippingDetailsContainer extends FrameLayout {
        private float lastX;
        private final Handler uiHandler;

        public FlippingDetailsContainer(Context context, Handler uiHandler) {
            super(context);
            this.uiHandler = uiHandler;
           
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // After measuring, the gallery gets this container's full width as its offscreen
            // prefetch distance.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            Gallery g = (Gallery) this.getChildAt(0);
            if (g != null) {
                g.setOffscreenPrefetchXDetla(this.getMeasuredWidth());
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            Gallery g;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each move scrolls by the change since the last event: lastX 100 and x 130
                    // give trackMotionScroll(30), then lastX becomes 130.
                    lastX = ev.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    g = (Gallery) this.getChildAt(0);
                    g.trackMotionScroll((int) (ev.getX() - lastX));
                    lastX = ev.getX();
                    break;
                case MotionEvent.ACTION_CANCEL:
                // Both lifting and cancelling snap the gallery to a slot, so an interrupted drag
                // also settles.
                case MotionEvent.ACTION_UP:
                    g = (Gallery) this.getChildAt(0);
                    g.scrollIntoSlots();
                    break;
                default:
            }
            // Always false, so the container never takes over the gesture and the children still
            // receive every event.
            return false;
        }
        
        @Override
        protected void onDetachedFromWindow() {
            // Sending a null view clears the header's right button once this container leaves the
            // window.
            RhythmUtils.sendSetHeaderRightButton(this.uiHandler, null);
        }
    }
    static FlippingDetailsContainer newContainer;
    
    
    public static void startSearchInputActivity(Activity mainActivity, String text) {
        Intent i = new Intent();
        // The query text travels as an extra, and the result comes back to the activity's
        // onActivityResult under REQUEST_CODE_SEARCH_INPUT.
        i.setClass(mainActivity, SearchEntryActivity.class);
        i.putExtra(SearchEntryActivity.SEARCH_QUERY_KEY, text);
        mainActivity.startActivityForResult(i, SearchEntryActivity.REQUEST_CODE_SEARCH_INPUT);
        // The orientation is set after the launch request.
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static void showSearchBar(Handler uiHandler) {
        // Sends an empty message whose only content is the CMD_SHOW_SEARCH_BAR code.
        uiHandler.sendEmptyMessage(CMD_SHOW_SEARCH_BAR);      
    }

    /**
     * Determines whether the content (or the link's first content) has been expired,
     * which is marked by the presence of an "expired" attribute.
     */
    public static final boolean isExpired(EpgEntity link) {
        // link is cast to Element, so any other EpgEntity fails here. A non-content item with no
        // content entities counts as not expired. Only the presence of the attribute matters:
        // "expired" set to "false" still returns true.
        EpgEntity content = null;
        if (isContent((Element) link)) {
            content = link;
        } else {
            if (link.getContentEntities().size() > 0) {
                content = link.getContentEntities().get(0);
            }
        }
        boolean expired = false;
        if (content != null) {
            if (content.getStringAttribute("expired") != null) {
                expired = true;
            }
        }
        return expired;
    }
    
    /**
     * 
     * @param adUnits an Element which contains ad sections for each slot on the given epg
     * @param sectionAlias the alias of the Element you want to retreive
     * @return the child of adUnits with the given ad section alias, or null
     */
    public static final Element getAdSectionFromAdUnits(Element adUnits, String sectionAlias) {
        // Unlike getAdUnits, aliases here match ignoring case, so "Banner" matches "banner". The
        // first direct child that matches wins, and null arguments return null.
        if(adUnits==null || sectionAlias==null) {
            return null;
        }
        List<Element> elements = adUnits.getElements();
        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            String eAlias = element.getStringAttribute(ATTR_ALIAS);
            if (eAlias != null
                    && eAlias.equalsIgnoreCase(sectionAlias)) {                
                return element;
            }
        }
                
        return null;        
    }
    
    public static void sendBannersKillSwitch(Handler uiHandler, boolean isDisabled){
        // True sends CMD_DISABLE_BANNERS and false CMD_ENABLE_BANNERS. The 1 ms delay queues the
        // message behind those already due for immediate delivery.
        Message msg = uiHandler.obtainMessage(isDisabled ? CMD_DISABLE_BANNERS : CMD_ENABLE_BANNERS);
        uiHandler.sendMessageDelayed(msg, 1L);
    }

    public static void sendToast(Handler uiHandler, String description) {
        (new RuntimeException()).printStackTrace();
        // The text is carried as the message obj; the receiving handler decides how to display it.
        Message msg = uiHandler.obtainMessage(CMD_SEND_TOAST, description);
        uiHandler.sendMessage(msg);
    }

    /**
     * Any failure, including a missing package, is logged and returns 0, so callers cannot tell a
     * failure from a real version code of 0.
     */
    public static int getVersionCode(Context ctx) {
        int versionCode = 0;
        try {
            PackageInfo info = ctx.getApplicationContext().getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = info.versionCode;
        } catch (Throwable e) {
            Log.e(TAG, "Error retrieving packagemanager", e);
        }
        return versionCode;
    }
    
    public static void addBackButtonToHeader(Context ctx, View header, Handler handler){
        // Uses the default back label resource.
        addBackButtonToHeader(ctx, header, handler, R.string.back);
    }
    
    public static void addBackButtonToHeader(Context ctx, View header, Handler handler, int labelValResId){
        
    }

    /**
     * A new measurement object is built and configured on every call, so no settings carry over
     * between events; track sends the single event string given.
     */
    public static void callOmniture(Application context, String event) {
        AppMeasurement appMeasurement = new AppMeasurement(context);

        appMeasurement.account = "YOUR_REPORT_SUITE_ID";

        appMeasurement.pageName = "";

        appMeasurement.pageURL = "";

        appMeasurement.currencyCode = "USD";

        appMeasurement.debugTracking = true; // Set to false to disable debug logging

        appMeasurement.trackingServer = "metrics.tracking.example";

        appMeasurement.events = event;

        appMeasurement.track();        
    }
}
