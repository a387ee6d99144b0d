/*
 * Slide-in overlay shown between clips: it shows the item that just played, with favorite and
 * share buttons, and the item coming up, with its title and a progress row. show fills the boxes
 * and posts SHOW_CMD to an inner handler, which makes the view visible, stamps showTime and slides
 * the view in. nextStarted hides the progress row and posts HIDE_CMD so the bumper stays up for at
 * least SHOW_DELAY; the hide slides the view out, and the animation listener then sets it to GONE.
 * Child views are bound once, by init on the first layout pass, which also swaps the placeholder
 * images for cache-backed ones.
 */
package com.qualara.discovery.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualara.discovery.R;
import com.qualara.discovery.RhythmUtils;
import com.qualara.discovery.UpdatedMediaPlayerActivity;
import com.qualara.discovery.cache.ImgFromCacheView;
import com.qualara.discovery.epg.ContentElementWalker;
import com.qualara.discovery.impl.LinkDetailsController;
import com.qualara.discovery.impl.ServerWrapper;

import rhythm.android.epg.Element;
import rhythm.android.epg.ElementWalker;
import rhythm.android.epg.EpgEntity;
import rhythm.android.stats.RhythmStatsGatherer;

public class BumperView extends LinearLayout implements Animation.AnimationListener, View.OnClickListener {

    /**
     * Milliseconds between the steps of the RUN_SLIDING movement.
     */
    private static final int STEP_DURATION = 50;
    /**
     * Minimum milliseconds the bumper stays up before nextStarted lets it hide, counted from when
     * SHOW_CMD ran.
     */
    private static final long SHOW_DELAY = 3000;

    private LinearLayout previous_box;
    private ImgFromCacheView previous_img;
    private LinearLayout next_box;
    private ImgFromCacheView next_img;
    private TextView next_title;
    private LinearLayout next_progress;
    /**
     * Set when SHOW_CMD is handled, not when show is called; nextStarted measures the elapsed time
     * from it.
     */
    protected long showTime;
    protected View firstWrapper;
    protected Animation slideInAnimation;
    protected Animation slideOutAnimation;
    private MyHandler handler;
    private int incrementalDelta;
    /**
     * Raised by init and show, and cleared by centerTheView.
     */
    private boolean needToCenter;
    /**
     * Item that the favorite and share buttons act on; it is replaced only when show gets a
     * non-null prev.
     */
    private EpgEntity previous;
    private boolean initialized = false;
    /**
     * Set whenever a bumper with a previous item is shown; nothing in this class clears it.
     */
    public boolean bumperShown = false;

    private int thumbHeight, thumbWidth;
    private int enlargedHeight, enlargedWidth;

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    public BumperView(Context context) {
        this(context, null);
    }

    /**
     * Reads sizes and animations only; child views are looked up later by init on the first
     * layout, so show must not run before that.
     */
    public BumperView(Context context, AttributeSet attrs) {
        super(context, attrs);

        thumbHeight = (int) context.getResources().getDimension(R.dimen.thumbnail_height);
        thumbWidth = (int) context.getResources().getDimension(R.dimen.thumbnail_width);
        enlargedHeight = (int) context.getResources().getDimension(R.dimen.enlarged_thumbnail_height);
        enlargedWidth = (int) context.getResources().getDimension(R.dimen.enlarged_thumbnail_width);

        // Bound to the looper of the thread that builds the view, so queued commands run on that
        // thread.
        handler = new MyHandler();
        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
        slideOutAnimation.setAnimationListener(this);
    }

