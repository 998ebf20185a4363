/*
 * A slider between min and max, drawn on a canvas: a value label at the top left, then a 2 dp bar
 * split by a round thumb, blue or grey before the thumb and light grey after it. Down and move
 * touches map the x position onto the range and redraw, and onDraw maps the value back to the
 * thumb position, so the thumb always sits at a whole value. All geometry depends on trackWidth
 * from onMeasure and on thumbRadius in dp, which DensityUtil converts each time. The label shows
 * the value times scale followed by unit, while getProgress returns the unscaled value.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenverex.ota.R;
import com.zenverex.ota.util.DensityUtil;

public class CustomProgressView1 extends View {

    private final static String TAG = "CustomProgressView1";
    private Paint trackPaint;
    private Paint progressPaint;
    private Paint textPaint;

    private int viewWidth;
    private int viewHeight;

    private int trackWidth;

    private float touchX;

    /**
     * Kept within min..max by setProgress and by the clamped touch mapping; it is not clamped
     * again when min or max change later.
     */
    private int progressValue;

    private int max = 100;
    private int min = 0;

    private String unit = "";
    /**
     * Scales only the drawn label: a value of 7 with scale 10 and unit "%" reads "70%".
     */
    private int scale = 1;
    private int thumbRadius = 5;
    private boolean disabled;

    /**
     * When false, a down event counts only within one thumb radius of the thumb center; as
     * initialized it is true, so a down event anywhere starts a drag.
     */
    private boolean seekAnywhere = true;


    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * Recolors only the progress paint, which draws the bar before the thumb and the thumb itself;
     * while disabled, onTouchEvent ignores input.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (disabled) {
            progressPaint.setColor(Color.rgb(139, 147, 151));
        } else {
            progressPaint.setColor(Color.rgb(16, 129, 235));
        }
        invalidate();
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getProgress() {
        return progressValue;
    }

    public CustomProgressView1(Context context) {
        super(context);
        initPaints();
    }

    public CustomProgressView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CustomProgressView1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        trackPaint = new Paint();
        trackPaint.setColor(Color.rgb(196, 209, 216));
        trackPaint.setAntiAlias(true);

        progressPaint = new Paint();
        // At construction disabled is still false, so the enabled blue is picked here.
        if (disabled) {
            progressPaint.setColor(Color.rgb(139, 147, 151));
        } else {
            progressPaint.setColor(Color.rgb(16, 129, 235));
        }
        progressPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.rgb(108, 116, 120));
        textPaint.setAntiAlias(true);
    }

    private int reservedQ;
    private int reservedN;
    private int reservedO;
    private void resetTrackColor(int color) {//可调整区段颜色
        trackPaint.setColor(getResources().getColor(R.color.colorgrayness1));
        invalidate();
    }



    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disabled) {
            return false;
        }

        Context context = getContext();

        // Runs for each event once the view is enabled, so a scrolling parent cannot take over the
        // drag.
        getParent().requestDisallowInterceptTouchEvent(true);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();

                boolean notClickOnThumb;
                if (seekAnywhere) {
                    notClickOnThumb = false;
                } else {
                    // Same value-to-position mapping as onDraw, used here to test whether the
                    // touch hit the thumb.
                    float thumbCenterX = (progressValue - min) * 1.0f / (max - min)
                            * (trackWidth - DensityUtil.dp2px(context,thumbRadius) * 2) + DensityUtil.dp2px(context,thumbRadius);

                    notClickOnThumb = (touchX < (thumbCenterX - DensityUtil.dp2px(context,thumbRadius))) || (touchX > (thumbCenterX + DensityUtil.dp2px(context,thumbRadius)));
                }

                if (notClickOnThumb) {
                    return false;
                }

                // Clamps x to where the thumb center can go: from one radius to trackWidth minus
                // one radius.
                if (touchX < DensityUtil.dp2px(context,thumbRadius)) {
                    touchX = DensityUtil.dp2px(context,thumbRadius);
                } else if (touchX > trackWidth - DensityUtil.dp2px(context,thumbRadius)) {
                    touchX = trackWidth - DensityUtil.dp2px(context,thumbRadius);
                }

                // Maps the clamped x onto min..max. Example: trackWidth 300 px and a 15 px radius
                // leave a span of 270, so a touch at 150 with min 0 and max 100 gives 135 / 270 *
                // 100 = 50. Needs max greater than min and trackWidth wider than two radii.
                progressValue = (int)((touchX - DensityUtil.dp2px(context,thumbRadius)) / (trackWidth - DensityUtil.dp2px(context,thumbRadius) * 2) * (max - min) + min);

                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                if (touchX < DensityUtil.dp2px(context,thumbRadius)) {
                    touchX = DensityUtil.dp2px(context,thumbRadius);
                } else if (touchX > trackWidth - DensityUtil.dp2px(context,thumbRadius)) {
                    touchX = trackWidth - DensityUtil.dp2px(context,thumbRadius);
                }

                progressValue = (int)((touchX - DensityUtil.dp2px(context,thumbRadius)) / (trackWidth - DensityUtil.dp2px(context,thumbRadius) * 2) * (max - min) + min);

                invalidate();
                return true;
        }
        // Other actions, including up, go to View's default handling; the value set by the last
        // move stays.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the spec sizes in every mode, so the view fills the space it is offered and the
        // whole width becomes the track.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        trackWidth = viewWidth;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Context context = getContext();

        // Thumb center from the value: min sits one radius from the left edge, max one radius from
        // the right edge.
        touchX = (progressValue - min) * 1.0f / (max - min) * (trackWidth - DensityUtil.dp2px(context,thumbRadius) * 2)
                + DensityUtil.dp2px(context,thumbRadius);

        //画进度值
        textPaint.setTextSize(30);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float top = fontMetrics.top;
        float bottom = fontMetrics.bottom;
        String valueText = (progressValue * scale) + unit;
        Rect rect = new Rect();
        textPaint.getTextBounds(valueText, 0, valueText.length(), rect);
        int textWidth = rect.width();
        // Center-aligned text placed at half its width plus 5 starts 5 px from the left; a
        // baseline at minus the font top puts the glyph tops at y 0.
        canvas.drawText("" + valueText, textWidth / 2 + 5, (int) -top, textPaint);

        float x = touchX;
        // The bars run from 4 to 6 dp below the text height (bottom minus top); the filled part
        // stops one radius before the thumb center, at the circle's edge.
        canvas.drawRect(0, DensityUtil.dp2px(context,4) + (bottom - top), x - DensityUtil.dp2px(context,thumbRadius), DensityUtil.dp2px(context,6) + (bottom - top), progressPaint);

        // The circle center is 5 dp below the text height, which is the middle of the 2 dp bar.
        canvas.drawCircle(x, -top+bottom+DensityUtil.dp2px(context,5), DensityUtil.dp2px(context,thumbRadius), progressPaint);

        // The unfilled track starts one radius after the thumb center and runs to the right edge.
        canvas.drawRect(x + DensityUtil.dp2px(context,thumbRadius), DensityUtil.dp2px(context,4) + (bottom - top), trackWidth, DensityUtil.dp2px(context,6) + (bottom - top), trackPaint);//未确认区段
        super.onDraw(canvas);
    }



    public void setMax(int max) {
        this.max = max;
    }

    /**
     * Clamps to min..max before storing; set min and max first, because changing them later does
     * not clamp the stored value again.
     */
    public void setProgress(int progress) {
        if (progress <= min) {
            progress = min;
        } else if (progress > max) {
            progress = max;
        }
        this.progressValue = progress;
        invalidate();
    }
}
