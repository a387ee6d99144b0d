/*
 * Wraps a Server as a process-wide instance that caches the favorites playlist, prefetches video
 * sections and tracks their pending requests. initialize must run before getInstance returns
 * anything but null, and only the first Server passed in is kept. Favorites edits change the
 * cached Element at once, then reach the server in a runnable posted one second later. Each `new
 * Handler()` needs a Looper on the calling thread.
 */
package com.qualara.discovery.impl;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.qualara.discovery.epg.VideoShowsSectionWalker;

import java.util.HashMap;
import java.util.Map;

import rhythm.android.app.Server;
import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.ParsedXmlResponse;

public class ServerWrapper {

  private static ServerWrapper INSTANCE;

  /**
   * Returns null until initialize has run.
   */
  public static ServerWrapper getInstance() {
    return INSTANCE;
  }

  public static void initialize(final Server server) {
    // Later calls are ignored, so the first Server passed in stays in use.
    if (INSTANCE == null) {
      INSTANCE = new ServerWrapper(server);
    }
  }

  private final Server server;
  protected Element favorites;
  /**
   * Maps each prefetch request handle to its section id. CancelHandler removes an entry, and
   * requestSectionHighPriority cancels every entry still listed.
   */
  private final Map<Object, String> cancellableRequests;

  public ServerWrapper(final Server server) {
    this.server = server;
    this.cancellableRequests = new HashMap<Object, String>(RhythmConstants.MAX_CACHE_ITEMS);
  }

  public void addToFavorites(final Element link) {
              // The server's reply is ignored; the delayed fetch below reconciles the cached
              // favorites.
              server.addToPersonalPlaylist(link.getId(), new Handler() {
                @Override
                public void handleMessage(Message msg) {

                }
              });
              // The link is appended to the cache at once, so getCachedFavorites shows it before
              // the server copy arrives.
              if ((favorites != null) && (favorites.getElements() != null)) {
                favorites.getElements().add(link);
              }
              
              // After one second, favorites are fetched again starting at attempt 2, so up to 9
              // attempts replace the cache with the server's version; any exception is swallowed.
              new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                  try {
                    fetchFavorites(2);
                  } catch (Throwable t) {
                  }
                  
                }
                
              }, 1000L);
  }

  protected  void fetchAllVideoSections() {
    final Element index = server.getEpgIndex();
    
    // While the EPG index is missing, this re-posts itself every 200 ms with no limit on the
    // number of tries.
    if (index == null) {
        
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                
                fetchAllVideoSections();
            }
        }, 200L);
    }
    else {
   
        final VideoShowsSectionWalker walker = new VideoShowsSectionWalker(index);
        
        while(walker.hasNext()) {
            Element section = walker.next();
            prefetchSection(section.getId());
        }
    }
  }

  protected void fetchFavorites(final int retryCount) {
    server.getPersonalPlaylist(new Handler() {
      @Override
      public void handleMessage(final Message msg) {
        switch (msg.what) {
          // Attempt n retries after n × 200 ms by posting 100001 to this same handler. Starting at
          // 1, attempts run up to 10 and stop there, because 10 is not below the limit.
          case 2:
            final Throwable e = (Throwable) msg.obj;
            Log.w("EServerWrapper","Got an error while fetching favorites, scheduling retry " + retryCount, e);

            if (retryCount < RhythmConstants.MAX_FAVORITES_FETCH_RETRIES) {
              sendEmptyMessageDelayed(100001, retryCount * 200);
            }
            
            break;
          case 4:
            final ParsedXmlResponse xml = (ParsedXmlResponse) msg.obj;
            final Element element = xml.getContent();
            // The cache first takes the response root. If the root is not a playlist, it is
            // replaced by the first nested playlist found, or kept as the root when there is none.
            favorites = element;
            if ("playlist".equalsIgnoreCase(element.getElementName())) {
              favorites = element;
            } else {
              final ElementWalker walker = new ElementWalker(element) {
                @Override
                protected boolean includeElement(final Element e) {
                  return "playlist".equalsIgnoreCase(e.getElementName());
                }
              };
              if (walker.hasNext()) {
                favorites = walker.next();
              }
            }
            break;
          case 100001:
                  fetchFavorites(retryCount + 1);
            break;
        }
      }
    });
  }

  public Element getCachedFavorites() {
    return favorites;
  }

  public void prefetchData() {
    fetchFavorites(1);
    fetchAllVideoSections();
  }

  public void prefetchSection(final String sectionId) {
    final CancelHandler handler = new CancelHandler();
    final Object request = server.requestSection(sectionId, handler);
    handler.request = request;
    cancellableRequests.put(request, sectionId);
  }

  public void removeFromFavorites(final Element element) {
    if (favorites != null) {
      boolean bRemoved = false;
      bRemoved = favorites.getElements().remove(element);

      // If removing the object itself found nothing, the first element with an equal non-null id
      // is removed instead.
      if (!bRemoved) {
        for (int i = 0; i < favorites.getElements().size(); ++i) {
          final Element e = favorites.getElements().get(i);

          if ((e.getId() != null) && e.getId().equals(element.getId())) {
            favorites.getElements().remove(i);

            bRemoved = true;
            break;
          }
        }
      }
      
      // The server is synced only when something was removed, and it receives the whole cached
      // playlist one second later, with errors swallowed.
      if ((favorites != null) && bRemoved) {
        new Handler().postDelayed(new Runnable() {

          @Override
          public void run() {
            
            try {
              server.syncPersonalPlaylist(favorites, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                }
              });
            } catch (Throwable e) {
            }
            
          }
        }, 1000L);
      }
    }
  }

  public void requestSectionHighPriority(final String sectionId, final Handler h) {
    // Every tracked prefetch is cancelled before the caller's request is sent. That request is not
    // added to cancellableRequests, so it cannot be cancelled by a later call.
    for (final Object request : cancellableRequests.keySet()) {
      server.cancelRequest(request);
    }
    server.requestSection(sectionId, h);
  }

  public void destroy() {
  }

  protected void setCachedFavorites(final Element newFavorites) {
    favorites = newFavorites;
  }

  /**
   * Clears its prefetch from cancellableRequests. request is filled in just after requestSection
   * returns the handle.
   */
  private class CancelHandler extends Handler {
    Object request = null;

    @Override
    public void handleMessage(final Message msg) {
      // Any message except what 6 ends tracking of the request.
      if (msg.what != 6) {
        cancellableRequests.remove(request);
      }
    }
  }

}
