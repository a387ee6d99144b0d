/*
 * Grid container that places its first six children in two rows of three equal-width cells and
 * forwards any child's click to a single listener. onMeasure measures the children, registers this
 * view as each child's click listener and sizes itself. onLayout places the cells only while the
 * view is attached, and attaching requests a fresh layout.
 */
package com.qualara.discovery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CustomMenuContainer extends ViewGroup implements View.OnClickListener {
    private boolean attached;
    private OnMenuItemSelectedListener listener;

    public static interface OnMenuItemSelectedListener {
        void onMenuItemSelected(View item);
    }

    public CustomMenuContainer(Context context) {
        this(context, null);
    }

    public CustomMenuContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomMenuContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {        
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        if (getChildCount() > 0) {
            // Takes all the width the spec allows; the height is twice the first child's height,
            // capped by the spec, so a 60 px child under an at-most 200 spec gives 120.
            int width = resolveSize(Integer.MAX_VALUE, widthMeasureSpec);
            int height = resolveSize(getChildAt(0).getMeasuredHeight() * 2, heightMeasureSpec);
            setMeasuredDimension(width, height);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Registration is repeated on every measure pass, so children added later also report
        // their clicks.
        for (int i = 0, len = getChildCount(); i < len; ++i) {
            getChildAt(i).setOnClickListener(this);
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Expects at least six children, because getChildAt returns null past the last one;
        // children after the sixth are not placed.
        if (attached) {
            int left = 0;
            int top = 0;
            // Each cell is a third of this view's own width, r - l.
            int cellWidth = (r - l) / 3;
            int tallestChild = 0;
            for (int i = 0; i < 3; ++i) {
                View child = getChildAt(i);
                // The first row sits at the top, and each child there ends at its own measured
                // height.
                child.layout(left, top, left + cellWidth, child.getMeasuredHeight());
                left += cellWidth;
                tallestChild = Math.max(tallestChild, child.getMeasuredHeight());
            }
            
            left = 0;
            // The second row starts below the tallest child in the first row: heights of 40, 50
            // and 45 put it at 50.
            top += tallestChild;
            for (int i = 3; i < 6; ++i) {
                View child = getChildAt(i);
                child.layout(left, top, left + cellWidth, top + child.getMeasuredHeight());
                left += cellWidth;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null)
            listener.onMenuItemSelected(v);
    }
}
