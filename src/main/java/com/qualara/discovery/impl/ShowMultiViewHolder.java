/*
 * Builds a show's detail screen in stages. The constructor inflates a hidden layout and requests
 * the show's section from the server. If the show has a cast section, that is requested next; then
 * quizzes are loaded, and only then is the view filled and revealed. Loaded sections are kept in
 * fields that later click handlers read, and sub-pages are shown through the base class's
 * pushView. Progress, banner and navigation commands are sent to the shared handler through
 * RhythmUtils. Most click paths share one timestamp, so a handled click blocks the other debounced
 * buttons of this holder for a second.
 */
package com.qualara.discovery.impl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualara.discovery.BaseServerHandler;
import com.qualara.discovery.DiscoMainActivity;
import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.GenericListItemViewBuilder;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.cache.ImgFromCacheView;
import com.qualara.discovery.epg.LinkItemsWalker;
import com.qualara.discovery.quizzes.Quiz;
import com.qualara.discovery.quizzes.QuizzesHolder;
import com.qualara.discovery.schedules.SchedulesHolder;
import com.qualara.discovery.utils.Delay;
import com.qualara.discovery.utils.StringUtils;

import java.util.ArrayList;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.ElementAdapter;

/**
 * Acts as the holder for one show page; its own onClick is a no-op, and every button gets its own
 * anonymous listener in setupView or createButton.
 */
public class ShowMultiViewHolder extends AbsMultiViewHolder implements View.OnClickListener 
{
	/**
	 * Receives progress, banner, list-name and navigation commands, and is wrapped by each
	 * BaseServerHandler so that server responses are delivered through it.
	 */
	private Handler handler;
	/**
	 * showId is used to request the main section; showAlias forms the "cast::" alias that is
	 * looked up to find the cast section.
	 */
	private String showId, showAlias;
	private Server server;
	private Element sectionElement;
	/**
	 * Holds the section found through the cast alias; it is assigned only when that alias resolves
	 * to an id, and displayCastList walks it.
	 */
	private Element hiddenShowElement;
	private SchedulesHolder schedules;
	private QuizzesHolder quizzes;   
	/**
	 * Picked in setupView from this show's quiz category, unserialized there, and written back in
	 * handleBack.
	 */
	private Quiz randQuiz;
    /**
     * Shared by every debounced handler. A click less than CLICK_WAIT_TIME after the last handled
     * one is dropped: with a handled click at 5000 ms, a click at 5800 is ignored and one at 6000
     * passes, since 1000 is not below 1000.
     */
    private long lLastClickTime;
    private static final long CLICK_WAIT_TIME = 1000L;

	public ShowMultiViewHolder(Context ctx, ViewGroup externalFrame, SchedulesHolder sh, 
			String showId, String showAlias, Server s, Handler handler, QuizzesHolder qh, Element adUnits) 
	{
		super( ctx, externalFrame, adUnits );
		this.showAlias = showAlias;
		this.showId = showId;
		server = s;
		this.handler = handler;
		schedules = sh;
		quizzes = qh;
		randQuiz = null;
        lLastClickTime = 0L;

		// Building the initial view also starts the section request, so loading begins as soon as
		// the holder is constructed.
		setInitialView( createInitialView() );
		RhythmStatsGatherer.recordStat(70, "210", "10", "1", null);

	}

	@Override
	protected void setCurrentSection() 
	{
		((DiscoveryApp)(getContext().getApplicationContext())).setCurrentSection(sectionElement);
	}

	@Override 
	public Element getCurrentSectionForAd() 
	{
		// When hasChildren() is true, the base class chooses the section; otherwise the show's own
		// section is reported, which is null until the first request completes.
		return hasChildren() ? super.getCurrentSectionForAd() : sectionElement;
	}

