/*
 * A horizontal slider drawn by hand: a thin track, a rectangular thumb, and a box with a small
 * arrow above the thumb that shows the current value. Touches turn the x position into a progress
 * value between 1 and max, and onDraw turns that value back into the thumb position, so the thumb
 * snaps to whole values. onMeasure supplies the sizes that both mappings use. The touch range runs
 * from 25 plus padding on the left to 40 plus padding short of the right edge.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Custom extends View {
    private Paint thumbPaint;

    /**
     * The smallest stored value is 1: touch handling and setProgress both turn 0 into 1.
     */
    private int progress = 1;
    private float thumbX = 25;
    private int viewWidth;
    private int viewHeight;

    private int padding = 5;
    private int trackLength;

    private Paint trackPaint;
    private Paint textPaint;

    private boolean measured = false;

    private int max = 100;

    public void setMax(int max) {
        this.max = max;
    }

    public Custom(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        trackPaint = new Paint();
        trackPaint.setColor(Color.rgb(196, 209, 216));
        trackPaint.setAntiAlias(true);

        thumbPaint = new Paint();
        thumbPaint.setColor(Color.rgb(16, 129, 235));
        thumbPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops the parent, such as a scrolling container, from taking over the gesture while the
        // thumb is dragged; every action, including up, updates the value.
        getParent().requestDisallowInterceptTouchEvent(true);

        thumbX = event.getX();

        if (thumbX < 25 + padding){
            progress = 0;
        }

        if (thumbX > viewWidth - 40 - padding) {
            progress = max;
        }

        if (thumbX < 25 + padding) {
            thumbX = 25 + padding;
        }

        if (thumbX > viewWidth - 40 - padding) {
            thumbX = viewWidth - 40 - padding;
        }

        // Maps the clamped x over the track onto 0..max. Example: with viewWidth 500 and padding
        // 5, trackLength is 425 and x spans 30 to 455, so a touch at 242.5 gives 212.5 / 425 * 100
        // = 50.
        progress = (int)((thumbX - 25 - padding) / trackLength * max);

        if (progress == 0) progress = 1;

        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measured = true;

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Width left after the 25-pixel left margin, the 40-pixel right margin and padding on both
        // sides; it is the divisor in the touch mapping.
        trackLength = viewWidth - 40 - 25 - padding * 2;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int p = progress;

        // the minimum progress of 1 is drawn at the start of the track
        if (p == 1) p = 0;

        // Inverse of the touch mapping, recomputed on each draw so the thumb sits exactly at the
        // stored value.
        thumbX = (p * 1.0f / max) * trackLength + 25 + padding;
        canvas.drawRect(25 + padding, viewHeight / 4 * 3, viewWidth - 25 - padding,  viewHeight / 4 * 3 + 3, trackPaint);
        //画滑块
        canvas.drawRect(thumbX - 3, viewHeight / 2, thumbX + 15 + 3, viewHeight, thumbPaint);

        //画文本框背景
        Rect rect = new Rect((int)(thumbX - 25 - padding), 0, (int)(thumbX + 40 + padding), viewHeight / 2-10);

        canvas.drawRect(rect, thumbPaint);

        //画三角箭头
        Path path = new Path();
        path.moveTo(thumbX + 7, viewHeight / 2 - 3);
        path.lineTo(thumbX + 12, viewHeight / 2 - 10);
        path.lineTo(thumbX + 2, viewHeight / 2 - 10);
        path.close();
        canvas.drawPath(path, thumbPaint);

        //写文本
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;
        // Shifts the baseline so the middle of the text, halfway between the font's top and
        // bottom, lines up with the box center.
        int baseline = (int) (rect.centerY() - top / 2  - fontMetrics.bottom / 2);
        // Shows the stored value, so 1 reads as 1 even though the thumb is drawn at the start of
        // the track.
        canvas.drawText("" + progress, rect.centerX(), baseline, textPaint);

    }


    public int getProgress() {
        if (progress <= 0) {
            progress = 1;
        } else if (progress > max) {
            progress = max;
        }
        return progress;
    }

    /**
     * Clamps input to 1..max before redrawing; getProgress applies the same clamp, which matters
     * after setMax lowers max.
     */
    public void setProgress(int progress) {
        if (progress <= 0) {
            progress = 1;
        } else if (progress > max) {
            progress = max;
        }
        this.progress = progress;
        invalidate();
    }
}
