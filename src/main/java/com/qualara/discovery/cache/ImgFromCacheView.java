package com.qualara.discovery.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.R;

/**
 * An ImageView that shows the image of a URL from the ImageCache. A memory hit is shown at once;
 * otherwise the thumbnail_spinner placeholder is shown while the image loads off the UI thread.
 * Views are reused by adapters, so a result for a URL the view no longer shows is dropped.
 */
public class ImgFromCacheView extends ImageView
{
    private static final String LOGTAG = ImgFromCacheView.class.getSimpleName();
    /**
     * One handler on the main looper serves all views; cache callbacks post through it.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /** The URL shown or loading; only touched on the UI thread. */
    private String url;
    /**
     * The pending load, or null when none is running. It is cancelled whenever the URL or the
     * bounds change.
     */
    private ImageCache.ImageCacheRequestController controller;
    // -1 means no resizing. A bound of 0 would fail in the ImageCache worker.
    private int maxWidth = DiscoveryApp.THUMBNAIL_WIDTH > 0 ? (int) DiscoveryApp.THUMBNAIL_WIDTH : -1;
    private int maxHeight = DiscoveryApp.THUMBNAIL_HEIGHT > 0 ? (int) DiscoveryApp.THUMBNAIL_HEIGHT : -1;

    public ImgFromCacheView(Context context)
    {
        super(context);
    }

    public ImgFromCacheView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Shows the image of url; nothing when url is null or empty. The same URL again keeps what is
     * shown or loading.
     */
    public void recycle(String url)
    {
        if (url != null && url.equals(this.url))
        {
            return;
        }
        // Cancelling clears url first, so a late result for the old URL no longer matches.
        cancelLoad();
        if (url == null || url.length() == 0)
        {
            setImageDrawable(null);
            return;
        }
        this.url = url;
        ImageCache cache = ImageCache.getInstance();
        Bitmap bitmap = cache.getBitmap(url, maxWidth, maxHeight);
        if (bitmap != null)
        {
            setImageBitmap(bitmap);
        }
        else
        {
            setImageResource(R.drawable.thumbnail_spinner);
            // The callback keeps the URL it was made for, to compare when the result comes back.
            controller = cache.loadImage(url, new Callback(url), maxWidth, maxHeight);
        }
    }

    /**
     * Sets the bounds the image is scaled down to (kept for later calls) and shows the image of
     * url.
     */
    public void recycle(String url, int maxWidth, int maxHeight)
    {
        // A change of bounds cancels the load and clears url. The same URL then loads again at the
        // new size instead of returning early.
        if (maxWidth != this.maxWidth || maxHeight != this.maxHeight)
        {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            cancelLoad();
        }
        recycle(url);
    }

    /** Shows a drawable resource instead of an image from the cache. */
    public void recycle(int drawableRes)
    {
        // url is cleared here too, so a later recycle(url) loads again and a pending result is
        // dropped.
        cancelLoad();
        setImageResource(drawableRes);
    }

    private void cancelLoad()
    {
        if (controller != null)
        {
            controller.cancel();
            controller = null;
        }
        url = null;
    }

    /** Receives the result on an ImageCache thread and applies it on the UI thread. */
    private class Callback implements ImageCache.ImageCacheCallback
    {
        private final String requestUrl;

        Callback(String requestUrl)
        {
            this.requestUrl = requestUrl;
        }

        public void imageLoadCompleted(String url, final Bitmap image)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    // A stale result leaves controller alone, since it belongs to the newer load.
                    if (requestUrl.equals(ImgFromCacheView.this.url))
                    {
                        controller = null;
                        setImageBitmap(image);
                    }
                }
            });
        }

        public void imageLoadFailed(String url, int errorCode)
        {
            Log.w(LOGTAG, "imageLoadFailed: " + url + " errorCode: " + errorCode);
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    if (requestUrl.equals(ImgFromCacheView.this.url))
                    {
                        // A later recycle with the same URL tries again.
                        controller = null;
                        ImgFromCacheView.this.url = null;
                        setImageDrawable(null);
                    }
                }
            });
        }

        /**
         * Start and cancel need no change on screen.
         */
        public void imageLoadCancelled(String url)
        {
        }

        public void imageLoadStarted(String url)
        {
        }
    }
}
