/*
 * Holds the string keys, page codes, aliases, URL paths, ad identifiers and cache limits that the
 * app's classes share. The shared preference name also serves as the PROP_SHARED_FILE
 * configuration property. The upgrade prefixes get the running version appended in
 * DiscoveryApp.handleUpgrade.
 */
package com.qualara.discovery;

/**
 * A collection of constants for this application.
 */
public class DiscoveryConstants {

	/**
     * Name used for shared prefs.
     */
    public static final String SHARED_PREF_NAME = "discoPrefs";


	public static final String PREF_BASE_URL = "baseurl";
	
	/**
     * Acodes for pages we'll need to deal with specially.
     */
    public static final String ACODE_LATEST_VIDEOS = "100";
    public static final String ACODE_SHOWS = "200";
    public static final String ACODE_SHOW_DETAILS = "210";
    public static final String ACODE_SHOW_CAST_LIST = "220";
	public static final String ACODE_SHOW_CAST_DETAIL = "225";
    public static final String ACODE_SHOW_ABOUT = "230";
    public static final String ACODE_SCHEDULE = "103";
    public static final String ACODE_SCHEDULE_EPISODE_DETAILS = "505";
    public static final String ACODE_NEWS = "300";
    public static final String ACODE_PHOTOS = "400";

   public static final String ACODE_QUIZ_CATEGORY_LIST = "600";
  public static final String ACODE_QUIZ_LIST = "610";

    public static final String ALIAS_SHOWS = "Shows";
    public static final String ALIAS_SCHEDULES = "TV_Schedule";
    public static final String ALIAS_SEARCH = "Search";
    public static final String ALIAS_MORE  ="More";
    public static final String ALIAS_QUIZZES ="Quizzes";
    
	public static final String ALIAS_FAVORITES = "Favorites";
	public static final String ALIAS_MOST_VIEWED = "Most_Viewed";
    
    
    /**
     * These are relative paths with no leading slash, and URL_PAGE_QUIZZES carries its own query
     * string.
     */
    public static final String URL_PAGE_SCHEDULES = "schedule/DISCO";
    public static final String URL_PAGE_QUIZZES = "vsnaxepg/survey?carrier=DISCO&recurse=true";

    
    public static final String URL_BASE_DEFAULT = "http://content-server.example/";
    public static final String PREF_RESUME_TIME_LOCATION = "time_to_resume";


    public static final String BANNER_INTERSTITIALS_ADMOB="ADMOB_BANNER_ID";
    public static final String SCREEN_CHANGE_INTERSTITIALS_ADMOB="ADMOB_INTERSTITIAL_ID";
    /**
     * Both AdMob interstitial constants hold the same key, so app-launch and screen-change lookups
     * read a single entry; the MM constants each have their own.
     */
    public static final String APP_LAUNCH_INTERSTITIALS_ADMOB="ADMOB_INTERSTITIAL_ID";
    
    public static final String BANNER_INTERSTITIALS_MM="MM_BANNER_ID";
    public static final String SCREEN_CHANGE_INTERSTITIALS_MM="MM_SCREEN_CHANGE_ID";
    public static final String APP_LAUNCH_INTERSTITIALS_MM="MM_APP_LAUNCH_ID";

    /**
     * Upgrade prefs prefix.
     */
	public static final String PREF_UPGRADE_FORCED_PREFIX = "upgrade_forced";
	/**
	 * Upgrade prefs prefix.
	 */
	public static final String PREF_UPGRADE_DESCRIPTION_PREFIX = "upgrade_description";
	/**
	 * url of application in marketplace.
	 */
	public static final String URL_SHARE_APP = "https://market.android.com/details?id=com.qualara.discovery";
	/**
	 * store url.
	 */
	public static final String URL_STORE = "http://shop.example";
	/**
	 * Should the thumbnails be stored on sd, or should we use internal storage.
	 */
	public static final boolean STORE_THUMBS_ON_SD = true;
	/**
	 * Name of thumbs dir.
	 */
	public static final String THUMBS_DIR_NAME = "thumbs";
	
	public static final int MAX_CACHE_ITEMS = 40;
 
	
	/**
	 * Evaluates to 15,728,640 (15 × 1024 × 1024). The product is computed in int arithmetic and
	 * then widened to long. It fits easily, but factors large enough to pass 2,147,483,647 would
	 * overflow before widening unless one operand were a long literal.
	 */
	public static final long MAX_CACHE_ON_DISK = 3*5*1024*1024;

	public static final int RETURN_CODE_LATEST = 1001;
	
	/**
	 * The three quiz codes are consecutive, from 800 to 802.
	 */
	public static final int CODE_USER_STARTED_QUIZ = 800;
	public static final int CODE_USER_ANSWERED_QUIZ = 801;
	public static final int CODE_USER_COMPLETED_QUIZ = 802;

}