    /**
     * A null prev hides the previous box but leaves previous and the favorite button as they were;
     * next must not be null.
     */
    public synchronized void show(EpgEntity prev, EpgEntity next, boolean resuming) {
        // A value of -1 stops any RUN_SLIDING chain at its next message.
        incrementalDelta = -1;
        if (prev != null) {
            previous = prev;
            previous_box.setVisibility(View.VISIBLE);
            previous_img.recycle(prev.getThumbnailUrl());
            bumperShown = true;
        } else {
            previous_box.setVisibility(View.GONE);
            previous_img.recycle(null);
        }

        next_box.setVisibility(View.VISIBLE);
        next_title.setText(next.getName());
        next_img.recycle(next.getThumbnailUrl());
        next_progress.setVisibility(View.VISIBLE);

        TextView upnext = (TextView) findViewById(R.id.clip_bumper_upnext);
        // Shows the resuming text only when there is no previous item and resuming is set;
        // otherwise it shows up next.
        upnext.setText(prev == null && resuming ? R.string.resuming : R.string.up_next);

        needToCenter = true;
        // A hide queued by the previous nextStarted must not cut this bumper short.
        handler.removeMessages(MyHandler.HIDE_CMD);
        handler.sendEmptyMessage(MyHandler.SHOW_CMD);

        Element favContent = ServerWrapper.getInstance().getCachedFavorites();

        ElementWalker favWalker = new ContentElementWalker(favContent);
        // Hides the favorite button when prev's id is already among the cached favorites;
        // INVISIBLE keeps the button's space so the row does not shift.
        if (prev != null) {
            boolean turnOfFav = false;

            while (favWalker.hasNext()) {
                Element item = favWalker.next();
                if (item.getId().equals(prev.getId())) {
                    turnOfFav = true;
                    break;
                }
            }
            findViewById(R.id.bumper_add_fav_btn).setVisibility(turnOfFav ? View.INVISIBLE : View.VISIBLE);
        }

        // The second argument is "1" when there is no previous item and "2" otherwise; the
        // previous content id is then null or set to match.
        RhythmStatsGatherer.recordStat(25, prev == null ? "1" : "2", next.getContentId(), prev != null ? prev.getContentId() : null, null);
    }

    /**
     * Keeps the bumper up for at least SHOW_DELAY: shown 1200 ms ago, the hide is posted with an
     * 1800 ms delay, and after 3000 ms or more it is posted at once.
     */
    public void nextStarted() {
        next_progress.setVisibility(View.INVISIBLE);

        long viewShownTime = System.currentTimeMillis() - showTime;
        if (viewShownTime < SHOW_DELAY) {
            Message msg = handler.obtainMessage(MyHandler.HIDE_CMD);
            handler.sendMessageDelayed(msg, SHOW_DELAY - viewShownTime);
        } else {
            handler.sendEmptyMessage(MyHandler.HIDE_CMD);
        }
    }