	private View createInitialView() {
		final View v = LayoutInflater.from( getContext() ).inflate( R.layout.show_view, null );
		// Kept GONE until setupView runs after the quizzes are ready, so a partly filled page is
		// never shown.
		v.setVisibility( View.GONE );
		setupInitialHeader(v);

		// Resolved before the request is sent; a null id means no cast section exists, and the
		// load chain then goes straight to the quizzes.
		final String hiddenSectionId = server.getIdForAlias("cast::" + showAlias);
		
		// The progress indicator started here is stopped only in getQuizzes when MSG_QUIZZES_READY
		// arrives.
		RhythmUtils.sendStartProgressCmd(handler);
		server.requestSection(showId , new BaseServerHandler( handler ) 
		{
			@Override
			protected void sectionLoaded( Element section ) 
			{
				sectionElement = section;
				// The app's current section is set before the banner reload command is sent.
				setCurrentSection();
				RhythmUtils.sendReloadBannersCmd( handler );
				
				// Each step starts from the previous callback (show section, optional cast
				// section, quizzes, setupView), so sectionElement and hiddenShowElement are set
				// before the view uses them.
				if( hiddenSectionId == null )
					getQuizzes();
				else 
					getHiddenSection( hiddenSectionId );
			}
		});

		return v;
	}

	private void setupInitialHeader(final View v) 
	{
	}
	
	private void getHiddenSection(final String hiddenSectionId) 
	{
		server.requestSection(hiddenSectionId, new BaseServerHandler( handler ) 
		{
			@Override
			protected void sectionLoaded( Element section ) 
			{
				hiddenShowElement = section;
				getQuizzes();
			}
		});
	}
	
	private void getQuizzes() 
	{
    	// The anonymous Handler binds to the Looper of the thread making this call; it reacts to
    	// two message codes and ignores all others.
    	quizzes.getQuizzes( new Handler()
    	{
    		@Override
    		public void handleMessage(Message msg) 
    		{
    			switch( msg.what ) {
    			case QuizzesHolder.MSG_QUIZ_LONG_LOAD_STARTS:
    				// A long quiz load shows the progress indicator again through the outer
    				// handler.
    				RhythmUtils.sendStartProgressCmd(handler);
    				break;
    			case QuizzesHolder.MSG_QUIZZES_READY:
    				RhythmUtils.sendStopProgressCmd(handler);
    				// This is the only call to setupView, so the page stays hidden until quizzes
    				// report ready.
    				setupView();
    				break;
    			}
    		} 
    	});
	}

	private void setHeaderTitle(View v, final String strTitle) {
		TextView title = (TextView) v.findViewById( R.id.title );
		// The lookup is null-checked, so the title is set only when the layout contains that id.
		if ( title != null )
			title.setText( strTitle );

	}
	
	@Override
	public boolean handleBack()
	{
		// The base class handles back first; quiz state is saved only when it did not consume the
		// event.
		boolean ret = super.handleBack();
		if ( !ret && randQuiz != null )
			randQuiz.writeSerialized();
		return ret;
	}

