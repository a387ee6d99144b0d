/*
 * Holds the shared limits, timings and string keys used by the app's cache, banner, schedule and
 * favorites code, so all callers read the same compile-time values.
 */
package com.qualara.discovery.impl;

public interface RhythmConstants {

  public static final int MAX_CACHE_ITEMS = 40;

  /**
   * 15 × 1024 × 1024 = 15728640 bytes.
   */
  public static final long MAX_CACHE_ON_DISK = 15728640L; //15M
  
  public static final int HIDE_ACTION_DELAY = 4000;
  
  /**
   * ServerWrapper.fetchFavorites stops scheduling retries once its attempt count reaches this
   * value.
   */
  public static final int MAX_FAVORITES_FETCH_RETRIES = 10;


  public static final String JUMPTAP_URL_PARAMS = "?l=en&format=xhtml";

  public static final String _WIFI = "wifi";
  public static final String _3G = "3G";
  public static final String _EDGE = "edge";
  public static final long BANNER_THROTTLE_THRESHOLD = 2500L;
  
  public static final int MAX_CELEBS_TO_FOLLOW = 10;

  public static final long INDEX_RELOADING_INTERVAL = 30L * 60L * 1000L; //30 mins
  
  public static final String BANNER_KILL_SWITCH = "bannerads";
  
  public static final String BASE_JUMPTAP_URL = "http://a.jumptap.com/a/ads/v28/eo/";
  
}