    @Override
    protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
        // The superclass lays out the children first; init's guard makes every later layout skip
        // it.
        super.onLayout(changed, l, t, r, b);
        init();
    }

    /**
     * Binds the child views, replaces both image placeholders with cache-backed views sized as a
     * thumbnail for the previous item and an enlarged thumbnail for the next one, and wires the
     * buttons.
     */
    private void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        previous_box = (LinearLayout) findViewById(R.id.bumper_prev_box);
        ImageView previousImageView = (ImageView) findViewById(R.id.bumper_prev_img);
        previous_img = new ImgFromCacheView(getContext());
        previous_img.recycle(null, thumbWidth, thumbHeight);
        switchImages(previousImageView, previous_img);

        next_box = (LinearLayout) findViewById(R.id.bumper_next_box);
        next_title = (TextView) findViewById(R.id.bumper_next_title);
        ImageView nextImageView = (ImageView) findViewById(R.id.bumper_next_img);
        next_img = new ImgFromCacheView(getContext());
        next_img.recycle(null, enlargedWidth, enlargedHeight);
        switchImages(nextImageView, next_img);

        next_progress = (LinearLayout) findViewById(R.id.bumper_next_progress);
        firstWrapper = getChildAt(0);
        needToCenter = true;

        // Fails fast when the layout lacks any of the views that show writes to.
        if (previous_box == null || previous_img == null || next_box == null || next_img == null || next_title == null) {
            throw new IllegalStateException(BumperView.class.getSimpleName() + " initialization failed.");
        }

        findViewById(R.id.bumper_add_fav_btn).setOnClickListener(this);
        findViewById(R.id.bumper_share_btn).setOnClickListener(this);
        // Starts hidden; only SHOW_CMD makes the view visible.
        setVisibility(View.GONE);
    }

    /**
     * Adds the cached image at the placeholder's index before removing the placeholder, so the
     * order of the siblings is unchanged.
     */
    private void switchImages(ImageView img, ImgFromCacheView cachedImage) {
        LinearLayout parent = (LinearLayout) img.getParent();
        int index = parent.indexOfChild(img);
        parent.addView(cachedImage, index);
        parent.removeView(img);
    }

    /**
     * Measures the first child without limits and lays it out centered horizontally, keeping its
     * top and bottom: a width of 480 and a child width of 200 give left 140 and right 340.
     */
    public synchronized void centerTheView() {
        needToCenter = false;
        firstWrapper.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int firstWrapperStartPointX = (getWidth() / 2) - (firstWrapper.getMeasuredWidth() / 2);

        firstWrapper.layout(firstWrapperStartPointX, firstWrapper.getTop(), firstWrapperStartPointX + firstWrapper.getMeasuredWidth(), firstWrapper.getBottom());
    }

    @SuppressLint("HandlerLeak")
    private class MyHandler extends Handler {
        protected static final int HIDE_CMD = 1;
        protected static final int SHOW_CMD = 2;
        protected static final int RUN_SLIDING = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_CMD:
                    // A hide for a view that is not visible is dropped, so no slide-out plays on a
                    // hidden bumper.
                    if (getVisibility() == View.VISIBLE) {
                        startAnimation(slideOutAnimation);
                    }
                    break;
                case SHOW_CMD:
                    setVisibility(View.VISIBLE);
                    showTime = System.currentTimeMillis();
                    startAnimation(slideInAnimation);
                    break;
                case RUN_SLIDING:
                    // Moves the first child left by incrementalDelta per step, or by its whole
                    // left offset once the gap is smaller, and posts the next step after
                    // STEP_DURATION until the child reaches this view's left edge or
                    // incrementalDelta is not positive. With a view left of 0, a child left of 25
                    // and a delta of 10, the child moves to 15, then 5, then 0.
                    if (incrementalDelta > 0 && firstWrapper.getLeft() > getLeft()) {

                        int delta = ((firstWrapper.getLeft() - getLeft()) > incrementalDelta ? incrementalDelta
                                : firstWrapper.getLeft());

                        firstWrapper.layout(firstWrapper.getLeft() - delta, firstWrapper.getTop(), firstWrapper
                                        .getRight()
                                        - delta, firstWrapper.getBottom());

                        Message delayMsg = obtainMessage(RUN_SLIDING);
                        sendMessageDelayed(delayMsg, STEP_DURATION);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bumper_add_fav_btn:
                Element favorite = (Element) previous;
                RhythmUtils.addToFavoritesWithToast(favorite, getContext());
                RhythmStatsGatherer.recordStat(100, previous.getContentId(), "2", null, null);

                // Hidden right away so the button is not offered again for this item.
                findViewById(R.id.bumper_add_fav_btn).setVisibility(View.INVISIBLE);

                // When the added item is the one the details screen tracks, the player flag is
                // raised and the id is cleared, so the match is used only once.
                if (LinkDetailsController.contentId != null && LinkDetailsController.contentId.equals(favorite.getContentId())) {
                    UpdatedMediaPlayerActivity.addedToFavorites = true;
                    LinkDetailsController.contentId = null;
                }
                break;
            case R.id.bumper_share_btn:
                RhythmUtils.shareContent((Element) previous, getContext(), handler);
                RhythmStatsGatherer.recordStat(90, previous.getContentId(), null, "2", null);
                break;
        }
    }
}