	private void setupView() {
		final View v = getView();
		v.setVisibility(View.VISIBLE);

		setHeaderTitle( v, sectionElement.getName() );

		ImgFromCacheView img = (ImgFromCacheView) v.findViewById(R.id.thumbnail);
		img.recycle( sectionElement.getThumbnailUrl() );

		TextView description = (TextView) v.findViewById(R.id.linkdetail_nextep);
		// The episode is looked up by the show's name, not its id. When one is found, its air
		// date, air time and title are shown on three lines; otherwise a fixed string is shown.
		final SchedulesHolder.Episode ep = schedules.getNextPrimetimeEp(sectionElement.getName());
		if (ep != null) {
			String nextEp = ep.getAirDate() + "\n" + ep.getAirTime() + "\n" + ep.getEpisodeTitle();
			description.setText(nextEp);
		} else {
			description.setText(R.string.next_time_unavailable);
		}

		View schedulesBtn =  v.findViewById( R.id.btn_schedules );
		schedulesBtn.setOnClickListener( new View.OnClickListener()
		{
		    public void onClick(View vi) 
		    {
		    	// clickCount is a static on DiscoMainActivity shared across the app. Only the
		    	// click that raises it to exactly 1 is handled, and a Delay task is started with
		    	// 1000 before the timestamp check.
		    	DiscoMainActivity.clickCount++;
	        	if (DiscoMainActivity.clickCount == 1)
	        	{
	        		new Delay().execute (1000);
	            	//if long period between clicks, handle it, otherwise don't
	        		if ((System.currentTimeMillis() - lLastClickTime) < CLICK_WAIT_TIME)
	                	return;
	           	
	        		lLastClickTime = System.currentTimeMillis();

	        		// Passes null, while the chevron further down passes the show's name for the
	        		// same command.
	        		RhythmUtils.sendShowScheduleCmd( handler, null);
	        	}
		    }
		});

		View videosBtn = v.findViewById( R.id.btn_videos );
		videosBtn.setOnClickListener( new View.OnClickListener()
		{
		    public void onClick(View vi) 
		    {
		    	DiscoMainActivity.clickCount++;
	        	if (DiscoMainActivity.clickCount == 1)
	        	{
	        		new Delay().execute (1000);

	            	//if long period between clicks, handle it, otherwise don't
	        		if ((System.currentTimeMillis() - lLastClickTime) < CLICK_WAIT_TIME)
	                	return;
	           	
	        		lLastClickTime = System.currentTimeMillis();

	        		RhythmUtils.sendShowVideosCmd(handler, sectionElement);
	        	}
		    }
		});
		
		final Resources res = getContext().getResources();

		// The random quiz comes from the category named after the show; if quizzes is null, the
		// default text is used.
		randQuiz = quizzes != null ? quizzes.getRandomQuizFromCategory( sectionElement.getName() ) : null;
		if ( randQuiz != null )
			randQuiz.unSerialize();
		String quizId = null;
		LinearLayout detailsViewParent = (LinearLayout) v.findViewById(R.id.show_details_main_parent);
		String details;
		int quizHdrTitleResId;
		if ( randQuiz != null )
		{
			quizId = randQuiz.getId();
			// The first question's text becomes the description line of the quiz row.
			details = randQuiz.getQuestion(0).getQuestionText();
			quizHdrTitleResId = R.string.take_the_quiz;
		}
		else
		{
			details = res.getString( R.string.default_take_quiz_text );
			quizHdrTitleResId = R.string.show_details_quiz;
		}

		// Copied into a final local so the listener can capture it; it is null when no quiz was
		// found.
		final String fid = quizId;
		View item = createButton( res.getDrawable( R.drawable.show_details_quiz_icon ),
								  res.getString( quizHdrTitleResId ), details );
		item.setOnClickListener( new View.OnClickListener(){ 
			public void onClick( View v ) 
		        {	//if long period between clicks, handle it, otherwise don't
			    	// Unlike the header buttons, this row is gated only by the shared timestamp,
			    	// not by clickCount.
			    	if ((System.currentTimeMillis() - lLastClickTime) < CLICK_WAIT_TIME)
			        	return;
			       	
			       	lLastClickTime = System.currentTimeMillis();

				RhythmUtils.sendShowQuizCategoriesCmd( handler, fid ); 
			} 
		} );
		detailsViewParent.addView( item );
		// Dividers go between rows, so none follows the last (cast) row.
		addDivider( detailsViewParent );

		item = createButton( res.getDrawable( R.drawable.show_details_about_icon ),
				  				res.getString( R.string.show_details_about ), null );
		item.setOnClickListener( new View.OnClickListener(){ 
			public void onClick( View v ) 
		        {
				// The about and cast rows rely on the timestamp check inside the methods they
				// call.
				ShowMultiViewHolder.this.displayShowInfo();
			} 
		} );
		detailsViewParent.addView( item );
		addDivider( detailsViewParent );

		item = createButton( res.getDrawable( R.drawable.show_details_cast_icon ),
				res.getString( R.string.show_details_meet_cast ), null );
		item.setOnClickListener( new View.OnClickListener(){ 
			public void onClick( View v ) 
		        {
				ShowMultiViewHolder.this.displayCastList();
			} 
		} );
		detailsViewParent.addView( item );
		
		View gotoScheduleChevron =  v.findViewById( R.id.goto_schedule_btn );
		gotoScheduleChevron.setOnClickListener( new View.OnClickListener()
		{
		    public void onClick(View vi) 
		    {
		    	DiscoMainActivity.clickCount++;
	        	if (DiscoMainActivity.clickCount == 1)
	        	{
	        		new Delay().execute (1000);

	            	//if long period between clicks, handle it, otherwise don't
	        		if ((System.currentTimeMillis() - lLastClickTime) < CLICK_WAIT_TIME)
	                	return;
	           	
	        		lLastClickTime = System.currentTimeMillis();
		    	// Sends the show's name, whereas the schedules button sends null.
		    	RhythmUtils.sendShowScheduleCmd(handler, sectionElement.getName());
	        	}
		    }
		});
	}
	
