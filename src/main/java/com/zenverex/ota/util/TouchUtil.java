/*
 * Walks a view tree recursively and attaches a touch listener to each view that is not a
 * CanPitchOnTextView, counting attachments in a static counter. Each listener unchecks every text
 * view in the given list.
 */
package com.zenverex.ota.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenverex.ota.Views.CanPitchOnTextView;

import java.util.List;

public class TouchUtil {
    private static final String TAG = "ViewUtil";

    /**
     * Starts at 1 and grows by one per listener attached, so after n listeners it holds n + 1;
     * because it is static, it accumulates across calls.
     */
    public static int listenerCount = 0x01;

    // touching any other view clears the pitched-on state of the given text views
    public static void attachTouchListeners(View v,
                                            Context ctx,
                                            final List<CanPitchOnTextView> pitchOnTextViews) {

        if (!(v instanceof CanPitchOnTextView)) {
            listenerCount++;
            // Returning false leaves the event unconsumed, so the view still handles the touch as
            // usual. This listener replaces any earlier touch listener on that view.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    clearPitchOnTextViews(pitchOnTextViews);
                    return false;
                }
            });
        }

        // Recursion reaches every descendant; a ViewGroup itself also gets a listener unless it is
        // a CanPitchOnTextView.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View innerView = ((ViewGroup) v).getChildAt(i);
                attachTouchListeners(innerView, ctx, pitchOnTextViews);
            }
        }
    }

    /**
     * A null or empty list does nothing, and null entries are skipped.
     */
    private static void clearPitchOnTextViews(List<CanPitchOnTextView> pitchOnTextViews) {
        if (pitchOnTextViews == null || pitchOnTextViews.size() == 0) {
            return;
        }
        for (CanPitchOnTextView pitchOnTextView : pitchOnTextViews) {
            if (pitchOnTextView != null) {
                pitchOnTextView.setChecked(false);
            }
        }
    }
}
