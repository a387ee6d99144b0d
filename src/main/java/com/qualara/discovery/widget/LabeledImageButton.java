/*
 * Image button that paints an optional text label over its image, centered horizontally on the
 * bottom edge. The label comes from a custom label attribute, a constructor argument or setLabel;
 * when it is null or empty, only the image is drawn.
 */
package com.qualara.discovery.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class LabeledImageButton extends ImageButton {

    private Paint paint;
    private String label;

    public LabeledImageButton(Context context, String label) {
        super(context);
        this.label = label;
    }

    public LabeledImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Null when the attribute is absent, which leaves the button without a label.
        this.label = attrs.getAttributeValue("http://schemas.android.com/apk/res/com.qualara.android.e", "label");
    }

    public LabeledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.label = attrs.getAttributeValue("http://schemas.android.com/apk/res/com.qualara.android.e", "label");
    }

    /**
     * Leaves the label null until setLabel is called.
     */
    public LabeledImageButton(Context context) {
        super(context);
    }

    public void setLabel(String strLabel) {
        label = strLabel;
        // Invalidates the view so the new label is painted on the next draw.
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so that the label lands on top of it.
        super.onDraw(canvas);
        if (label != null && label.length() > 0) {

            // The paint is built once, on the first draw that has a label: white, 8 pixels, bold
            // and antialiased, then reused on every later draw.
            if (paint == null) {
                Paint p = new Paint();
                p.setColor(Color.WHITE);
                p.setTextSize(8);

                Typeface font = Typeface.create("Helvetica", Typeface.BOLD);
                p.setTypeface(font);
                p.setAntiAlias(true);
                paint = p;
            }

            int centerX = getWidth() / 2;
            float strWid = paint.measureText(label);

            // Draws centered: width 100 and text width 30 puts the start x at 35; the bottom edge,
            // getHeight() in the view's own coordinates, is the baseline, so descenders may be
            // clipped.
            canvas.drawText(label, centerX - (strWid / 2), getHeight(), paint);
        }
    }
}
