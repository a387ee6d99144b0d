/*
 * Stand-in for the maker's client library (rhythm.android.widget), written from the app's calls:
 * the vertical twin of Gallery.
 */
package rhythm.android.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalGallery extends AbsGallery {

    public VerticalGallery(Context context) {
        this(context, null);
    }

    public VerticalGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, true);
    }
}
