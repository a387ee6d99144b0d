/*
 * Plays the clips of the app's current section one after another on a full-screen surface, with
 * overlays for playback controls, a clip browser, a clip-details panel, a bumper and ads. Playback
 * starts from surfaceCreated: playNext asks the server for a clip URL, the ServerHandler reply is
 * forwarded to MyHandler as PLAY_CMD, play prepares the MediaPlayer asynchronously, and onPrepared
 * starts it and begins a 500 ms UPDATE_PROGRESS loop. On completion or error the clip is
 * acknowledged and startPlaying picks the following clip, wrapping to the first. onPause and
 * onNewIntent tear everything down through closeEverything. onResume then re-runs init through a
 * delayed INIT_CMD, which recreates the surface and restarts playback at positionWhenPaused.
 */
package com.qualara.discovery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualara.discovery.epg.VideoWalker;
import com.qualara.discovery.widget.BumperView;
import com.qualara.discovery.widget.CustomMenuContainer;
import com.qualara.discovery.widget.RhythmClipBrowser;

import java.net.URLDecoder;

import rhythm.android.epg.Element;
import rhythm.android.epg.EpgEntity;
import rhythm.android.epg.ParsedXmlResponse;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.util.RhythmToast;

/**
 * Registers itself as the listener for the surface, the player, the seek bar, the control buttons,
 * the clip browser and the menu panel, so all callbacks arrive here and share this activity's
 * fields.
 */