	private void addDivider( LinearLayout detailsViewParent )
	{
		View v = new View( getContext() );
		v.setBackgroundResource( R.drawable.list_divider_bg );
		detailsViewParent.addView( v );
	}
	
	private View createButton( Drawable itemicon, CharSequence itemtitle, CharSequence itemdescription )
	{
		ViewGroup item = (ViewGroup) View.inflate( getContext(), R.layout.showdetails_list_item_view, null );
					
		ImageView img = (ImageView) item.findViewById( R.id.list_item_icon );
		img.setBackgroundDrawable( itemicon );
		
		TextView title = (TextView) item.findViewById( R.id.list_item_title );
		title.setText( itemtitle );

		TextView description = (TextView) item.findViewById( R.id.list_item_description );
		// A null description hides the second line, so the row shows the title alone.
		if ( itemdescription == null )
			description.setVisibility( View.GONE );
		else
		{
			description.setVisibility( View.VISIBLE );
			description.setText(itemdescription);
		}
		
		//Set the max width so we wrap text
		final View chevronHolder = item.findViewById( R.id.chevron_holder );
		final int iconW = getContext().getResources().getDimensionPixelSize( R.dimen.show_details_icon_width );
		final int chevronW = getContext().getResources().getDimensionPixelSize( R.dimen.chevron_width );
        // Uses the full display width rather than the parent's width.
        final Display display = ( (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		final int width = display.getWidth();
		final int chevronPadding = chevronHolder != null ? chevronHolder.getPaddingLeft() + chevronHolder.getPaddingRight() : 0;
		// The text gets the screen width minus the chevron padding, icon, chevron and 10 px. For
		// example, 480 - (20 + 60 + 30 + 10) = 360 px, and title and description wrap within that.
		final int textW = width - ( chevronPadding + iconW + chevronW + 10 );
		description.setMaxWidth( textW );
		title.setMaxWidth( textW );
		
		item.setBackgroundResource( R.drawable.list_item_bg );

		return item;
	}

	@Override
	public void onClick( View v ) {}

	private void displayShowInfo() 
	{
    		//if long period between clicks, handle it, otherwise don't
    		if ((System.currentTimeMillis() - lLastClickTime) < CLICK_WAIT_TIME)
        	return;
    	
 	    lLastClickTime = System.currentTimeMillis(); 

		final View v = LayoutInflater.from( getContext() ).inflate( R.layout.generic_element_details_page, null );
		ImgFromCacheView img = (ImgFromCacheView) v.findViewById(R.id.thumbnail);
		img.recycle( sectionElement.getThumbnailUrl() );

		TextView title = (TextView) v.findViewById(R.id.tagtitle);
		title.setText( sectionElement.getName() );

		TextView description = (TextView) v.findViewById(R.id.tagdescription);
		// The description is passed through StringUtils.parseBody and then rendered as HTML spans.
		Spanned spanned = Html.fromHtml(StringUtils.parseBody(sectionElement.getDescription()));
		description.setText( spanned );

		RhythmUtils.sendSetListNameCmd( handler, null );
		pushView( v, false );
		RhythmStatsGatherer.recordStat(70, "230", "10", "1", null);
	}
		
	private void displayCastList() 
	{
    		//if long period between clicks, handle it, otherwise don't
    		if ((System.currentTimeMillis() - lLastClickTime) < CLICK_WAIT_TIME)
        	return;
    	
 	    lLastClickTime = System.currentTimeMillis(); 

		final View v = LayoutInflater.from(getContext()).inflate(R.layout.list_view_no_anim, null);

		// Only elements at depth 2 named "link_item" are collected as cast members.
		final ElementWalker walker = new ElementWalker( hiddenShowElement ) {
			@Override
			protected boolean includeElement( Element e ) {
				return getDepth() == 2 && e.getElementName().equals( "link_item" );
			}
		};
		ArrayList<Element> cast = new ArrayList<Element>();
		while ( walker.hasNext() )
			cast.add( walker.next() );
		// The adapter also serves as the list's item-click listener, mapping a position to the
		// same cast list.
		CastListAdapter adapter = new CastListAdapter( cast );
		ListView list = (ListView) v.findViewById( R.id.collection );
		list.setAdapter( adapter );
		list.setOnItemClickListener( adapter );

		RhythmUtils.sendSetListNameCmd( handler, null );
		pushView( v, true );
		RhythmStatsGatherer.recordStat(70, "220", "10", "1", null);
	}

	private class CastListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener 
	{
		private ArrayList<Element> castMembers;

		public CastListAdapter( final ArrayList<Element> cast ) {
			castMembers = cast;
		}

		public int getCount() {
			return castMembers.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Child views are looked up once when a row is first inflated and cached in the tag;
			// recycled rows reuse them.
			if ( convertView == null ) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.default_list_item_view, null);
				final ViewHolder vh = new ViewHolder();
				vh.img = (ImgFromCacheView)convertView.findViewById(R.id.thumbnail);
				vh.name = (TextView)convertView.findViewById(R.id.tagtitle);
				vh.description = (TextView)convertView.findViewById(R.id.tagdescription);
				// Each row's description is capped at two lines and cut with an ellipsis at the
				// end; the chevron is hidden when the layout has one.
				vh.description.setLines(2);
				vh.description.setEllipsize(TextUtils.TruncateAt.END);
				final ImageView chevron = (ImageView)convertView.findViewById( R.id.chevron );
				if ( chevron != null )
					chevron.setVisibility( View.GONE );
				convertView.setTag(vh);
			}
			ViewHolder vh = (ViewHolder) convertView.getTag();

			Element member = castMembers.get( position );
			vh.img.recycle( member.getThumbnailUrl() );
			vh.name.setText( member.getName() );
			if (member.getDescription() != null)
			{
				Spanned spanned = Html.fromHtml(StringUtils.parseBody(member.getDescription()));
				vh.description.setText( spanned );
			}
			else
			{
				// Clears text left over from the member a recycled row last showed.
				vh.description.setText( "" );
			}

			return convertView;
		}

		private class ViewHolder {
			ImgFromCacheView img;
			TextView name, description;
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			displayCastMemberPage( castMembers.get( position ) );
		}
	}
	
