/*
 * Stand-in for the maker's client library (rhythm.android.util), written from the app's calls:
 * toasts shown in the middle of the screen.
 */
package rhythm.android.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class RhythmToast {
    private RhythmToast() {
    }

    public static Toast makeCenteredText(Context ctx, int resId, int duration) {
        return makeCenteredText(ctx, ctx.getText(resId), duration);
    }

    public static Toast makeCenteredText(Context ctx, CharSequence text, int duration) {
        Toast toast = Toast.makeText(ctx, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }
}
