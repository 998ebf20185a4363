/*
 * A text view that works as a two-state toggle. setChecked switches between two background
 * resources and two hints with matching hint colors, then tells the registered listener about each
 * real change. A separate disabled flag greys the text and drops all touch input, whatever the
 * checked state. Background and hint values are read only when the state changes or
 * updateBackground is called, so set them before toggling.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zenverex.ota.R;

public class CanPitchOnTextView extends AppCompatTextView {
    /**
     * Called only from setChecked, after the new background and hint are applied; null means no
     * callback.
     */
    private OnStateChangeListener listener;

    public void setNormalBackground(int normalBackground) {
        this.normalBackground = normalBackground;
    }

    public void setSelectedBackground(int selectedBackground) {
        this.selectedBackground = selectedBackground;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public interface OnStateChangeListener{
        void onStateChanged(CanPitchOnTextView canPitchOnTextView, boolean checked);
    }

    private boolean checked;

    public CanPitchOnTextView(Context context) {
        super(context);
    }

    public CanPitchOnTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CanPitchOnTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean disabled;

    private String selectedHint;
    private String unselectedHint;

    private int normalBackground;
    private int selectedBackground;


    /**
     * Can be called on its own to apply the background for the current state, because setChecked
     * does nothing when the state is unchanged; a background id still at its default of 0 clears
     * the background.
     */
    public void updateBackground(){
        if (checked) {
            setBackgroundResource(selectedBackground);
        } else {
            setBackgroundResource(normalBackground);
        }
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (disabled) {
            setTextColor(Color.rgb(139, 147, 151));
        } else {
            setTextColor(Color.rgb(47, 54, 65));
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without calling super means a disabled view consumes no touches, so the
        // superclass click handling never runs.
        return disabled ? false : super.onTouchEvent(event);
    }

    public void setSelectedHint(String selectedHint) {
        this.selectedHint = selectedHint;
    }

    public void setUnselectedHint(String unselectedHint) {
        this.unselectedHint = unselectedHint;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // Repeating the current state returns here, so the listener fires only on an actual
        // change.
        if (this.checked == checked) return;
        this.checked = checked;

        updateBackground();

        updateHint();

        if (listener != null) {
            listener.onStateChanged(this, this.checked);
        }
    }

    private void updateHint(){
        if (this.checked) {
            setHint(selectedHint);
            setHintTextColor(getResources().getColor(R.color.colorblue));
        } else {
            setHint(unselectedHint);
            setHintTextColor(getResources().getColor(R.color.colorgrayness1));
        }
    }
}
