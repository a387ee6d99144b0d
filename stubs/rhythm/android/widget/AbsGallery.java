/*
 * Part of the stand-in for the maker's client library (rhythm.android.widget), written from the
 * app's calls: the code Gallery and VerticalGallery share. Like android.widget.Gallery it lays the
 * adapter's views out in a strip along one axis with the selected one in the middle, scrolls them
 * by drag and fling, snaps the nearest one into the middle, and reports the selection and taps.
 */
package rhythm.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

abstract class AbsGallery extends AdapterView<SpinnerAdapter> implements GestureDetector.OnGestureListener {
    private static final int SNAP_DURATION = 400;
    private static final int FRAME_DELAY = 16;

    private final boolean mVertical;
    private final GestureDetector mGestureDetector;
    private final Flinger mFlinger;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
            mMeasuredScrap = null;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private SpinnerAdapter mAdapter;
    private boolean mDataChanged;
    private int mNextSelectedPosition = INVALID_POSITION;
    private int mSpacing;
    private int mGravity = Gravity.CENTER;
    private float mUnselectedAlpha = 1f;
    private int mPrefetchDelta;
    private boolean mClearAdapterOnDetach = true;
    private int mWidthMeasureSpec;
    private int mHeightMeasureSpec;
    /** A view made to measure this gallery before its first layout; the layout adds it. */
    private View mMeasuredScrap;
    private int mMeasuredScrapPosition = INVALID_POSITION;
    /** Children kept by position during a layout. */
    private final SparseArray<View> mRecycled = new SparseArray<View>();
    private int mDownTouchPosition = INVALID_POSITION;
    private View mDownTouchView;

    AbsGallery(Context context, AttributeSet attrs, int defStyle, boolean vertical) {
        super(context, attrs, defStyle);
        mVertical = vertical;
        mFlinger = new Flinger(context);
        // A subclass that also implements OnDoubleTapListener gets double taps too.
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setIsLongpressEnabled(true);
        setStaticTransformationsEnabled(true);
    }

    // ----- adapter and selection -----

