/*
 * Stand-in for the maker's client library (rhythm.android.widget), written from the app's calls:
 * a clone of android.widget.AdapterView (a ViewGroup whose children come from an Adapter), with
 * its own item-selected and item-click listener types.
 */
package rhythm.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public abstract class AdapterView<T extends Adapter> extends ViewGroup {
    public static final int INVALID_POSITION = -1;

    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterView<?> parent);
    }

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /** Number of items in the adapter, as of the last layout or adapter change. */
    protected int mItemCount;
    /** Set while a subclass lays out on its own, outside a layout pass. */
    protected boolean mBlockLayoutRequests;
    /** Set during onLayout. */
    protected boolean mInLayout;
    /** Position of the first child view. */
    protected int mFirstPosition;
    protected int mSelectedPosition = INVALID_POSITION;
    /** The selection last reported to the listener. */
    int mOldSelectedPosition = INVALID_POSITION;

    private OnItemSelectedListener mOnItemSelectedListener;
    private OnItemClickListener mOnItemClickListener;
    private final Runnable mSelectionNotifier = new Runnable() {
        @Override
        public void run() {
            fireOnSelected();
        }
    };

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract View getSelectedView();

    public abstract void setSelection(int position);

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** Calls the item-click listener, if any; true when there was one. */
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) {
            return false;
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    public int getCount() {
        return mItemCount;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public Object getSelectedItem() {
        T adapter = getAdapter();
        int selection = getSelectedItemPosition();
        if (adapter != null && adapter.getCount() > 0 && selection >= 0) {
            return adapter.getItem(selection);
        }
        return null;
    }

    /** The adapter's item; the adapter decides what a position out of range gives. */
    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        return (adapter == null || position < 0) ? null : adapter.getItem(position);
    }

    @Override
    public void requestLayout() {
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    /** Tells the listener when the selection differs from the one last reported. */
    protected void checkSelectionChanged() {
        if (mSelectedPosition != mOldSelectedPosition) {
            mOldSelectedPosition = mSelectedPosition;
            if (mOnItemSelectedListener != null) {
                if (mInLayout || mBlockLayoutRequests) {
                    // Not from inside a layout: the listener may change the views.
                    removeCallbacks(mSelectionNotifier);
                    post(mSelectionNotifier);
                } else {
                    fireOnSelected();
                }
            }
        }
    }

    private void fireOnSelected() {
        if (mOnItemSelectedListener == null) {
            return;
        }
        int selection = getSelectedItemPosition();
        if (selection >= 0) {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), selection, getAdapter().getItemId(selection));
        } else {
            mOnItemSelectedListener.onNothingSelected(this);
        }
    }
}
