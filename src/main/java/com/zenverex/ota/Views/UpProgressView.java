/*
 * Paints a rounded progress bar behind this text view's text. setProgress stores a percentage and
 * requests a redraw; onDraw, in draw mode 1, turns it into a fill width and, by which ninth of the
 * width it reaches, draws a segment of the left cap, the full left cap plus a rectangle, or a
 * segment of the right cap in the darker paint with a new background. The fill is drawn before
 * super.onDraw so the text lands on top.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zenverex.ota.R;
import com.zenverex.ota.sdk.Logger;

public class UpProgressView extends AppCompatTextView {

    /**
     * Only 1 enables the custom fill; any other value leaves just the text, from the next redraw
     * on, since setDrawMode does not invalidate.
     */
    private int drawMode = 1;

    private Paint fillPaint;
    private Paint darkPaint;

    private Context context;

    /**
     * Percent of the bar to fill; writing it directly skips the redraw that setProgress requests.
     */
    public float progress= 0;

    public UpProgressView(Context context) {
        super(context);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.colorblue));

        darkPaint = new Paint();
        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setColor(getResources().getColor(R.color.colordarkblue));
    }



    public UpProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.colorblue));

        darkPaint = new Paint();
        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setColor(getResources().getColor(R.color.colordarkblue));
    }

    public UpProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.colorblue));

        darkPaint = new Paint();
        darkPaint.setStyle(Paint.Style.FILL);
        darkPaint.setColor(getResources().getColor(R.color.colordarkblue));
    }

    public void setProgress(float value){
        progress = value;
        invalidate();
    }

    public void setDrawMode(int value){
        drawMode = value;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (drawMode == 1) {

            int vHeight = getHeight();
            int vWidth = getWidth();

            float Percentage = progress*1.0f*vWidth/100;

            float cornerRadius = vHeight*1.0f/2;

            // Each cap is 2/9 of the width; it is a circle of radius cornerRadius when the height
            // equals 2/9 of the width.
            RectF left = new RectF(0,0,2*vWidth/9,vHeight);
            RectF right = new RectF(7.0f*vWidth/9,0,vWidth,vHeight);

            if (Percentage < vWidth *1.0f/9){
                fillPaint.setColor(getResources().getColor(R.color.colorblue));
                // 画左端圆弧进度
                double j = Math.pow(cornerRadius,2) - Math.pow(Percentage,2);

                float c2 = (float)Math.sqrt(j);

                double z1 = Math.pow(cornerRadius,2);
                double z2 = Math.pow((cornerRadius-Percentage),2);
                double z3 = z1 - z2;

                float z = (float)Math.sqrt(z3);

                // Example with width 900 and height 200: radius 100 and fill 50 give acos(0.5) =
                // 60 degrees, so the arc runs from 120 to 240 degrees and its chord sits at x 50,
                // the fill width.
                float startAngle = (float)(180-Math.acos(((vWidth *1.0f/9-Percentage))/cornerRadius)*180/Math.PI);

                float sweepAngle = (float)(Math.acos(((vWidth *1.0f/9-Percentage))/cornerRadius) *180/Math.PI*2);

                canvas.drawArc(left,startAngle,sweepAngle,false,fillPaint);
            }else {
                if (Percentage >= vWidth *1.0f/9 && Percentage < 8.0f*vWidth/9) {
                    fillPaint.setColor(getResources().getColor(R.color.colorblue));
                    // The whole left half-circle, 90 to 270 degrees, then the straight part from
                    // the left cap's centre to the fill width.
                    canvas.drawArc(left, 90, 180, false, fillPaint);
                    canvas.drawRect(vWidth*1.0f/9,0,Percentage,vHeight,fillPaint);
                    // 画中间矩形进度
                }
                else
                {
                    if (Percentage >= 8.0f*vWidth/9 && Percentage < vWidth){
                        setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        Logger.e( "UpProgressView","upProgress = " + progress);
                        // Same width 900 and height 200: fill 850 gives 60 degrees, so the arc
                        // spans -60 to 60 and covers the right cap beyond x 850; the left cap and
                        // middle are not drawn here.
                        float startAngle1 = (float)(-Math.acos((Percentage - 8.0f * vWidth / 9) / cornerRadius)*180/Math.PI);
                        float sweepAngle1 = (float)(Math.acos((Percentage - 8.0f * vWidth / 9) / cornerRadius)*180/Math.PI*2);
                        canvas.drawArc(right, startAngle1, sweepAngle1, false, darkPaint);
                        // 画结尾圆弧
                    }
                    else{
                        // At or beyond the full width nothing is drawn; only exactly 100 switches
                        // the background.
                        if (progress == 100){
                            setBackgroundResource(R.drawable.btn_search_gamesir_shape);
                        }
                    }
                }
            }
        }
        super.onDraw(canvas);
    }
}
