/*
 * A list view that can block touches to its rows and can grow to its full content height inside a
 * scroll view. When a focus target is set with hiding on, it moves focus to that view and hides
 * the soft keyboard on each touch before normal dispatch.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ScrollView;

public class CustomListView extends ListView {

    public CustomListView(Context context) {
        super(context);

    }

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CustomListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean clickable = true;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With clickable false, every event is intercepted, so rows never receive touches.
        return !clickable || super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setClickable(boolean clickable) {
        // Stores the flag without calling super, so it only drives the interception above.
        this.clickable = clickable;
    }

    @Override
    public boolean isClickable() {
        return clickable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Assumes the list has a parent and checks the grandparent, so the list must sit in one
        // container placed directly inside the ScrollView. 0x1fffffff is the largest size a
        // measure spec can hold, and measuring AT_MOST with it lets the list size itself to all
        // its rows.
        if (getParent().getParent() instanceof ScrollView) {
            super.onMeasure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(0x1fffffff,MeasureSpec.AT_MOST));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    private View focusTarget;
    private boolean clearFocusOnTouch;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (focusTarget != null){
            if (clearFocusOnTouch) {
                clearFocusAndHideKeyboard();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setFocusTargetWithHide(View target, boolean withHide) {
        this.focusTarget = target;
        this.clearFocusOnTouch = withHide;
    }

    public void setFocusTarget(View target) {
        setFocusTargetWithHide(target, true);
    }

    /**
     * Needs a non-null focus target: that view takes focus, and its window token is used to hide
     * the keyboard.
     */
    public void clearFocusAndHideKeyboard(){

        focusTarget.setFocusable(true);
        focusTarget.setFocusableInTouchMode(true);
        focusTarget.requestFocus();
        ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusTarget.getWindowToken(), 0);
    }
}
