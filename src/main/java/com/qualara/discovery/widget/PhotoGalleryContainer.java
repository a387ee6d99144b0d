/*
 * A photo viewer screen that stacks a PhotoGallery under a bottom overlay with a title, a position
 * line and left and right arrow buttons. Selection events from the gallery update the overlay text
 * and arrows and record a stat for content items. Taps, vertical drags and up, down and menu keys
 * slide the overlay in or out, and the overlay is shown only while a content item is selected.
 * populate must be called before selection events, since the overlay text reads the top-level
 * link.
 */
package com.qualara.discovery.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualara.discovery.R;

import rhythm.android.epg.Element;
import rhythm.android.epg.EpgEntity;
import rhythm.android.stats.RhythmStatsGatherer;
import rhythm.android.widget.AdapterView;

public class PhotoGalleryContainer extends FrameLayout implements
        AdapterView.OnItemSelectedListener, View.OnClickListener, PhotoGallery.IVerticalScrollListener {

    /**
     * The gallery is created here with this container as its parent, so its single taps call
     * onSingleTap.
     */
    private PhotoGallery gallery;
    private View overlay;
    private View leftButton;
    private View rightButton;
    private TextView overlayTitle;
    private TextView overlayDescription;
    private Animation slideUpInAnimation;
    private Animation slideDownOutAnimation;
    /**
     * Link given to populate; its name is the overlay title and its content count is the total in
     * the position text.
     */
    private Element topLevelLink;
    /**
     * Null at an ad position or when nothing is selected, which keeps the overlay hidden and shows
     * the ad text.
     */
    private EpgEntity currentSelectedEntity;

    public PhotoGalleryContainer(Context context) {
        this(context, null);
    }

    public PhotoGalleryContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoGalleryContainer(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Only key-down events are acted on, and they go to this container's onKeyDown rather than to
     * its children; all other actions return false.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                handled = onKeyDown(event.getKeyCode(), event);
                break;
        }
        return handled;
    }

    private FrameLayout.LayoutParams getDefaultParams() {
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Toggles the overlay; reached from the gallery's single-tap reflection call.
     */
    public void onSingleTap() {
        showOverlay(overlay.getVisibility() != View.VISIBLE);
    }

    /**
     * Adds the gallery first and the overlay second, so the overlay is drawn on top at the bottom
     * centre.
     */
    private void init() {
        PhotoGallery g = new PhotoGallery(getContext(), this);
        g.setOnItemSelectedListener(this);
        addView(g, getDefaultParams());
        g.setOnVerticalScrollListener(this);
        gallery = g;
        // Turns off flinging, in line with the gallery's own onFling, which ignores flings.
        g.setEnableFling(false);

        View v = LayoutInflater.from(getContext()).inflate(
                R.layout.photo_gallery_overlay, null);
        leftButton = v.findViewById(R.id.channel_left_button);
        leftButton.setOnClickListener(this);

        rightButton = v.findViewById(R.id.channel_right_button);
        rightButton.setOnClickListener(this);

        overlayTitle = (TextView) v.findViewById(R.id.photo_overlay_title);
        overlayDescription = (TextView) v
                .findViewById(R.id.photo_overlay_description);

        overlay = v;

        FrameLayout.LayoutParams params = getDefaultParams();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        addView(v, params);

        slideUpInAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_up_in);
        slideDownOutAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.slide_down_out);
    }

    /**
     * Passes the measured width to the gallery on each measure so its offscreen prefetch follows
     * the screen width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (gallery != null) {
            gallery.setOffscreenPrefetchXDetla(getMeasuredWidth());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.channel_left_button:
                gallery.previous();
                break;
            case R.id.channel_right_button:
                gallery.next();
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // The item is cast to EpgEntity. It is null at an ad position, which has no content id.
        currentSelectedEntity = (EpgEntity) gallery
                .getItemAtPosition(position);
        updateOverlayData(position);

        // Every content selection is recorded under stat code 120 with the content id.
        if (currentSelectedEntity != null)
            RhythmStatsGatherer.recordStat(120,
                    currentSelectedEntity.getContentId(), null, null, null);
    }

    /**
     * Menu and up show the overlay, down hides it, and menu and other keys also go to the
     * FrameLayout handler, whose result is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                showOverlay(true);
                handled = super.onKeyDown(keyCode, event);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                showOverlay(true);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                showOverlay(false);
                break;

            default:
                handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        currentSelectedEntity = null;
        updateOverlayData(gallery.getSelectedItemPosition());
    }

    /**
     * A positive distance shows the overlay, and zero or negative hides it.
     */
    @Override
    public void onVerticalScroll(float distanceY) {
        showOverlay(distanceY > 0);
    }

    /**
     * The gallery is filled before the link is stored.
     */
    public void populate(Element link, Handler callback) {
        gallery.populate(link, callback);
        topLevelLink = link;
    }

    /**
     * Showing starts the slide-in unless the overlay is visible and not sliding out; hiding starts
     * the slide-out unless it is already invisible.
     */
    public void showOverlay(boolean b) {
        if (b && currentSelectedEntity != null) {
            // A running slide-out still counts as visible, so it is replaced by the slide-in.
            if (overlay.getVisibility() != View.VISIBLE || overlay.getAnimation() == slideDownOutAnimation) {
                overlay.setVisibility(View.VISIBLE);
                slideUpInAnimation
                        .setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation anim) {
                                anim.setAnimationListener(null);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                overlay.startAnimation(slideUpInAnimation);
            }
        } else {
            if (overlay.getVisibility() != View.INVISIBLE) {
                final View v = overlay;
                slideDownOutAnimation
                        .setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation anim) {
                                anim.setAnimationListener(null);
                                // Visibility changes only when the slide-out ends, so the overlay
                                // stays hit-testable during the animation.
                                v.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                overlay.startAnimation(slideDownOutAnimation);
            }
        }
    }

    /**
     * For content the title is the link name and the text is the 1-based position over the link's
     * content count, e.g. position 2 of 5 gives "3 of 5"; ads get an empty title and
     * "Advertisement".
     */
    private void updateOverlayData(int selectedPosition) {
        String title = topLevelLink.getName();
        String desc = "";
        boolean showLeft = false;
        boolean showRight = false;
        if (gallery != null) {
            if (selectedPosition > 0) {
                showLeft = true;
            }
            // Arrows follow the gallery count, which includes ad positions, so the left arrow
            // hides on the first item and the right arrow on the last.
            if (selectedPosition < gallery.getCount() - 1) {
                showRight = true;
            }

            if (currentSelectedEntity != null) {
                desc = (selectedPosition + 1) + " of "
                        + topLevelLink.getContentEntities().size();
            } else {
                title = "";
                desc = "Advertisement";
            }
        }

        overlayTitle.setText(title);
        overlayDescription.setText(desc);
        rightButton.setVisibility(showRight ? View.VISIBLE : View.INVISIBLE);
        leftButton.setVisibility(showLeft ? View.VISIBLE : View.INVISIBLE);
    }
}
