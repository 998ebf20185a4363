/*
 * A relative layout that can take all touches from its children. Once marked focusable, it hides
 * the soft keyboard and notifies a listener on each touch event it dispatches.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

public class CustomRelativeLayout extends RelativeLayout {
    interface OnKeyboardHiddenListener{
        void onKeyboardHidden();
    }

    private boolean reservedFlag;

    private OnKeyboardHiddenListener listener;

    public void setListener(OnKeyboardHiddenListener listener) {
        this.listener = listener;
    }

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean interceptAll;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;

        // While this flag is set, children get no touches, and events go to this layout's own
        // onTouchEvent.
        if (interceptAll) {
            result = true;
        } else {
            result = super.onInterceptTouchEvent(ev);
        }

        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before dispatch for every event of a gesture (down, move and up), so the listener
        // can be called several times for one touch.
        if (focusable) {
            hideKeyboard();
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean focusable;
    /**
     * Only this overload updates the flag that dispatchTouchEvent reads.
     */
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        this.focusable = focusable;
    }

    /**
     * In touch mode, requestFocus succeeds only on views focusable in touch mode, so that flag is
     * set first; focus then leaves any text field before the keyboard is hidden using this
     * layout's window token.
     */
    public void hideKeyboard(){
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void setInterceptAll(boolean interceptAll) {
        this.interceptAll = interceptAll;
    }

    public boolean isInterceptAll() {
        return interceptAll;
    }
}