	private void displayVideoList(final Element section) 
	{
		final View v = LayoutInflater.from(getContext()).inflate(R.layout.list_view_no_anim, null);

		final LinkItemsWalker walker = new LinkItemsWalker( section );
		final DiscoveryApp app = (DiscoveryApp)(getContext().getApplicationContext());
		app.setCurrentSection( section );

		GenericListItemViewBuilder builder = new GenericListItemViewBuilder( VideosTabViewHolder.RESOURCE_MAP,
																	 		 handler, walker, getContext() );
		final ElementAdapter adapter = new ElementAdapter( getContext(), walker, builder );
		ListView list = (ListView) v.findViewById( R.id.collection );
		list.setAdapter( adapter );
		list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// The adapter's walker is passed on so thumbnail handling works on this list's
				// elements.
				final Element e = (Element) adapter.getItem(position);
				RhythmUtils.handleThumbnailClick(e, getContext(), handler, adapter.getElementWalker());
			}
		} );

		RhythmUtils.sendSetListNameCmd( handler, null );
		pushView( v, true );
	}
	
	private void displayCastMemberPage( final Element member ) 
	{	
		//if long period between clicks, handle it, otherwise don't
    		if ((System.currentTimeMillis() - lLastClickTime) < CLICK_WAIT_TIME)
        	return;
    	
 	    lLastClickTime = System.currentTimeMillis(); 

		final View v = LayoutInflater.from( getContext() ).inflate( R.layout.generic_element_details_page, null );
		ImgFromCacheView img = (ImgFromCacheView) v.findViewById(R.id.thumbnail);
		// A thumbnail tap opens the member's photo gallery; this listener has no click gate.
		img.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				RhythmUtils.showPhotoGallery( member, getContext(), handler );
			}
		} );

		// The photo overlay is made visible only here; displayShowInfo uses the same layout
		// without it.
		v.findViewById( R.id.photo_overlay ).setVisibility( View.VISIBLE );
		img.recycle( member.getThumbnailUrl() );

		TextView title = (TextView) v.findViewById(R.id.tagtitle);
		title.setText( member.getName() );

		TextView description = (TextView) v.findViewById(R.id.tagdescription);
		Spanned spanned = Html.fromHtml(StringUtils.parseBody(member.getDescription()));
		description.setText( spanned );
		

		RhythmUtils.sendSetListNameCmd( handler, null );
		pushView( v, false );
		RhythmStatsGatherer.recordStat(70, "225", "10", "1", null);
	}

}
