/*
 * Clickable, focusable horizontal layout that builds its own icon and bold label from custom XML
 * attributes, so the whole layout acts as one button. The icon is shown only when a source
 * resource is given, and setText changes the label afterwards.
 */
package com.qualara.discovery.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualara.discovery.R;

public class ImgLabelButton extends LinearLayout {

    private TextView label;

    public ImgLabelButton(Context context) {
        this(context, null);
    }

    public ImgLabelButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);
        setFocusable(true);

        ImageView icon = new ImageView(context);
        addView(icon);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImgLabelButton);

        // A missing source yields -1, so the icon collapses with GONE and takes no space.
        int srcId = a.getResourceId(R.styleable.ImgLabelButton_imgSrc, -1);
        if (srcId > 0) {
            icon.setImageResource(srcId);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        label = new TextView(context);

        addView(label);
        // Null when no text attribute is given, which leaves the label empty.
        label.setText(a.getText(R.styleable.ImgLabelButton_text));
        // The label keeps its default color when no text color is set.
        ColorStateList color = a.getColorStateList(R.styleable.ImgLabelButton_fontColor);
        if (color != null)
            label.setTextColor(color);
        // The size is read in pixels; 13 scaled points are the fallback when no size is set.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.ImgLabelButton_fontSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics())));
        // Recycled only after every attribute has been read, because the array cannot be used
        // afterwards.
        a.recycle();
        label.setTypeface(Typeface.DEFAULT_BOLD);

        requestLayout();
    }

    /**
     * Both overloads change only the label; the icon stays as it was set from XML.
     */
    public void setText(String text) {
        label.setText(text);
    }

    public void setText(int resid) {
        label.setText(resid);
    }
}
