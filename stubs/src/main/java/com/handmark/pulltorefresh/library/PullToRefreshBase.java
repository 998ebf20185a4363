/*
 * Stand-in for the pull-to-refresh library's base view (com.handmark.pulltorefresh.library), which
 * no Maven registry serves. Written from the app's calls only: a vertical layout holding a hint
 * row and the refreshable view; dragging down at the top calls onPullDownToRefresh, dragging up at
 * the bottom calls onPullUpToRefresh, and onRefreshComplete ends the refresh. The mode comes from the
 * layout's app:ptrMode (the app's PullToRefresh styleable), else pulls refresh from the top only.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverex.ota.R;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls refresh. */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    /** Told when the list is pulled down (reload) or up (next page). */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final TextView hintView;
    private Mode mode;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;
    private final int pullDistance;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        mode = Mode.values()[a.getInt(R.styleable.PullToRefresh_ptrMode, Mode.PULL_FROM_START.ordinal())];
        a.recycle();
        pullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
        hintView = new TextView(context);
        hintView.setText("Refreshing");
        hintView.setVisibility(GONE);
        addView(hintView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the view shows its first row at the top (a pull down may start). */
    protected abstract boolean isReadyForPullStart();

    /** Whether the view shows its last row at the bottom (a pull up may start). */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    public final void onRefreshComplete() {
        refreshing = false;
        hintView.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return handlePull(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handlePull(event);
        return true;
    }

    /** Follows a vertical drag; returns true once it has become a pull. */
    private boolean handlePull(MotionEvent event) {
        if (mode == Mode.DISABLED || refreshing || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                return pullDirection(event.getY() - downY) != 0;
            case MotionEvent.ACTION_UP:
                int direction = pullDirection(event.getY() - downY);
                if (direction != 0) {
                    startRefresh(direction > 0);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /** 1 for a pull down far enough at the top, -1 for a pull up at the bottom, else 0. */
    private int pullDirection(float dy) {
        if (dy > pullDistance && mode != Mode.PULL_FROM_END && isReadyForPullStart()) {
            return 1;
        }
        if (-dy > pullDistance && (mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && isReadyForPullEnd()) {
            return -1;
        }
        return 0;
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        hintView.setVisibility(VISIBLE);
        if (listener != null) {
            if (fromStart) {
                listener.onPullDownToRefresh(this);
            } else {
                listener.onPullUpToRefresh(this);
            }
        }
    }
}
