/*
 * A paged, full-screen photo viewer in which each entry is one image loaded at interstitial size
 * through ImageCache, with a spinner while it loads and the image shown through imagesLoaded.
 * ImgAdapter binds each position to a ViewHolder, keeps a small window of neighbours preloaded,
 * and cancels a holder's old request when it is rebound to another url. ImageCallback carries each
 * cache result back to the adapter's handler thread. Touch input goes to a pinch-zoom detector and
 * to onScroll, which lets the selected ImageViewTouch or the gallery own a drag until onUp or
 * onCancel. Vertical drags are reported to a listener, and single taps reach the parent container
 * by reflection.
 */
package com.qualara.discovery.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.cache.ImageCache;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import rhythm.android.epg.Element;
import rhythm.android.epg.EpgEntity;
import rhythm.android.widget.AdGallery;
import rhythm.android.widget.Gallery;
import rhythm.android.widget.ImageViewTouch;
import rhythm.android.widget.VersionedGestureDetector;

/**
 * Adds zoomable pages to AdGallery; the double-tap methods zoom the selected photo, and a
 * confirmed single tap is forwarded to the parent container.
 */
public class PhotoGallery extends AdGallery implements GestureDetector.OnDoubleTapListener {
    private static final String TAG = PhotoGallery.class.getSimpleName();

    /**
     * Receives the vertical distance of gallery drags whose vertical travel passes one fifth of
     * the gallery height.
     */
    public interface IVerticalScrollListener {
        public void onVerticalScroll(float distanceY);
    }

    /**
     * Serves one page per entity, and caches the bound holders by position so nearby pages are
     * reused instead of reloaded.
     */
    private class ImgAdapter extends BaseAdapter {
        /**
         * A plain Handler made when the adapter is built, so posted callbacks run on that thread's
         * looper, which the view updates in ImageCallback.run rely on.
         */
        private MyUiHandler uiHandler = new MyUiHandler();
        /**
         * Holds the bound holders by adapter position; getView trims it to a window around the
         * current page.
         */
        private SparseArray<ViewHolder> photoCache = new SparseArray<ViewHolder>();
        private final ArrayList<EpgEntity> photoElements = new ArrayList<EpgEntity>();
        private int width;
        private int height;

        public ImgAdapter(List<EpgEntity> contents, Animation anim) {
            for (EpgEntity e : contents) {
                photoElements.add(e);
            }
            // Every page and every cache request uses these interstitial dimensions, so cached
            // bitmaps are looked up and loaded at one size.
            width = (int) app.getResources().getDimension(R.dimen.intersticial_width);
            height = (int) app.getResources().getDimension(R.dimen.intersticial_height);
        }

        @Override
        public int getCount() {
            return photoElements.size();
        }

        @Override
        public Object getItem(int position) {
            return photoElements.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A cached holder is returned as is, and convertView is ignored, so a page already
            // loading keeps its request running.
            ViewHolder holder = photoCache.get(position);
            if (holder != null) {
                view = holder.container;

            } else {
                view = loadPhoto(convertView, position);
            }

            // Preloads the previous page and, when the next page is not cached yet, the next two;
            // loadPhoto ignores out-of-range positions such as position + 2 at the end of the
            // list.
            if (position > 0 && photoCache.get(position - 1) == null) {
                loadPhoto(null, position - 1);
            }
            if (position < getCount() - 1) {
                if (photoCache.get(position + 1) == null) {
                    loadPhoto(null, position + 1);
                    loadPhoto(null, position + 2);
                }
            }

            // Drops entries outside the window, e.g. at position 5 the entries 3, 2, 8 and 9 go,
            // so roughly positions 4 to 7 stay cached.
            photoCache.delete(position - 2);
            photoCache.delete(position - 3);
            photoCache.delete(position + 3);
            photoCache.delete(position + 4);

            return view;
        }

