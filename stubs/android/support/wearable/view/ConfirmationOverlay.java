package android.support.wearable.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the wearable support library's confirmation overlay: a plain full-screen mark,
 * green for success and red for failure, that goes away after a moment.
 */
public class ConfirmationOverlay {
    public static final int SUCCESS_ANIMATION = 0;
    public static final int FAILURE_ANIMATION = 1;
    private static final long DURATION_MS = 1000;

    private int mType = SUCCESS_ANIMATION;

    public ConfirmationOverlay setType(int type) {
        mType = type;
        return this;
    }

    public void showOn(Activity activity) {
        final ViewGroup root = activity.findViewById(android.R.id.content);
        final TextView overlay = new TextView(activity);
        // Any type other than FAILURE_ANIMATION shows the success mark here, including the
        // library's open-on-phone type, which the library animates differently.
        boolean failed = mType == FAILURE_ANIMATION;
        overlay.setText(failed ? "\u2715" : "\u2713");
        overlay.setTextSize(48);
        overlay.setTextColor(Color.WHITE);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(failed ? 0xF0C62828 : 0xF02E7D32);
        overlay.setClickable(true);
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.postDelayed(() -> root.removeView(overlay), DURATION_MS);
    }
}
