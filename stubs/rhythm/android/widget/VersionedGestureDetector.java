/*
 * Stand-in for the maker's client library (rhythm.android.widget), written from the app's calls:
 * reports pinches (scale factor per step) and one-finger drags (distance per step).
 */
package rhythm.android.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class VersionedGestureDetector {

    public interface OnGestureListener {
        void onScale(float scaleFactor);

        void onDrag(float dx, float dy);
    }

    private final OnGestureListener listener;
    private final ScaleGestureDetector scaleDetector;
    private float lastX;
    private float lastY;

    private VersionedGestureDetector(Context context, OnGestureListener listener) {
        this.listener = listener;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                VersionedGestureDetector.this.listener.onScale(detector.getScaleFactor());
                return true;
            }
        });
    }

    /** One detector serves every API level here. */
    public static VersionedGestureDetector newInstance(Context context, OnGestureListener listener) {
        return new VersionedGestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left over continues the drag from where it is.
                int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(remaining);
                lastY = ev.getY(remaining);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress()) {
                    listener.onDrag(ev.getX() - lastX, ev.getY() - lastY);
                }
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            default:
                break;
        }
        return true;
    }
}