        /**
         * Binds one position to a view and starts or reuses its image, returning null when the
         * position is outside the list.
         */
        private View loadPhoto(View convertView, int position) {
            View view = null;
            if (position >= 0 && position <= photoElements.size() - 1) {
                EpgEntity ele = photoElements.get(position);
                String url = ele.getStringAttribute("url");
                ViewHolder holder = null;
                // A new page is inflated when no view is given or the view carries no holder;
                // otherwise the holder in its tag is rebound.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = LayoutInflater.from(app).inflate(R.layout.photo_item, null);
                    convertView.setLayoutParams(new Gallery.LayoutParams(width, height));
                    ImageViewTouch img = (ImageViewTouch) convertView.findViewById(R.id.photo_img);
                    img.setMinimumHeight(height);
                    img.setMinimumWidth(width);
                    ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.photo_progress);
                    holder = new ViewHolder(convertView, img, progress);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Rebinding to the same url returns early so its image or running load is kept; a
                // different url cancels the old request and clears the holder's url, which makes
                // late callbacks for the old url drop their result.
                if (holder != null && holder.url != null) {
                    if (holder.url.equalsIgnoreCase(url)) {
                        return convertView;
                    } else {
                        if (holder.controller != null)
                            holder.controller.cancel();
                        holder.url = null;
                        holder.controller = null;
                    }
                }

                // Clears the old image and shows the spinner before the new one arrives, so no
                // stale photo is visible on a reused page.
                holder.img.recycleBitmaps();
                holder.img.setVisibility(View.INVISIBLE);

                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setProgress(2);

                ImageCache cache = ImageCache.getInstance();

                // A bitmap already in the cache is shown at once and no url is stored, so no
                // callback is expected; otherwise holder.url is set before the load starts so the
                // callback can match it.
                Bitmap bmp = cache.getBitmap(url, width, height);

                if (bmp != null) {
                    imagesLoaded(holder, bmp);

                } else {
                    holder.url = url;
                    holder.controller = cache.loadImage(url, new ImageCallback(holder, uiHandler), width, height);
                }

                // The view and the holder are both keyed here, the holder under this position in
                // the cache window.
                holder.img.setTag(url);
                photoCache.put(position, holder);
                view = convertView;
            }

