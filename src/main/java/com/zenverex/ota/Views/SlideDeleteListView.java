/*
 * Lets rows of this list slide left to uncover a delete area. Each row is treated as a ViewGroup
 * whose first child is the content, laid out with LinearLayout parameters, and whose second child
 * is the delete area. Two paths move the content's left margin: onTouchEvent with its
 * handleActionDown, Move and Up helpers, and onTouch, which runs when this object is set as a
 * touch listener and feeds a GestureDetector whose onDown, onScroll, onFling and onSingleTapUp
 * callbacks drive the same row. Both share the picked row, its parameters, the delete width, the
 * down point and the open flag, so a down on a row must come first.
 */
package com.zenverex.ota.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

public class SlideDeleteListView extends ListView implements GestureDetector.OnGestureListener, View.OnTouchListener
{
    /** 是否已经有了item的删除按钮显示*/
    private Boolean isOpen = false;
    /** 按下的坐标 */
    private Integer downX;
    private Integer downY;
    /** 删除按钮的宽度 */
    private Integer deleteWidth;

    /** item的对象 */
    private ViewGroup itemView;

    /**
     * Name of the last action seen by onTouch, used only for its log line.
     */
    private String actionName;
    /** 移动的对象 */
    private LinearLayout.LayoutParams contentParams;

    /**
     * The content child is widened to this so that, with a negative left margin, the delete area
     * enters from the right edge.
     */
    private Integer screenWidth;

    private GestureDetector gestureDetector;