public class UpdatedMediaPlayerActivity extends Activity implements View.OnClickListener,
		SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, RhythmClipBrowser.RhythmClibBrowserCallbacks,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnVideoSizeChangedListener,
		CustomMenuContainer.OnMenuItemSelectedListener {

    /** The value of a trackball UP key event */
    public static final int TRACK_BALL_DIRECTION_UP = 0;

    /** The value of a trackball DOWN key event */
    public static final int TRACK_BALL_DIRECTION_DOWN = 1;

    /** The value of a trackball LEFT key event */
    public static final int TRACK_BALL_DIRECTION_LEFT = 2;

    /** The value of a trackball RIGHT key event */
    public static final int TRACK_BALL_DIRECTION_RIGHT = 3;

    /** The value of a trackball PUSH (center press) key event */
    public static final int TRACK_BALL_PRESSED = 4;

	/** tag for logging */
	private static final String TAG=UpdatedMediaPlayerActivity.class.getSimpleName();
	
	/**
	 * Static flag read and cleared in onBackPressed, which then refreshes the favorites text once.
	 */
	public static boolean addedToFavorites = false;

	/**
	 * Recreated by each init over the emptied ad overlay; it receives the ad data, the progress
	 * ticks and the partial acknowledgement of the reached position.
	 */
	private AdController adController;
	/**
	 * Content element from the last URL response; PLAY_CMD stores it and onPrepared passes it to
	 * the ad controller.
	 */
	protected Element adResponse;

	/**
	 * One player reused between clips (reset in playNext) and set to null whenever it is released,
	 * so every use checks for null and callbacks from a released player can be recognised by
	 * identity.
	 */
	private MediaPlayer mediaPlayer;
	
	private DiscoveryApp app;

	/** the surface view displaying the clip */
	private SurfaceView mPreview; 
	private RhythmClipBrowser clipBrowser;
	private Handler handler;
	private VideoControlsBean videoControls;
	private SurfaceHolder holder;
	private boolean initialized;
	private BumperView bumper;
	/** position to resume from after a pause */
	private int positionWhenPaused;
	/** current playback position */
	private int currentPosition;
	/**
	 * Length of the prepared clip in ms, set in onPrepared; it is the base for the buffer
	 * estimate, the remaining-time counter and partial ack percentages.
	 */
	private int currentDuration;
	/** estimated video buffer so far */
	private int currentBuffer;
	/**
	 * URL last handed to play; surfaceCreated prepares it again when playback was running at pause
	 * time.
	 */
	private String currentlyPlayingUrl;
	/**
	 * Screen-bright lock acquired in onResume and released by closeEverything or by the delayed
	 * RELEASE_WAKELOCK_CMD that onPause posts.
	 */
	private PowerManager.WakeLock mWakeLock;
	private ClipInfoController clipInfoController;
	private CustomMenuContainer menuPanel;
	/**
	 * Target of the last user seek in ms; updateProgress keeps the loading dialog up until
	 * playback passes it by half a second, then sets it to -1.
	 */
	private int nowSeekingPosition;
	private Dialog progress;
	/**
	 * Captured in onPause before the player is released; surfaceCreated uses it to choose between
	 * replaying the same URL and requesting the current link again.
	 */
	private boolean wasPlayingWhenPaused;

	private int mVideoHeight;
	private int mVideoWidth;
	/**
	 * Set in onResume; onPause reports the whole seconds elapsed since.
	 */
	private long sessionStartTime;
	/**
	 * Last trackball move seen while browsing, stored statically by onTrackballEvent.
	 */
	public static MotionEvent ev;
	/**
	 * Set by a trackball move over the visible browser; it lets the next center key press open the
	 * highlighted clip.
	 */
	private boolean trackClipBrowsed = false;

	/**
	 * Walks the content elements of the current section in order and returns the one after the
	 * current link, wrapping around. With elements A, B, C and current B it returns C. With
	 * current C, or a current link not found in the section, the walker is reset and A is
	 * returned. Returns null only when the section yields no element at all.
	 */
	private EpgEntity findNextLinkToPlay(){
		EpgEntity lnext=null;
		EpgEntity section=app.getCurrentSection();
		
		VideoWalker it=new VideoWalker((Element)section);
		EpgEntity current=app.getCurrentLink();
		while(it.hasNext()){
			Element n=it.next();
			if(n.equals(current)){
				//take the next
				if(it.hasNext()){
					//positions itself at the next content elt
					lnext=it.next();
					break;//will return the next elt
				}
				else{
					break;//we will take the first elt
				}
			}
		}
		//reached the end of the list, take the first
		if(lnext==null){
			// The walker already stands past the current element or at the end, so it must be
			// rewound before the first element can be taken.
			it.reset();
			if(it.hasNext()){
				lnext=it.next();
			}
		}
		return lnext;
	}
	
	/**
	 * If show is true, the controls and browser are shown. If false, they are hidden and
	 * playback resumes, unless a clip switch is in progress, which starts its own playback.
	 */
	void hideShowClipBrowser(boolean show, boolean isClipSwitching) {

		if(show){
			videoControls.show();
			clipBrowser.show();
		} else { //it's being closed.
			videoControls.hide();
			clipBrowser.hide(false);
			if (clipInfoController != null && clipInfoController.isDisplayed()) {
				clipInfoController.close();
			}
			if (!isClipSwitching && mediaPlayer != null && !mediaPlayer.isPlaying()) {
				// Resumes the paused player unless the last known position is within one second of
				// the end, in which case the next clip is started instead: with a duration of
				// 60000 ms, position 58500 resumes while 59500 advances.
				if (currentPosition < mediaPlayer.getDuration() - 1000) {
					mediaPlayer.start();
				} else {
					startPlaying();
				}
			}
		}
		
	}

	/**
	 * Builds the whole player screen from a freshly set layout, so every view reference is looked
	 * up again and a new AdController is made over the emptied ad overlay. Adding the holder
	 * callback means playback begins only once surfaceCreated fires for the new surface. Runs from
	 * onCreate, and again from INIT_CMD after closeEverything has cleared initialized.
	 */
	private synchronized void init() {
		initialized = true;
		setContentView(R.layout.media_player);
		mPreview = (SurfaceView) findViewById(R.id.surface);
		initClipBrowser();
		bumper = (BumperView) findViewById(R.id.bumper);
		ViewGroup adOverlay=(ViewGroup) findViewById(R.id.ad_overlay);
		adOverlay.removeAllViews();
		adController = new AdController(adOverlay);
		initVideoControls();

		SurfaceHolder hld = mPreview.getHolder();
		hld.addCallback(this);
		hld.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder = hld;
	}

	/**
	 * The browser starts hidden, and this activity receives its selection, info, interaction and
	 * closing events.
	 */
	private void initClipBrowser() {
		clipBrowser = (RhythmClipBrowser) findViewById(R.id.clipborwser);
		clipBrowser.setVisibility(View.INVISIBLE);
		clipBrowser.setClipCallback(this);
		clipBrowser.init();
	}

	/**
	 * Wires the control panel's buttons and seek bar to this activity and bundles the views in a
	 * VideoControlsBean; the panel stays invisible until hideShowClipBrowser shows it.
	 */
	private void initVideoControls() {
		View container = findViewById(R.id.control_panel);
		container.setVisibility(View.INVISIBLE);
		ImageButton pause = (ImageButton) container.findViewById(R.id.pause);
		ImageButton play = (ImageButton) container.findViewById(R.id.play);
		SeekBar seek = (SeekBar) container.findViewById(R.id.video_controls_seekbar);
		seek.setOnSeekBarChangeListener(this);
		pause.setOnClickListener(this);
		play.setOnClickListener(this);

		ImageView closeControls = (ImageView) container.findViewById(R.id.video_controls_close);

		closeControls.setOnClickListener(this);

		videoControls = new VideoControlsBean(play, pause, seek, closeControls, container,
				(TextView) container.findViewById(R.id.video_controls_progressive_counter),
				(TextView) container.findViewById(R.id.video_controls_regressive_counter));
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mp.isPlaying()) {
			// Converts the buffered percentage into ms for the seek bar's secondary progress: 25
			// percent of 120000 ms gives 30000. It updates only while playing, so the value
			// freezes during pauses.
			currentBuffer = (currentDuration * percent) / 100;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.pause: {
				pauseVideoPlayback(true);
				break;
			}

			case R.id.play: {
				if (mediaPlayer != null) {
					mediaPlayer.start();
					videoControls.updatePlayPauseButtons(false);
					// Triggers an immediate progress update, which also restarts the 500 ms loop
					// if a seek-bar change had removed the pending message.
					handler.sendEmptyMessage(MyHandler.UPDATE_PROGRESS);
				}
				RhythmStatsGatherer.recordStat(20,
						app.getCurrentLink().getContentId(),
						"3",
						null,
						getClass().toString());
				break;
			}

			case R.id.video_controls_close: {
				hideShowClipBrowser(false, false);
				RhythmStatsGatherer.recordStat(31,
						null,
						null,
						null,
						null);
				break;
			}
		}
	}

	/**
	 * Shows the play button even when the player was already paused; does nothing when there is no
	 * player.
	 */
	private void pauseVideoPlayback(boolean displayControls) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
			videoControls.updatePlayPauseButtons(true);
		}
	}

	@Override
	public void onClipBrowserInteraction() {
		if (clipInfoController != null && clipInfoController.isDisplayed()) {
			clipInfoController.close();
		}
	}

	/**
	 * Inflates the details panel on first use only and layers it over the whole content; later
	 * calls just point the same panel at the chosen link.
	 */
	@Override
	public void onClipInfoClicked(EpgEntity selectedLink) {
		if (clipInfoController == null) {
			View container = View.inflate(this, R.layout.clip_details, null);
			clipInfoController = new ClipInfoController(container);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			addContentView(container, lp);
		}
		clipInfoController.setCurrentLink(selectedLink);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Acknowledges the finished clip as fully watched, clears any loading dialog and moves on
		// through startPlaying, which does nothing while the clip browser is visible.
		EpgEntity elt=app.getCurrentLink();
		//this shouldn't be null, but if it is, we can't do anything with it...
		if(elt!=null){
			Log.d(TAG, "onCompletion "+app.getCurrentLink().getName());
			ackVideo(app.getCurrentLink(), adController,true);
		}
		if(progress!=null&&progress.isShowing())progress.dismiss();
		videoControls.updatePlayPauseButtons(true);
		startPlaying();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("UpdatedMediaPlayerActivity.onCreate()");
		super.onCreate(savedInstanceState);

		//set speaker as default mode
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Window window=getWindow();
		WindowManager.LayoutParams attr=window.getAttributes();
		attr.screenBrightness=1.0f;
		window.setAttributes(attr);
		// requestFeature has to come before setContentView, which is why init, which sets the
		// layout, is called last.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		
		app = (DiscoveryApp) getApplication();
		handler = new MyHandler();
		CustomMenuContainer menu = (CustomMenuContainer) View.inflate(this, R.layout.menu_panel,
				null);
		menu.setOnMenuItemSelectedListener(this);
		menuPanel = menu;
		// A resume offset can come from the launching intent; onPrepared seeks to it for the first
		// clip prepared.
		positionWhenPaused = (int) getIntent().getLongExtra("time_to_resume", 0);
		init();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Position and playing state are read before closeEverything releases the player, because the
	 * player cannot be queried afterwards. The wake lock is released only after a 2 s delay, which
	 * onResume cancels if the activity comes back in time.
	 */
	protected void onPause() {
		if (mediaPlayer != null) {
			positionWhenPaused = mediaPlayer.getCurrentPosition();
			wasPlayingWhenPaused = mediaPlayer.isPlaying();
		}
		closeEverything();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
        // Whole seconds since onResume: pausing 95400 ms after resuming records 95.
        long sessionTime = ((System.currentTimeMillis()-sessionStartTime)/1000);
        RhythmStatsGatherer.recordStat(666, ""+sessionTime,null,null,getClass().toString());
		if(progress!=null&&progress.isShowing())progress.dismiss();
		handler.sendEmptyMessageDelayed(MyHandler.RELEASE_WAKELOCK_CMD, 2000);
		super.onPause();
	}
	
	public boolean onError(MediaPlayer p,int what,int extra){
		Log.e(TAG,"error in Media player: "+what+" "+extra);
		// Acknowledged with the share watched so far rather than as complete.
		ackVideo(app.getCurrentLink(), adController,false);
		// Handled here, so the player does not call onCompletion, which would ack the clip as
		// fully watched; the next clip starts as after a completion.
		startPlaying();
		return true;
	}
	
	@Override
	public void onNewClipSelected(EpgEntity link,EpgEntity section) {
		RhythmStatsGatherer.recordStat(
				23,
				app.getCurrentLink().getContentId(),
				null, 
				null, 
				getClass().toString());
		// The outgoing clip is acknowledged as partial before the section and current link change.
		ackVideo(app.getCurrentLink(),adController,false);
		app.setCurrentSection(section);
		playNext(app.getCurrentLink(),link);
		// isClipSwitching keeps the hide from resuming the player that playNext has just reset.
		hideShowClipBrowser(false, true);
	}

	/**
	 * Called from the delayed RELEASE_WAKELOCK_CMD; it checks isHeld because closeEverything may
	 * already have released the lock.
	 */
	void releaseWakeLock() {
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * Tears down playback and overlays. It reports the reached position to the ad controller,
	 * releases the player, hides the browser and ad, drops the wake lock, and clears initialized
	 * so that the next onResume schedules init again.
	 */
	private void closeEverything() {
		closeOptionsMenu();
		if (mediaPlayer != null) {
			adController.acknowledgePartial(mediaPlayer.getCurrentPosition());
			try{
				mediaPlayer.stop();
			}
			catch(Exception e){
				//secondary exceptions thrown because we have not prepared / started the mediaPlayer
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		clipBrowser.hide(true);
		adController.hide();
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		initialized = false;
	}

	@Override
    protected void onStart() {
	    super.onStart();
	    }

	@Override
    protected void onStop() {
	    super.onStop();
	    }
	
	/**
	 * Sends a watch acknowledgement only when the ad controller holds a response, and uses that
	 * response's requestId. A link that is not itself content is acknowledged under its first
	 * content entity's id. The percentage is 100 on completion, otherwise position over duration:
	 * 30000 of 120000 ms gives 25. Any failure, including a link with no content entity, is logged
	 * and swallowed.
	 */
	private void ackVideo(EpgEntity thelink,AdController ad,boolean completed){
		if(ad!=null && ad.getAdResponse()!=null){
			try{
				
				String a_id=ad.getAdResponse().requestId;
				EpgEntity content=RhythmUtils.isContent((Element)thelink)?thelink:(EpgEntity) thelink.getContentEntities().get(0);
				String id=content.getId();
				double percentage=completed?100:((double)currentPosition/ (double)currentDuration) * 100;
				
				app.getServer().ackVideo(a_id, id,percentage,new ServerHandler());
			}catch(Throwable t){
				Log.e(TAG, "Error sending video clip ack "+thelink, t);
			}
		}
		else{
			Log.w(TAG, "trying to ack video with empty adresponse, skip ");
		}
	}
	
	public void onPrepared(MediaPlayer mp){
		// A prepare callback can arrive for a player that onPause or closeEverything already
		// dropped, or after the surface went away. That player is released (and dropped) here,
		// and playback is not started without a display.
		if(mp!=mediaPlayer||holder==null)
		{
			Log.v(TAG, "onPrepared event, when were are already stopped");
			mp.release();
			if(mp==mediaPlayer)mediaPlayer=null;
			return;
		}
		
		mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();
		if(holder!=null){
			//find the dimensions of the video
            holder.setFixedSize(mVideoWidth,mVideoHeight);
		}
		else{
			Log.v(TAG, "this is not expected... how come the holder surface is null???");
		}
        adjustSurfaceViewBounds(mVideoWidth,mVideoHeight);
        currentBuffer=0;
		bumper.nextStarted();
		adController.startAd(adResponse);
		// The pending resume offset applies to one prepare only and is then cleared, so following
		// clips start from the beginning.
		if(positionWhenPaused>0){
			mp.seekTo(positionWhenPaused);
			positionWhenPaused=0;
		}
		mp.start();
		VideoControlsBean controls=videoControls;
		controls.updatePlayPauseButtons(false);
		// The seek bar range is the clip length in ms, matching the positions updateProgress
		// writes into it.
		controls.seekBar.setMax(mp.getDuration());
		controls.seekBar.setProgress(0);
		currentDuration=mp.getDuration();
		// Starts the progress loop; updateProgress re-posts itself every 500 ms.
		handler.sendEmptyMessageDelayed(MyHandler.UPDATE_PROGRESS,500);
	}
	
	/**
	 * Fits the video into the screen while keeping its aspect ratio, by shrinking one screen
	 * dimension; the cross-multiplied comparison avoids division. Example: screen 800x480 with
	 * video 640x360 gives 307200 > 288000, so the height becomes 800*360/640 = 450 and the view is
	 * 800x450. With zero video sizes the view gets the full screen; without a player nothing
	 * changes.
	 */
	private void adjustSurfaceViewBounds(int videoWidth, int videoHeight){
		if(mediaPlayer!=null){
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			int scrwidth=displayMetrics.widthPixels ;
			int scrheight=displayMetrics.heightPixels;
            
            // calculation the size we should display
            
            if(videoWidth>0 && videoHeight>0){
                // we have valid video sizes from player, use them to calculate right display size
                // handle landscape and portrait separately for clarity
                if(videoWidth*scrheight > scrwidth*videoHeight)
                {
                    scrheight = scrwidth*videoHeight/videoWidth;
                }  
                else if(videoWidth*scrheight < scrwidth*videoHeight)
                {
                    scrwidth = scrheight*videoWidth/videoHeight;
                } 
            }
            // Set the new sizes on the layout params of the SurfaceView
            SurfaceView sv = mPreview;
            sv.getLayoutParams().width = scrwidth;
            sv.getLayoutParams().height = scrheight;
            sv.requestLayout();
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
		if(fromUser&&mediaPlayer!=null){
			VideoControlsBean controls=videoControls;
			if(controls.isVisible()){
				SeekBar seek=controls.seekBar;
				seek.setProgress(progress);
				controls.progressiveCounter.setText(formatDuration(progress));
				controls.regressiveCounter.setText(formatDuration(currentDuration-progress));
				seek.invalidate();
			}
		}
		handler.removeMessages(MyHandler.UPDATE_PROGRESS);
	}

	/**
	 * Built once and reused; cancelling it with back closes the whole activity.
	 */
	private void showProgressDialog() {
		if(progress==null){
			progress=new Dialog(this);
			progress.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			progress.setContentView(R.layout.progress_dialog);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.v(TAG, "loading canceled");
					finish();				
				}
			});
		}
		progress.show();
	}

	/**
	 * Restarts the session clock, reports the device and app version, and swaps in a fresh
	 * screen-bright wake lock. If closeEverything has run, it schedules INIT_CMD 500 ms later to
	 * rebuild the screen.
	 */
	protected synchronized void onResume() {
		super.onResume();
		sessionStartTime = System.currentTimeMillis();
		String versionName = "undertermined";
		try{
			PackageInfo info=getApplication().getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_ACTIVITIES);
			versionName = info.versionName;
		}catch(Throwable t){
			Log.e(TAG, "Error retrieving packagemanager", t);
		}
		RhythmStatsGatherer.recordStat(0, 
										Build.MODEL, 
										Build.VERSION.RELEASE,
										versionName,
										getClass().toString()
										);
		PowerManager pm= (PowerManager) getSystemService(Context.POWER_SERVICE);
		{
			// Cancels the release still pending from onPause, which would otherwise drop the new
			// lock.
			handler.removeMessages(MyHandler.RELEASE_WAKELOCK_CMD);
			if(mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
			}	
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, UpdatedMediaPlayerActivity.class.getSimpleName());
			mWakeLock.acquire();
		}
		if(!initialized){
			Message msg=handler.obtainMessage(MyHandler.INIT_CMD);
			handler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * Only the press of a touch counts. While the bumper is visible and
	 * DiscoMainActivity.clickCount is 0, the press goes to the bumper. Otherwise it opens controls
	 * and browser, provided no ad plays and neither the browser nor the details panel is showing.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (bumper.getVisibility() == View.VISIBLE && DiscoMainActivity.clickCount == 0) {
				handled = bumper.onTouchEvent(event);
			} else if (DiscoMainActivity.clickCount == 0 && !adController.isAdPlaying() && 
					clipBrowser.getVisibility() != View.VISIBLE &&
					(clipInfoController == null || !clipInfoController.isDisplayed())) {
				hideShowClipBrowser(true, false);
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Reuses the existing player, or creates one with this activity as every listener. The display
	 * is set again each time because init may have produced a new surface holder. setDataSource
	 * needs an idle player, which playNext's reset provides before the URL request that leads
	 * here. Preparation finishes in onPrepared, and any failure finishes the activity.
	 */
	protected void play(String url) {

		currentlyPlayingUrl = url;
		bumper.bumperShown = true;
		
		try {
			MediaPlayer mp=mediaPlayer;
			if(mp==null){
				mp = new MediaPlayer();
				mp.setOnPreparedListener(this);
				mp.setOnCompletionListener(this);
				mp.setOnBufferingUpdateListener(this);
				mp.setOnErrorListener(this);
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setOnBufferingUpdateListener(this);
				mp.setOnVideoSizeChangedListener(this);
				mediaPlayer=mp;
			}
			mp.setDisplay(holder);//needed every time...
			mp.setDataSource(url);
			mp.prepareAsync();//instead of prepare();				
		} catch (Throwable e) {
			Log.e(TAG, "error in play", e);
			finish();
		}
	}

	/**
	 * Stops and resets the player, then requests the progressive-download URL of lnext (or of the
	 * current link when lnext is null) and makes it the current link. The reply arrives in a
	 * ServerHandler and continues as PLAY_CMD. Finishes the activity when there is nothing to
	 * play.
	 */
	private void playNext(EpgEntity old,EpgEntity lnext) {
		if (mediaPlayer != null) {
			try{
				mediaPlayer.stop();
			}
			catch(IllegalStateException e){
				//still preparing, or in the error state: reset() below works from any state
			}
			mediaPlayer.reset();
		}

		DiscoveryApp app=(DiscoveryApp) getApplication();
		if(lnext==null&&app.getCurrentLink()==null){
			//no next
			finish();
		}
		else{
			if(lnext==null)lnext=app.getCurrentLink();
			
			// Network label sent with the request: "wifi" when Wi-Fi is enabled, else "4G" for an
			// active WiMAX network and "3G" otherwise. It also stays "3G" when the lookup throws,
			// for instance with no active network.
			String link_type="wifi";
			WifiManager wifi=(WifiManager) app.getSystemService(Context.WIFI_SERVICE);
			if(wifi.isWifiEnabled()){
			    link_type="wifi";
			}
			else{
			    link_type="3G";
			    try{
			        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
				    android.net.NetworkInfo inf=cm.getActiveNetworkInfo();
				    if(inf.getType()==ConnectivityManager.TYPE_WIMAX){
				        link_type="4G";
				    }
			    }
			    catch(Exception e){
			    	Log.e("TAG", "ConnectivityManager "+e.getMessage());
			    }
			    
			}
			//sometimes the link ends up pointing to an item with no contents,
			//use the id of the link item on its first content item.
			if(!RhythmUtils.isContent((Element)lnext)){
				
				EpgEntity contentitem = (EpgEntity)lnext.getContentEntities().get(0);
				String sub_contentitem_id=contentitem.getId(),linkitem_id=lnext.getId();
				
				contentitem = (EpgEntity)lnext.getContentEntities().get(0);
				// When the two ids differ ignoring case, the first content entity's id attribute
				// is overwritten with the link's id.
				if(sub_contentitem_id!=null && linkitem_id!=null && !sub_contentitem_id.equalsIgnoreCase(linkitem_id)){
					System.err.println("id's don't match, setting content id to link item id");
					((Element)contentitem).getAttributes().put("id", linkitem_id);
				}
			}
			
			adController.clearOldData();//get rid of any old ad content
			if(lnext!=null){
				// The bumper is told whether this start resumes a saved position.
				bumper.show(old, lnext, positionWhenPaused>0);
				app.getServer().requestLongformVideoUrl(lnext.getContentId(),"progressiveDownload",link_type, new ServerHandler());
				app.setCurrentLink(lnext);
			}
		}
	}

	/**
	 * Advances to the following clip of the section, but not while the browser is open and the
	 * user is choosing. When the section has no clip, the current link is cleared and FINISH_CMD
	 * closes the activity.
	 */
	private void startPlaying() {
		if (clipBrowser.getVisibility() != View.VISIBLE) {
			EpgEntity lnext = findNextLinkToPlay();
			if (lnext != null) {
				playNext(app.getCurrentLink(), lnext);
			} else {
				app.setCurrentLink(null);
				handler.sendEmptyMessage(MyHandler.FINISH_CMD);
			}
		}
	}

	/**
	 * Matches the buffer to the new surface size, then refits the view to the last known video
	 * dimensions.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(this.holder==null){
			//be sure we have a holder...should be the case..
			this.holder=holder;
		}
		if (holder != null) {
			holder.setFixedSize(width,height);
			adjustSurfaceViewBounds(mVideoWidth, mVideoHeight);
		}
	}
	
	/**
	 * Playback starts here for every new surface. If a clip was playing at pause time, the same
	 * URL is prepared again and onPrepared seeks to positionWhenPaused; otherwise the current
	 * link's URL is requested anew.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated: ");
		this.holder=holder;
		if (holder != null) {
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		if(!wasPlayingWhenPaused){
			playNext(null, app.getCurrentLink());
		}
		else{
			play(currentlyPlayingUrl);
			wasPlayingWhenPaused = false;
		}
	}

	/**
	 * The holder of a replaced layout can be destroyed after the new one was created, so only a
	 * matching holder is cleared; onPrepared refuses to start while it is null.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed: ");
		if(this.holder==holder){
			//clear it only if it still equals the holder!!
			this.holder=null;
		}
	}

	/**
	 * Pauses during a drag and cancels any pending delayed hide, so the controls stay up while
	 * seeking.
	 */
	public void onStartTrackingTouch(SeekBar bar) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}
		handler.removeMessages(MyHandler.HIDE_CLIP_BROWSER);
	}

	/**
	 * Seeks to the released position and resumes. It shows the loading dialog until updateProgress
	 * sees playback at least 500 ms past that point, and hides controls and browser after 500 ms.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		videoControls.updatePlayPauseButtons(false);
		handler.sendEmptyMessage(MyHandler.UPDATE_PROGRESS);
		int adjustedSeek = seekBar.getProgress();
		mediaPlayer.seekTo(adjustedSeek);
		mediaPlayer.start();
		nowSeekingPosition = adjustedSeek;
		showProgressDialog();
		Message msg=handler.obtainMessage(MyHandler.HIDE_CLIP_BROWSER);
		handler.sendMessageDelayed(msg, 500);
	}

	/**
	 * Runs every 500 ms while a player exists: it refreshes the controls, feeds the ad controller,
	 * detects stalls and ends the loading dialog.
	 */
	protected void updateProgress() {
		if (mediaPlayer != null) {
			int oldPosition=currentPosition;
			currentPosition = mediaPlayer.getCurrentPosition();
			VideoControlsBean controls = videoControls;
			if (controls.isVisible()) {
				SeekBar seek = controls.seekBar;
				seek.setProgress(currentPosition);
				seek.setSecondaryProgress(currentBuffer);
				controls.progressiveCounter.setText(formatDuration(currentPosition));
				controls.regressiveCounter.setText(formatDuration(currentDuration - currentPosition));
				seek.invalidate();
			}
			if(adController.updateProgress(currentPosition)){
				//we are on a pre-roll:
				if(clipBrowser.getVisibility()==View.VISIBLE){
					hideShowClipBrowser(false, true);
				}
			}

			// A position unchanged across two ticks while the player reports playing is treated as
			// buffering.
			if (oldPosition == currentPosition && mediaPlayer.isPlaying()) {
				//playback is stalled
				showProgressDialog();
			}
			else{
				// After a seek to 40000 ms, a tick moving from 40300 to 40600 closes the dialog,
				// while one moving from 40000 to 40400 does not.
				if(progress!=null && progress.isShowing()){
					//only once playback moved on more than 100 ms and at least half a second past the seek position
					if(Math.abs(oldPosition-currentPosition) > 100 &&
							currentPosition >= (nowSeekingPosition + 500)){
						nowSeekingPosition = -1;
						progress.dismiss();
					}
				}
				else if(formatDuration(currentDuration - currentPosition).equals("00:00")){
					if(clipBrowser.getVisibility()==View.VISIBLE){
						//hide clip browser
						hideShowClipBrowser(false, false);
					}
				}
			}
			handler.sendEmptyMessageDelayed(MyHandler.UPDATE_PROGRESS, 500);
		}
	}

	/**
	 * Formats ms as minutes and seconds, each with at least two digits, truncating: 125000 gives
	 * "02:05" and 999 gives "00:00".
	 */
	private String formatDuration(int duration) {
		StringBuilder sb = new StringBuilder();
		// for mins
		int min = duration / (60 * 1000);
		if (min < 10) {
			sb.append('0');
		}
		sb.append(min);
		sb.append(':');
		int secs = (duration - (min * 60 * 1000)) / 1000;
		if (secs < 10) {
			sb.append('0');
		}
		sb.append(secs);
		return sb.toString();
	}

	/**
	 * While the browser is open, any key first closes it. Menu is left unhandled; a center press
	 * opens the highlighted clip only after trackball browsing and otherwise falls through to be
	 * consumed like the other keys. With the browser closed, Menu is swallowed during an ad.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (clipBrowser.getVisibility() == View.VISIBLE) {
			hideShowClipBrowser(false, false);
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (trackClipBrowsed) {
					trackClipBrowsed = false;
					clipBrowser.clipGalleryListItemClick();
					break;
				}
			default:
				handled = true;
				break;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU && adController.isAdPlaying()) {
			handled = true;//do nothing on menu event when ad is playing
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
    public void onClipBrowserClosing() {
		hideShowClipBrowser(false, false);
    }

    /**
     * custom panel menu...
     */
    @Override
    public View onCreatePanelView(int id) {
    	if(id==Window.FEATURE_OPTIONS_PANEL){
    		return menuPanel;
    	}
    	else return super.onCreatePanelView(id);
    }

    @Override
    public void onPanelClosed(int id, Menu menu) {
    	super.onPanelClosed(id, menu);
    	// the window shows a closed custom panel again only after a refresh
    	invalidateOptionsMenu();
    }
    
    /**
     * The chosen button's id becomes both the activity result and DiscoveryApp.REQUEST_NEXT_PAGE,
     * then the player closes.
     */
    @Override
    public void onMenuItemSelected(View button) {
    	int i=button.getId();
    	setResult(i);
    	DiscoveryApp.REQUEST_NEXT_PAGE = i;
    	finish();
    	closeOptionsMenu();
    }
    
    /**
     * Created in onCreate on the main thread, so every command, including those posted from
     * ServerHandler, runs on the UI thread in posting order.
     */
    private class MyHandler extends Handler {

		protected static final int PLAY_CMD = 2;

		protected static final int FINISH_CMD = 3;

		protected static final int UPDATE_PROGRESS = 0;

		public static final int SHOW_ERROR_CMD = 4;

		protected static final int INIT_CMD = 5;

		public static final int HIDE_CLIP_BROWSER = 7;

		public static final int RELEASE_WAKELOCK_CMD = 8;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_CMD: {
				// The response element is kept for the ad controller, and its URL-encoded url
				// attribute is decoded before playing.
				adResponse =  (Element)msg.obj;
				String url=URLDecoder.decode(adResponse.getStringAttribute("url"));
				play(url);
				break;
			}
			case HIDE_CLIP_BROWSER :
				hideShowClipBrowser(false, false);
				break;
			case UPDATE_PROGRESS:
				updateProgress();
				break;
			case FINISH_CMD:
			{
				System.out.println("Handler got finish cmd");
				finish();
				break;
			}
			case SHOW_ERROR_CMD: {
				RhythmToast.makeCenteredText(UpdatedMediaPlayerActivity.this	, R.string.network_error, Toast.LENGTH_LONG).show();
				break;
			}
			case INIT_CMD:
				init();
				break;
			case RELEASE_WAKELOCK_CMD:
				releaseWakeLock();
				break;
			}
		}
	}

	/**
	 * One instance per server request. Code 4 carries the parsed response, whose content element
	 * is forwarded as PLAY_CMD. Code 2 carries the failure and queues the error toast followed by
	 * finish. Other codes are ignored.
	 */
	private class ServerHandler extends Handler {
		public void handleMessage(Message msg){
			switch(msg.what){
			case 4: {
				//video url response
				final ParsedXmlResponse vurl = (ParsedXmlResponse) msg.obj;
				Element ul = 
					vurl.getContent();
				Message nMsg = handler.obtainMessage(MyHandler.PLAY_CMD,ul);
				handler.sendMessage(nMsg);
				break;
			}
			case 2:
			{
				//error fetching the url
				Log.e(TAG, "error fetching url", ((Exception)msg.obj));
				handler.sendEmptyMessage(MyHandler.SHOW_ERROR_CMD);
				handler.sendEmptyMessage(MyHandler.FINISH_CMD);
				break;
			}
			default:{
			}
			}
		}
    }

	/**
	 * Drops all playback and the replay-by-URL state, so the next surfaceCreated requests the
	 * current link instead of replaying the old URL.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		closeEverything();
		wasPlayingWhenPaused=false;
		currentlyPlayingUrl=null;
		super.onNewIntent(intent);
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Ignores size reports from a player that has already been replaced.
		if(mp == mediaPlayer){
			mVideoHeight = height;
			mVideoWidth = width;
			adjustSurfaceViewBounds(width, height);
		}
	}
	
	public void onBackPressed() {
		if(addedToFavorites){
            RhythmUtils.setFavText();
            addedToFavorites=false;
		}
		super.onBackPressed();
    }
	
	/**
	 * Holds the control-panel views; hide uses GONE while the panel starts INVISIBLE, and
	 * isVisible is true only for VISIBLE.
	 */
	private class VideoControlsBean {

		ImageButton play;

		ImageButton pause;

		SeekBar seekBar;

		ImageView close;

		TextView progressiveCounter;

		TextView regressiveCounter;

		View container;

		public VideoControlsBean(ImageButton play, ImageButton pause, SeekBar seekBar,
				ImageView close, View container,
				TextView progressiveCounterP, TextView regressiveCounterP) {
			this.play = play;
			this.pause = pause;
			this.seekBar = seekBar;
			this.close = close;
			this.progressiveCounter = progressiveCounterP;
			this.regressiveCounter = regressiveCounterP;
			this.container = container;
		}

		public void hide() {
			container.setVisibility(View.GONE);
		}

		public boolean isVisible() {
			return container.getVisibility() == View.VISIBLE;
		}

		public void show() {
			container.setVisibility(View.VISIBLE);

		}

		/**
		 * true means paused, so the play button shows and pause hides; false does the opposite.
		 */
		void updatePlayPauseButtons(boolean play) {
			this.play.setVisibility(play ? View.VISIBLE : View.GONE);
			pause.setVisibility(!play ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Handles only moves, and consumes every trackball event. With the browser open and neither
	 * bumper nor ad showing, a move steers the gallery, and a diagonal move can send both a
	 * horizontal and a vertical step. With the browser closed, a move opens it once the browser
	 * has items, no ad plays, the bumper is not shown and a clip start has set bumperShown.
	 * Exceptions are printed and swallowed.
	 */
	@Override
	public boolean onTrackballEvent (MotionEvent event) {
		switch (event.getAction()) {
	    case MotionEvent.ACTION_MOVE:
		    try {
			    if (clipBrowser.getVisibility()==View.VISIBLE 
					    && !bumper.isShown() 
					    && !adController.isAdPlaying()) {
				    ev = event;
				    trackClipBrowsed = true;
				    float dx = event.getX() * event.getXPrecision();
				    float dy = event.getY() * event.getYPrecision();
				    if (dx < 0) {
				        clipBrowser.clipGalleryListPosition(TRACK_BALL_DIRECTION_LEFT);
				    }
				    if (dx > 0) {
				        clipBrowser.clipGalleryListPosition(TRACK_BALL_DIRECTION_RIGHT);
				    }
				    if (dy < 0) {
				        clipBrowser.clipGalleryListPosition(TRACK_BALL_DIRECTION_UP);
				    }
				    if (dy > 0) {
				        clipBrowser.clipGalleryListPosition(TRACK_BALL_DIRECTION_DOWN);
				    }                           				
			    } else if (!adController.isAdPlaying() && 
						clipBrowser.getChildCount() > 0 && 
						!bumper.isShown() &&
						bumper.bumperShown) {
				    hideShowClipBrowser(true, false);
			    }
		    } catch (Exception e) {
			    e.printStackTrace();
		    }
		    break;
	    }
		return true;
	}
}
