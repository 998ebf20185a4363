/*
 * Lets the user drag this layout up and down inside its parent while it is enabled. onMeasure
 * caches the measured size and the display size. dispatchTouchEvent remembers where the finger
 * went down and, on each move more than 10 pixels vertically from that point, calls layout() with
 * a new top clamped to the parent's height. The first such move of a gesture sends the children
 * one cancel event, and each move that shifts the layout is consumed; other events pass through
 * normal dispatch.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zenverex.ota.sdk.Logger;

public class DragRelativeLayout extends RelativeLayout {
    private Context context;
    /**
     * Finger position within this view at the last down. The view moves, so later getY values are
     * measured against the moved view: a down at y 50 and a finger 20 lower give getY 70 and shift
     * the view 20, after which the finger reads 50 again and another 10+ pixels are needed.
     */
    private float downX;
    private float downY;
    /**
     * True once the children have been sent the cancel for the current gesture; cleared on each
     * down so the cancel goes out once per gesture.
     */
    private boolean dragging;
    private int measuredHeight;
    private int measuredWidth;
    private int screenHeight;
    private int screenWidth;

    public DragRelativeLayout(Context context) {
        super(context);
        this.context = context;
    }

    public DragRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    public DragRelativeLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.measuredWidth = getMeasuredWidth();
        this.measuredHeight = getMeasuredHeight();
        ViewGroup viewGroup = (ViewGroup) getParent();
        this.screenWidth = this.context.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = this.context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean dragged = false;
        ViewGroup viewGroup = (ViewGroup) getParent();
        int parentHeight = 0;
        if (viewGroup != null) {
            viewGroup.getWidth();
            parentHeight = viewGroup.getHeight();
        }
        Logger.e("kid", "isEnabled " + isEnabled());
        if (isEnabled()) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN :
                    this.downX = motionEvent.getX();
                    this.downY = motionEvent.getY();
                    this.dragging = false;
                    break;
                case MotionEvent.ACTION_UP :
                    setPressed(false);
                    break;
                case MotionEvent.ACTION_MOVE :
                    Logger.e("kid", "ACTION_MOVE");
                    float moveOffsetX = motionEvent.getX() - this.downX;
                    float moveOffsetY = motionEvent.getY() - this.downY;
                    // Vertical drag, kept inside the parent's height
                    if (Math.abs(moveOffsetY) > 10.0f) {
                        int oldLeft = getLeft();
                        int oldRight = getRight();
                        int top = (int) ((moveOffsetY + ((float) getTop())));
                        int bottom = this.measuredHeight + top;
                        // Example: parent 800 high, layout 200 high, top 550 and offset 100 give
                        // top 650 and bottom 850, clamped to top 600 and bottom 800; a negative
                        // top is clamped to 0.
                        if (top < 0) {
                            top = 0;
                            bottom = 0 + this.measuredHeight;
                        } else if (bottom > parentHeight) {
                            top = parentHeight - this.measuredHeight;
                            bottom = parentHeight;
                        }
                        layout(oldLeft, top, oldRight, bottom);
                        dragged = true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL :
                    setPressed(false);
                    break;
            }
            // Only a move that changed the layout is swallowed; down, up, cancel and small moves
            // still go to the normal dispatch, and the children get a cancel when a drag starts.
            if (dragged) {
                if (!this.dragging) {
                    this.dragging = true;
                    // A copy is dispatched so the original event keeps its action, and the copy is
                    // recycled once dispatch returns.
                    MotionEvent cancel = MotionEvent.obtain(motionEvent);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                return true;
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }
}
