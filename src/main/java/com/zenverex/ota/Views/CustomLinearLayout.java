/*
 * A linear layout that can take over all touches from its children, logs each stage of touch
 * handling, and hides the soft keyboard when a touch lands where nothing handles it. It hides the
 * keyboard by making itself focusable and moving focus onto itself, which takes focus away from
 * any text field.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.zenverex.ota.sdk.Logger;

public class CustomLinearLayout extends LinearLayout {
    private static final String TAG = "CustomLinearLayout";
    private boolean intercepting;

    private boolean interceptEnabled = true;

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isInterceptEnabled() {
        return interceptEnabled;
    }

    public void setInterceptEnabled(boolean interceptEnabled) {
        this.interceptEnabled = interceptEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean returned;
        // While this flag is set, every event is taken from the children and sent to this layout's
        // own onTouchEvent.
        if (intercepting) {
            returned = true;
        } else {
            returned = super.onInterceptTouchEvent(ev);
            Logger.log(TAG, "onInterceptTouchEvent " + returned);
        }

        return returned;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returned = super.onTouchEvent(ev);
        Logger.log(TAG, "onTouchEvent " + returned);
        return returned;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean returned = super.dispatchTouchEvent(ev);
        Logger.log(TAG, "dispatchTouchEvent " + returned);

        // False means neither a child nor the layout consumed the event, as with a tap on empty
        // space, so the keyboard is hidden here.
        if (!returned) {
            hideKeyboard();
        }

        return returned;
    }

    /**
     * Focus moves to this layout before the keyboard is hidden, so the field that had focus loses
     * it; the layout's own window token is passed to the input method manager.
     */
    public void hideKeyboard(){
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    public void setFocusable(int focusable) {
        super.setFocusable(focusable);
    }

    public void setIntercepting(boolean intercepting) {
        this.intercepting = intercepting;
    }

    public boolean isIntercepting() {
        return intercepting;
    }
}