            return view;
        }
    }

    /**
     * Receives one request's result from ImageCache, checks it still matches the holder's url, and
     * posts itself to the adapter's handler so the views change on that thread.
     */
    private class ImageCallback implements ImageCache.ImageCacheCallback, Runnable {
        static final byte STATE_LOADING = 1;
        static final byte STATE_DONE = 2;

        /**
         * Set to done by a matched result before posting; run does nothing while the state is
         * still loading.
         */
        byte state = STATE_LOADING;
        private Bitmap bitmap;
        private final ViewHolder holder;
        private final MyUiHandler uiHandler;

        public ImageCallback(ViewHolder holder, MyUiHandler uiHandler) {
            this.holder = holder;
            this.uiHandler = uiHandler;
        }

        @Override
        public void imageLoadCancelled(String url) {
            // A cancelled load posts only while the holder still shows its url, so the spinner of
            // a newer binding stays. No bitmap is set, so the image stays empty.
            if (url != null && url.equalsIgnoreCase(holder.url)) {
                state = STATE_DONE;
                uiHandler.post(this);
            }
        }

        @Override
        public void imageLoadCompleted(String url, Bitmap bitmap) {
            // A result for a url the holder no longer shows is dropped, and its spinner is left
            // alone.
            if (url != null && url.equalsIgnoreCase(holder.url)) {
                this.bitmap = bitmap;
                state = STATE_DONE;
                uiHandler.post(this);
            }
        }

        @Override
        public void imageLoadFailed(String url, int errorCode) {
            // As in the completed and cancelled cases, a failure for a url the holder no longer
            // shows does not post, so its spinner is left alone.
            if (url != null && url.equalsIgnoreCase(holder.url)) {
                state = STATE_DONE;
                uiHandler.post(this);
            }
            Log.w(TAG, "imageLoadFailed: " + url + " errorCode: " + errorCode);
        }

        @Override
        public void imageLoadStarted(String url) {

        }

        /**
         * Shows the bitmap when one came back, and hides the spinner in every done case, including
         * a failure or cancel with no bitmap.
         */
        @Override
        public void run() {
            switch (state) {
                case STATE_DONE:
                    if (bitmap != null) {
                        imagesLoaded(holder, bitmap);
                    }
                    holder.progress.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    private class MyUiHandler extends Handler {
    }

    /**
     * Ties a page's container, image, spinner, current url and pending request together; url is
     * non-null only while a request is pending or finished.
     */
    private class ViewHolder {
        View container;
        String url;
        ImageViewTouch img;
        ProgressBar progress;
        ImageCache.ImageCacheRequestController controller;

        public ViewHolder(View container, ImageViewTouch img, ProgressBar progress) {
            this.img = img;
            this.progress = progress;
            this.container = container;
        }
    }

    /**
     * Handler given in populate; the back key sends its command through it.
     */
    private Handler callback;
    private Object parentContainer;
    private IVerticalScrollListener verticalScrollListener;
    private final DiscoveryApp app;
    /**
     * Owner of the current drag: the selected image, this gallery, or null before the first scroll
     * of a gesture.
     */
    private GestureDetector.OnGestureListener currentScroll;
    protected long lastZoomingEvent;
    protected VersionedGestureDetector.OnGestureListener zoomListener;
    protected VersionedGestureDetector gestureDetector;

    /**
     * Only this constructor sets the parent for single taps and creates the pinch detector; the
     * other constructors leave gestureDetector null, which onTouchEvent checks.
     */
    public PhotoGallery(Context context, Object parentContainer) {
        this(context, (AttributeSet) null);
        this.parentContainer = parentContainer;

        zoomListener = new VersionedGestureDetector.OnGestureListener() {
            @Override
            public void onScale(float scaleFactor) {
                ImageViewTouch img = getSelectedView() != null ? (ImageViewTouch) getSelectedView().findViewById(R.id.photo_img)
                        : null;
                if (img != null) {
                    lastZoomingEvent = SystemClock.elapsedRealtime();
                    // A factor of 1 or more zooms in by that factor; a smaller one zooms out by
                    // its reciprocal, e.g. 0.5 zooms out by 2.
                    if (scaleFactor >= 1.0f) {
                        img.zoomIn(scaleFactor);
                    } else {
                        img.zoomOutWithOutGlobalRate(1 / scaleFactor);
                    }
                }
            }

            @Override
            public void onDrag(float dx, float dy) {
            }
        };

        gestureDetector = VersionedGestureDetector.newInstance(context, zoomListener);
    }

    public PhotoGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        app = (DiscoveryApp) context.getApplicationContext();
        setUnselectedAlpha(1.0f);
        setBackgroundResource(R.drawable.screen_background_black);
    }

    /**
     * Ends the gesture, so the next scroll chooses its owner afresh.
     */
    @Override
    public void onCancel() {
        super.onCancel();
        currentScroll = null;
    }

    /**
     * Consumes every fling without moving the gallery, so paging is done by drag, keys or the
     * arrow buttons.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return true;
    }

    /**
     * Every event goes to the pinch detector first and then to the gallery, so zooming and
     * dragging see the same stream.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Right and left page through the photos, back sends a back command through the populate
     * handler, and any other key is reported as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                next();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                previous();
                break;
            case KeyEvent.KEYCODE_BACK:
                RhythmUtils.sendBackCmd(callback);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Moves one page forward by the width of the selected page, or of the gallery when none is
     * selected; nothing happens on the last item.
     */
    @Override
    public void next() {
        int selection = getSelectedItemPosition();
        if (selection < mItemCount - 1) {
            if (getSelectedView() != null) {
                smoothHorizontalScroll(-getSelectedView().getWidth());
            } else {
                smoothHorizontalScroll(-getWidth());
            }
        }
    }

    /**
     * Mirrors next with a positive distance, and does nothing on the first item.
     */
    @Override
    public void previous() {
        int selection = getSelectedItemPosition();
        if (selection > 0) {
            if (getSelectedView() != null) {
                smoothHorizontalScroll(getSelectedView().getWidth());
            } else {
                smoothHorizontalScroll(getWidth());
            }
        }
    }

    /**
     * Chooses the owner on the first scroll of a gesture and sends later scrolls only to it, so a
     * drag that pans a zoomed photo does not switch pages midway.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        if (currentScroll != null) {
            if (currentScroll != this) {
                return currentScroll.onScroll(e1, e2, distanceX, distanceY);
            } else {
                // The gallery already owns the gesture, so it alone scrolls by this event.
                return scrollGallery(e1, e2, distanceX, distanceY);
            }
        }

        boolean scrolled = false;

        // The selected image gets the first chance; if it does not consume the scroll, the gallery
        // owns the gesture.
        ImageViewTouch img = getSelectedView() != null ? ((ImageViewTouch) getSelectedView().findViewById(R.id.photo_img))
                : null;
        if (img != null && img.onScroll(e1, e2, distanceX, distanceY)) {
            scrolled = true;
            currentScroll = img;
        } else {
            currentScroll = this;
            scrolled = scrollGallery(e1, e2, distanceX, distanceY);
        }

        return scrolled;
    }

    private boolean scrollGallery(MotionEvent e1, MotionEvent e2,
                                  float distanceX, float distanceY) {

        // Reports a vertical scroll only past a fifth of the height, e.g. more than 200 px of
        // vertical travel on a 1000 px gallery, then scrolls horizontally as usual.
        if (Math.abs(e2.getY() - e1.getY()) > getHeight() / 5) {
            onVerticalScroll(distanceY);
        }

        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    private void onVerticalScroll(float distanceY) {
        if (verticalScrollListener != null) {
            verticalScrollListener.onVerticalScroll(distanceY);
        }
    }

    /**
     * Releases the gesture owner when the finger lifts.
     */
    @Override
    public void onUp() {
        super.onUp();
        currentScroll = null;
    }

    /**
     * A link shows all its content entities, a single content shows one page, and anything else
     * shows an empty gallery; a new adapter replaces the old one with its cache.
     */
    public void populate(Element link, Handler callback) {
        List<EpgEntity> list;
        if (RhythmUtils.isLink(link)) {
            list = link.getContentEntities();
        } else if (RhythmUtils.isContent(link)) {
            list = new ArrayList<EpgEntity>(1);
            list.add(link);
        } else {
            list = new ArrayList<EpgEntity>(0);
        }

        ImgAdapter adapter = new ImgAdapter(list, AnimationUtils.loadAnimation(getContext(), R.anim.fade));
        setAdapter(adapter);

        this.callback = callback;
    }

    public void setOnVerticalScrollListener(IVerticalScrollListener listener) {
        verticalScrollListener = listener;
    }

    /**
     * Skips layout while the superclass blocks layout requests.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!mBlockLayoutRequests) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * Hides the spinner, shows the bitmap, and sizes the image to its root view's bounds before
     * redrawing.
     */
    protected static void imagesLoaded(ViewHolder holder, Bitmap bitmap) {
        holder.progress.setVisibility(View.INVISIBLE);
        ImageViewTouch img = holder.img;
        img.setVisibility(View.VISIBLE);
        img.setTouchImageBitmap(bitmap);
        img.initialize();
        img.setVisibility(View.VISIBLE);
        View root = img.getRootView();
        img.setFrame(root.getLeft(), root.getTop(), root.getRight(),
                root.getBottom());
        img.invalidate();
    }

    /**
     * Toggles the selected photo's zoom, and returns false.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        ImageViewTouch img = getSelectedView() != null ? (ImageViewTouch) getSelectedView().findViewById(R.id.photo_img)
                : null;
        if (img != null) {
            img.zoom();
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        System.out.println("onDoubleTapEvent");
        return false;
    }

    /**
     * Calls a public no-argument onSingleTap on the parent by reflection; if that fails, the stack
     * trace is printed and the tap is still reported as not handled.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        try {
            parentContainer.getClass().getMethod("onSingleTap").invoke(parentContainer);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (InvocationTargetException e1) {
            e1.printStackTrace();
        } catch (NoSuchMethodException e1) {
            e1.printStackTrace();
        }
        return false;
    }

}
