/*
 * Stand-in for the maker's client library (rhythm.android.widget), written from the app's calls:
 * an ImageView that shows its bitmap fitted in the middle, zooms it (1x to 4x) and pans it while
 * zoomed in.
 */
package rhythm.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView implements GestureDetector.OnGestureListener {
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private Bitmap bitmap;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setTouchImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
    }

    /** Lets go of the bitmap (it may still be held elsewhere, e.g. in a cache). */
    public void recycleBitmaps() {
        bitmap = null;
        setImageDrawable(null);
        zoomMatrix.reset();
    }

    /** Back to no zoom, the bitmap fitted in the view. */
    public void initialize() {
        zoomMatrix.reset();
        fitBitmap();
    }

    @Override
    public boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        fitBitmap();
        return changed;
    }

    public float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Zooms in by factor (1 or more). */
    public void zoomIn(float factor) {
        zoomTo(getScale() * factor);
    }

    /** Zooms out by factor (1 or more), down to no zoom. */
    public void zoomOutWithOutGlobalRate(float factor) {
        zoomTo(getScale() / factor);
    }

    /** Double tap: zooms in when not zoomed, else back to no zoom. */
    public void zoom() {
        zoomTo(getScale() > 1f ? 1f : DOUBLE_TAP_ZOOM);
    }

    private void zoomTo(float scale) {
        scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
        float delta = scale / getScale();
        zoomMatrix.postScale(delta, delta, getWidth() / 2f, getHeight() / 2f);
        applyMatrix();
    }

    private void fitBitmap() {
        baseMatrix.reset();
        if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        }
        applyMatrix();
    }

    /** Keeps the zoomed bitmap covering the view (or centred where it is smaller) and shows it. */
    private void applyMatrix() {
        if (bitmap != null) {
            displayMatrix.set(baseMatrix);
            displayMatrix.postConcat(zoomMatrix);
            RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            displayMatrix.mapRect(rect);
            zoomMatrix.postTranslate(correction(rect.left, rect.right, getWidth()), correction(rect.top, rect.bottom, getHeight()));
        }
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        setImageMatrix(displayMatrix);
        invalidate();
    }

    private static float correction(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    /** Pans the zoomed bitmap; true only when it moved. */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (bitmap == null || getScale() <= 1f) {
            return false;
        }
        float[] before = new float[9];
        zoomMatrix.getValues(before);
        zoomMatrix.postTranslate(-distanceX, -distanceY);
        applyMatrix();
        float[] after = new float[9];
        zoomMatrix.getValues(after);
        return Math.abs(after[Matrix.MTRANS_X] - before[Matrix.MTRANS_X]) >= 1f
                || Math.abs(after[Matrix.MTRANS_Y] - before[Matrix.MTRANS_Y]) >= 1f;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
