/*
 * Stand-in for the maker's client library (rhythm.android.widget), written from the app's calls:
 * a horizontal gallery like android.widget.Gallery (selected item in the middle, drag, fling,
 * snap, tap to click) whose scrolling and touch callbacks can also be driven from outside.
 */
package rhythm.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class Gallery extends AbsGallery {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public Gallery(Context context) {
        this(context, null);
    }

    public Gallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, false);
    }
}
