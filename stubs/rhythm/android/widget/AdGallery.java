/*
 * Stand-in for the maker's client library (rhythm.android.widget), written from the app's calls:
 * a Gallery paged one item at a time (next, previous) whose flings can be switched off.
 */
package rhythm.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class AdGallery extends Gallery {
    private boolean enableFling = true;

    public AdGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Moves to the next item, if any. */
    public void next() {
        View next = getChildAt(getSelectedItemPosition() + 1 - mFirstPosition);
        if (next != null && getSelectedView() != null) {
            smoothHorizontalScroll(getSelectedView().getLeft() - next.getLeft());
        }
    }

    /** Moves to the previous item, if any. */
    public void previous() {
        View previous = getChildAt(getSelectedItemPosition() - 1 - mFirstPosition);
        if (previous != null && getSelectedView() != null) {
            smoothHorizontalScroll(getSelectedView().getLeft() - previous.getLeft());
        }
    }

    public void setEnableFling(boolean enableFling) {
        this.enableFling = enableFling;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return enableFling && super.onFling(e1, e2, velocityX, velocityY);
    }

    /** Scrolls the items smoothly by dx pixels (negative: towards the next ones). */
    protected void smoothHorizontalScroll(int dx) {
        smoothScrollBy(dx);
    }
}