    public SlideDeleteListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics DisplayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(DisplayMetrics);
        screenWidth = DisplayMetrics.widthPixels;
        gestureDetector = new GestureDetector(context, this);
    }

    public SlideDeleteListView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        gestureDetector = new GestureDetector(context, this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A down while a row is open only closes that row and is consumed, so it neither
                // scrolls nor clicks the list.
                if (handleActionDown(ev))
                {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                handleActionUp(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves skip the super call below; handleActionMove decides itself whether the
                // list scrolls.
                return handleActionMove(ev);
        }
        return super.onTouchEvent(ev);
    }

    private boolean handleActionDown(MotionEvent ev)
    {
        if (isOpen)
        {
            closeItem();
            return true;
        }
        downX = (int) ev.getX();
        downY = (int) ev.getY();
        // Example: with first visible position 10, a touch on position 12 picks child 2.
        Integer position = pointToPosition(downX, downY);
        if (INVALID_POSITION == position) {
            return false;
        }
        itemView = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
        deleteWidth = itemView.getChildAt(1).getLayoutParams().width;
        contentParams = (LinearLayout.LayoutParams) itemView.getChildAt(0).getLayoutParams();
        contentParams.width = screenWidth;
        itemView.getChildAt(0).setLayoutParams(contentParams);

        // Returning false lets the list's own handling of the down still run, so taps and vertical
        // scrolls keep working.
        return false;
    }

    private boolean handleActionMove(MotionEvent ev)
    {
        if (contentParams == null)
        {
            return super.onTouchEvent(ev);
        }
        int moveX = (int) ev.getX();
        int moveY = (int) ev.getY();
        // A mostly horizontal move stops ancestors from intercepting the gesture and is consumed;
        // moving right leaves the row as it is.
        if (Math.abs(moveX - downX) > Math.abs(moveY - downY))
        {
            // 如果是横向移动
            requestDisallowInterceptTouchEvent(true);
            if (moveX < downX)
            {
                // Example: delete width 200 and a finger 250 pixels left of the down point give
                // scroll 200 and left margin -200.
                int scroll = downX - moveX;
                if (scroll >= deleteWidth)
                {
                    scroll = deleteWidth;
                }
                contentParams.leftMargin = -scroll;
                itemView.getChildAt(0).setLayoutParams(contentParams);
            }
            return true;
        }
        else
        {
            return super.onTouchEvent(ev);
        }
    }

    private void handleActionUp(MotionEvent ev)
    {
        if (contentParams == null)
        {
            return;
        }
        // Snap rule with integer halving: delete width 200, margin -120 opens to -200 and margin
        // -80 closes; width 201 uses 100 as the half.
        if (-contentParams.leftMargin >= deleteWidth / 2)
        {
            // 如果移动的位置大于1/2了，就显示删除
            contentParams.leftMargin = -deleteWidth;
            isOpen = true;
        }
        else
        {
            closeItem();
        }
        // 当手指松开的时候，要判断leftmagin的位置，看是应该关闭还是显示
        itemView.getChildAt(0).setLayoutParams(contentParams);
    }

    /**
     * Needs a row picked by an earlier down, since it writes to that row's parameters.
     */
    public void closeItem()
    {
        // 是用来关闭删除按钮
        contentParams.leftMargin = 0;
        itemView.getChildAt(0).setLayoutParams(contentParams);
        isOpen = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (getParent().getParent() instanceof ScrollView)
        {
            // Under a ScrollView grandparent the height is measured AT_MOST a very large value, so
            // the list takes the full height of all its rows instead of scrolling itself; the
            // shift keeps the size within the bits a MeasureSpec holds.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public boolean isItemOpen()
    {
        return isOpen;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Same row pick as handleActionDown, but an open row stays open; returning false still
        // lets the detector report later scroll and fling callbacks.
        downX = (int) e.getX();
        downY = (int) e.getY();
        Integer position = pointToPosition(downX, downY);
        if (INVALID_POSITION == position) {
            return false;
        }
        itemView = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
        deleteWidth = itemView.getChildAt(1).getLayoutParams().width;
        contentParams = (LinearLayout.LayoutParams) itemView.getChildAt(0).getLayoutParams();
        contentParams.width = screenWidth;
        itemView.getChildAt(0).setLayoutParams(contentParams);
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (isOpen){
            closeItem();
            return true;
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        int moveX = (int) moveEvent.getX();
        int moveY = (int) moveEvent.getY();
        // Distances are taken from the down point stored by onDown, not from the event pair passed
        // in.
        if (Math.abs(moveX - this.downX) > Math.abs(moveY - this.downY))
        {
            // 如果是横向移动
            requestDisallowInterceptTouchEvent(true);
            if (moveX < this.downX)
            {
                // Leftward drag is capped at half the delete width: width 200 and 150 pixels left
                // give margin -100.
                int scroll = this.downX - moveX;
                if (scroll >= deleteWidth / 2)
                {
                    scroll = deleteWidth / 2;
                }
                contentParams.leftMargin = -scroll;
                itemView.getChildAt(0).setLayoutParams(contentParams);
            }
            else {
                // A rightward drag gives back margin: margin -100 and 30 pixels right give -70;
                // 120 pixels right exceed 100 and give 0.
                int right= moveX - this.downX;
                if (contentParams.leftMargin < 0){
                    if (right > - contentParams.leftMargin){
                        right = 0;
                    } else {
                        right = right + contentParams.leftMargin;
                    }
                    contentParams.leftMargin = right;
                    itemView.getChildAt(0).setLayoutParams(contentParams);
                }
            }
        }
        else
        {
            if (isOpen)
                closeItem();
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
        /** 比较X方向、Y方向的速度 */
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            // X方向滑动
            if(velocityX < 0) {
                // 向左甩，展开
                if(!isOpen) {
                    contentParams.leftMargin = -deleteWidth;
                    itemView.getChildAt(0).setLayoutParams(contentParams);
                    return true;
                }
            } else {
                // 向右甩，关闭
                if(isOpen) {
                    closeItem();
                    return true;
                }
            }
        } else {
            if (isOpen){
                closeItem();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Uses the masked action so pointer events carrying an index still match by type.
        switch (MotionEventCompat.getActionMasked(motionEvent)){
            case MotionEvent.ACTION_UP:
                actionName = "ACTION_UP";
                int moveX = (int) motionEvent.getX();
                int moveY = (int) motionEvent.getY();
                // On up, a mostly horizontal gesture is settled here and returns early without
                // reaching the gesture detector.
                if (Math.abs(moveX - this.downX) > Math.abs(moveY - this.downY))
                {
                    // 如果是横向移动
                    requestDisallowInterceptTouchEvent(true);
                    if (moveX < this.downX)
                    {
                        // Snap on release: width 200 and 120 pixels left set margin -200 and
                        // return true, consuming the up; 60 pixels left set margin 0 and return
                        // false.
                        int scroll = this.downX - moveX;
                        if (scroll >= deleteWidth / 2)
                        {
                            scroll = deleteWidth;
                        }
                        else{
                            scroll = 0;
                        }
                        contentParams.leftMargin = -scroll;
                        itemView.getChildAt(0).setLayoutParams(contentParams);
                        if (scroll >= deleteWidth / 2) return true;
                        return false;
                    }
                    else
                    {
                        if (isOpen){
                            closeItem();
                        }
                        return false;
                    }
                }
                else
                {
                    if (isOpen){
                        closeItem();
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                actionName = "ACTION_DOWN";
                break;
            case MotionEvent.ACTION_MOVE:
                actionName = "ACTION_MOVE";
                break;
            case MotionEvent.ACTION_OUTSIDE:
                actionName = "ACTION_OUTSIDE";
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                actionName = "ACTION_POINTER_DOWN";
                break;
            case MotionEvent.ACTION_POINTER_UP:
                actionName = "ACTION_POINTER_UP";
                break;
            case MotionEvent.ACTION_BUTTON_PRESS:
                actionName = "ACTION_BUTTON_PRESS";
                break;
            case MotionEvent.ACTION_CANCEL:
                actionName = "ACTION_CANCEL";
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                actionName = "ACTION_HOVER_ENTER";
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                actionName = "ACTION_HOVER_EXIT";
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                actionName = "ACTION_HOVER_MOVE";
                break;
            case MotionEvent.ACTION_MASK:
                actionName = "ACTION_MASK";
                break;
            // 8 is the value of both ACTION_SCROLL and ACTION_POINTER_INDEX_SHIFT, hence the
            // shared label.
            case 8:
                actionName = "ACTION_SCROLL OR ACTION_POINTER_INDEX_SHIFT";
                break;
            case MotionEvent.ACTION_POINTER_INDEX_MASK:
                actionName = "ACTION_POINTER_INDEX_MASK";
                break;
            default:
                actionName = "don't know";
                break;
        }
        Log.i("motionEvent", "the listview onTouch         motionEvent:"+actionName);
        Toast.makeText(getContext(), "the listview is onTouch", Toast.LENGTH_LONG).show();
        // The detector's result becomes this listener's result; when it is false the view's own
        // onTouchEvent also gets the event, so both paths can act on one gesture.
        return gestureDetector.onTouchEvent(motionEvent);
    }
}