    @Override
    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    /** A new adapter starts with its first item selected; null empties the gallery. */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mMeasuredScrap = null;
        resetList();
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
            mItemCount = adapter.getCount();
            if (mItemCount > 0) {
                mSelectedPosition = 0;
                mNextSelectedPosition = 0;
            }
            mDataChanged = true;
        }
        requestLayout();
        invalidate();
    }

    /** Selects a position; the next layout centres it and tells the listener. */
    @Override
    public void setSelection(int position) {
        mNextSelectedPosition = position;
        requestLayout();
        invalidate();
    }

    /** Selects a position and lays out at once; the listener is told right after. */
    public void setSelection(int position, boolean animate) {
        mNextSelectedPosition = position;
        mBlockLayoutRequests = true;
        layoutChildren();
        mBlockLayoutRequests = false;
    }

    @Override
    public View getSelectedView() {
        if (mItemCount > 0 && mSelectedPosition >= 0) {
            return getChildAt(mSelectedPosition - mFirstPosition);
        }
        return null;
    }

    public void setSpacing(int spacing) {
        mSpacing = spacing;
    }

    public void setGravity(int gravity) {
        if (mGravity != gravity) {
            mGravity = gravity;
            requestLayout();
        }
    }

    public void setUnselectedAlpha(float unselectedAlpha) {
        mUnselectedAlpha = unselectedAlpha;
    }

    /** Draws the selected child last, over its neighbours. */
    public void enableChildDrawingOrder(boolean enabled) {
        setChildrenDrawingOrderEnabled(enabled);
    }

    /** How far beyond each edge views are made ahead of time. */
    public void setOffscreenPrefetchXDetla(int delta) {
        mPrefetchDelta = delta;
    }

    /** Whether the adapter is dropped when the gallery leaves the window (the default). */
    public void setClearAdapterOnDetatch(boolean clear) {
        mClearAdapterOnDetach = clear;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mFlinger.stop(false);
        if (mClearAdapterOnDetach && mAdapter != null) {
            // The children are removed by the next layout, not while the window detaches them.
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter = null;
            mMeasuredScrap = null;
            mItemCount = 0;
            mSelectedPosition = INVALID_POSITION;
            mNextSelectedPosition = INVALID_POSITION;
            mOldSelectedPosition = INVALID_POSITION;
            mDataChanged = true;
        }
    }

    private void resetList() {
        mFlinger.stop(false);
        removeAllViewsInLayout();
        mItemCount = 0;
        mFirstPosition = 0;
        mDataChanged = false;
        mSelectedPosition = INVALID_POSITION;
        mNextSelectedPosition = INVALID_POSITION;
        mOldSelectedPosition = INVALID_POSITION;
        invalidate();
    }

    // ----- measure and layout -----

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private ViewGroup.LayoutParams paramsOf(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp != null ? lp : generateDefaultLayoutParams();
    }

    private void measureItem(View child) {
        ViewGroup.LayoutParams lp = paramsOf(child);
        child.measure(getChildMeasureSpec(mWidthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width),
                getChildMeasureSpec(mHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height));
    }

    /** Wraps the selected item when not told an exact size. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        View sample = mDataChanged ? null : getSelectedView();
        if (sample == null && mAdapter != null && mAdapter.getCount() > 0) {
            int position = Math.max(0, Math.min(mAdapter.getCount() - 1, mNextSelectedPosition));
            if (mMeasuredScrap == null || mMeasuredScrapPosition != position) {
                mMeasuredScrap = mAdapter.getView(position, null, this);
                mMeasuredScrapPosition = position;
            }
            sample = mMeasuredScrap;
        }
        if (sample != null) {
            measureItem(sample);
            width += sample.getMeasuredWidth();
            height += sample.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSizeAndState(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec, 0),
                resolveSizeAndState(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec, 0));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mInLayout = true;
        layoutChildren();
        mInLayout = false;
    }

    /** Builds the strip again around the selected position. */
    private void layoutChildren() {
        if (mDataChanged) {
            mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
        }
        if (mItemCount == 0) {
            resetList();
            return;
        }
        if (mNextSelectedPosition >= mItemCount) {
            mNextSelectedPosition = mItemCount - 1;
        }
        if (mNextSelectedPosition < 0) {
            mNextSelectedPosition = Math.max(0, Math.min(mItemCount - 1, mSelectedPosition));
        }
        mSelectedPosition = mNextSelectedPosition;

        // Unchanged data: the views already made are placed again for their own positions.
        View[] previous = new View[getChildCount()];
        for (int i = 0; i < previous.length; i++) {
            previous[i] = getChildAt(i);
            if (!mDataChanged) {
                mRecycled.put(mFirstPosition + i, previous[i]);
            }
        }
        detachAllViewsFromParent();

        mFirstPosition = mSelectedPosition;
        View selected = addItem(mSelectedPosition, 0, true);
        offsetChild(selected, stripCenter() - centerOf(selected));
        fillToEnd();
        fillToStart();

        mRecycled.clear();
        for (View v : previous) {
            if (v.getParent() == null) {
                removeDetachedView(v, false);
            }
        }
        mMeasuredScrap = null;
        mDataChanged = false;
        updateSelectedState();
        invalidate();
        checkSelectionChanged();
    }

    private void fillToEnd() {
        int count = getChildCount();
        int position = mFirstPosition + count;
        int edge = count > 0 ? end(getChildAt(count - 1)) + mSpacing : stripStart();
        int limit = stripEnd() + mPrefetchDelta;
        while (edge < limit && position < mItemCount) {
            edge = end(addItem(position, edge, true)) + mSpacing;
            position++;
        }
    }

    private void fillToStart() {
        int position = mFirstPosition - 1;
        int edge = getChildCount() > 0 ? start(getChildAt(0)) - mSpacing : stripEnd();
        int limit = stripStart() - mPrefetchDelta;
        while (edge > limit && position >= 0) {
            edge = start(addItem(position, edge, false)) - mSpacing;
            mFirstPosition = position;
            position--;
        }
    }

    /** Adds the view for a position after (atEnd) or before the others, its edge at the given spot. */
    private View addItem(int position, int edge, boolean atEnd) {
        View child = mDataChanged ? null : mRecycled.get(position);
        if (child != null) {
            mRecycled.remove(position);
            attachViewToParent(child, atEnd ? -1 : 0, paramsOf(child));
        } else {
            if (mMeasuredScrap != null && mMeasuredScrapPosition == position) {
                child = mMeasuredScrap;
                mMeasuredScrap = null;
            } else {
                child = mAdapter.getView(position, null, this);
            }
            addViewInLayout(child, atEnd ? -1 : 0, paramsOf(child), true);
        }
        measureItem(child);
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        int left;
        int top;
        if (mVertical) {
            top = atEnd ? edge : edge - h;
            switch (mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.LEFT:
                    left = getPaddingLeft();
                    break;
                case Gravity.RIGHT:
                    left = getMeasuredWidth() - getPaddingRight() - w;
                    break;
                default:
                    left = getPaddingLeft() + (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - w) / 2;
            }
        } else {
            left = atEnd ? edge : edge - w;
            switch (mGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP:
                    top = getPaddingTop();
                    break;
                case Gravity.BOTTOM:
                    top = getMeasuredHeight() - getPaddingBottom() - h;
                    break;
                default:
                    top = getPaddingTop() + (getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
            }
        }
        child.layout(left, top, left + w, top + h);
        return child;
    }

    private void updateSelectedState() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(mFirstPosition + i == mSelectedPosition);
        }
    }

    // ----- geometry along the strip -----

    private int start(View v) {
        return mVertical ? v.getTop() : v.getLeft();
    }

    private int end(View v) {
        return mVertical ? v.getBottom() : v.getRight();
    }

    private int centerOf(View v) {
        return (start(v) + end(v)) / 2;
    }

    private int stripStart() {
        return mVertical ? getPaddingTop() : getPaddingLeft();
    }

    private int stripEnd() {
        return mVertical ? getHeight() - getPaddingBottom() : getWidth() - getPaddingRight();
    }

    private int stripCenter() {
        return (stripStart() + stripEnd()) / 2;
    }

    private void offsetChild(View v, int delta) {
        if (mVertical) {
            v.offsetTopAndBottom(delta);
        } else {
            v.offsetLeftAndRight(delta);
        }
    }

    // ----- scrolling -----

    /**
     * Moves the views by delta pixels along the strip (negative: towards the start), but not so
     * far that the first or last item passes the middle; the item then in the middle is selected.
     */
    public void trackMotionScroll(int delta) {
        if (getChildCount() == 0) {
            return;
        }
        int limited = limitScroll(delta);
        if (limited != delta) {
            mFlinger.stop(false);
        }
        for (int i = 0; i < getChildCount(); i++) {
            offsetChild(getChildAt(i), limited);
        }
        if (limited < 0) {
            int n = 0;
            while (n < getChildCount() - 1 && end(getChildAt(n)) < stripStart() - mPrefetchDelta) {
                n++;
            }
            removeViewsInLayout(0, n);
            mFirstPosition += n;
            fillToEnd();
        } else {
            int n = 0;
            while (n < getChildCount() - 1 && start(getChildAt(getChildCount() - 1 - n)) > stripEnd() + mPrefetchDelta) {
                n++;
            }
            removeViewsInLayout(getChildCount() - n, n);
            fillToStart();
        }
        selectCenterChild();
        invalidate();
    }

    private int limitScroll(int delta) {
        boolean toStart = delta < 0;
        View extreme = getChildAt((toStart ? mItemCount - 1 : 0) - mFirstPosition);
        if (extreme == null) {
            return delta;
        }
        int room = stripCenter() - centerOf(extreme);
        if (toStart) {
            return room >= 0 ? 0 : Math.max(room, delta);
        }
        return room <= 0 ? 0 : Math.min(room, delta);
    }

    private void selectCenterChild() {
        int center = stripCenter();
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (start(child) - mSpacing / 2 <= center && end(child) + mSpacing / 2 >= center) {
                best = i;
                break;
            }
            int distance = Math.min(Math.abs(start(child) - center), Math.abs(end(child) - center));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        if (best >= 0 && mFirstPosition + best != mSelectedPosition) {
            mSelectedPosition = mFirstPosition + best;
            mNextSelectedPosition = mSelectedPosition;
            updateSelectedState();
            checkSelectionChanged();
        }
    }

    /** Scrolls smoothly so the selected view ends up in the middle. */
    public void scrollIntoSlots() {
        View selected = getSelectedView();
        if (selected != null) {
            mFlinger.startUsingDistance(stripCenter() - centerOf(selected));
        }
    }

    /** Scrolls smoothly by distance pixels along the strip. */
    void smoothScrollBy(int distance) {
        mFlinger.startUsingDistance(distance);
    }

    private int pointToPosition(int x, int y) {
        Rect frame = new Rect();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).getHitRect(frame);
            if (frame.contains(x, y)) {
                return mFirstPosition + i;
            }
        }
        return INVALID_POSITION;
    }

    // ----- touch -----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            onUp();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            onCancel();
        }
        return handled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mFlinger.stop(false);
        mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
        mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);
        if (mDownTouchView != null) {
            mDownTouchView.setPressed(true);
        }
        return true;
    }

    /** A tap on an item scrolls it into the middle and fires the item-click listener. */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mDownTouchPosition < 0 || mDownTouchPosition >= mItemCount) {
            return false;
        }
        View child = getChildAt(mDownTouchPosition - mFirstPosition);
        if (child != null) {
            mFlinger.startUsingDistance(stripCenter() - centerOf(child));
        }
        performItemClick(mDownTouchView, mDownTouchPosition, mAdapter.getItemId(mDownTouchPosition));
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        trackMotionScroll(-(int) (mVertical ? distanceY : distanceX));
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mFlinger.startUsingVelocity(-(int) (mVertical ? velocityY : velocityX));
        return true;
    }

    /** There is no long-click listener on this gallery. */
    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /** End of a touch: snaps into place unless a fling goes on. */
    public void onUp() {
        if (mFlinger.isFinished()) {
            scrollIntoSlots();
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setPressed(false);
        }
    }

    public void onCancel() {
        onUp();
    }

    // ----- drawing -----

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        t.setAlpha(child == getSelectedView() ? 1f : mUnselectedAlpha);
        return true;
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        int selectedIndex = mSelectedPosition - mFirstPosition;
        if (selectedIndex < 0 || selectedIndex >= childCount) {
            return i;
        }
        if (i == childCount - 1) {
            return selectedIndex;
        }
        return i >= selectedIndex ? i + 1 : i;
    }

    /** Runs flings and smooth scrolls a frame at a time; at the end the nearest item snaps in. */
    private class Flinger implements Runnable {
        private final Scroller mScroller;
        private int mLast;

        Flinger(Context context) {
            mScroller = new Scroller(context);
        }

        void startUsingVelocity(int velocity) {
            if (velocity == 0) {
                return;
            }
            removeCallbacks(this);
            mLast = velocity < 0 ? Integer.MAX_VALUE : 0;
            mScroller.fling(mLast, 0, velocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            postDelayed(this, FRAME_DELAY);
        }

        void startUsingDistance(int distance) {
            if (distance == 0) {
                return;
            }
            removeCallbacks(this);
            mLast = 0;
            mScroller.startScroll(0, 0, -distance, 0, SNAP_DURATION);
            postDelayed(this, FRAME_DELAY);
        }

        void stop(boolean snap) {
            removeCallbacks(this);
            mScroller.forceFinished(true);
            if (snap) {
                scrollIntoSlots();
            }
        }

        boolean isFinished() {
            return mScroller.isFinished();
        }

        @Override
        public void run() {
            if (mItemCount == 0) {
                stop(false);
                return;
            }
            boolean more = mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            int max = Math.max(1, (mVertical ? getHeight() : getWidth()) - 1);
            trackMotionScroll(Math.max(-max, Math.min(max, mLast - x)));
            if (more && !mScroller.isFinished()) {
                mLast = x;
                postDelayed(this, FRAME_DELAY);
            } else {
                stop(true);
            }
        }
    }
}
