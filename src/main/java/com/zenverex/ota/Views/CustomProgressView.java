/*
 * A percentage bar built from two inflated views: a main bar that holds a flag marker, and a text
 * view that shows the number. A touch on the bar turns the x position into a percent of the bar's
 * width and calls setProgress. setProgress centers the flag and the text over that point by
 * calling layout() on them directly. Only the two-argument constructor inflates the children, so
 * setProgress needs a view created with XML attributes.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenverex.ota.R;
import com.zenverex.ota.sdk.Logger;

/**
 * 自定义可自适应进度的ProgressView
 */

public class CustomProgressView extends RelativeLayout {


	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		Logger.log("mProgressMainView", "mProgressMainView Width is "+progressMainView.getWidth()+" view_progressflag.getHeight() is  "+flagView.getHeight()+" getHeight() is "+getHeight()+" mProgressMainView.getHeight() "+progressMainView.getHeight());
		Logger.log("mProgressMainView", "view_progressflag.getWidth() is " + flagView.getWidth() +
				","+"mProgressTextView.getWidth() " + progressTextView.getWidth());
		Logger.log("view_progressflag", "l is "+(int)((double) progress/100*progressMainView.getWidth()-(double)flagView.getWidth()*0.5)
				+" r is "+((int)((double)(progress/100.0)*progressMainView.getWidth()+(double)flagView.getWidth()*0.5))+" b is "+flagView.getHeight());

		this.progress = progress;

		// The flag is centered on the point progress / 100 * bar width. Example: a bar 400 wide,
		// progress 25 and a flag 20 wide give left 90 and right 110. Bounds set through layout()
		// last until the parent's next layout pass reapplies its layout params.
		flagView.layout((int)((double) progress/100*progressMainView.getWidth()-(double)flagView.getWidth()*0.5), 0,
                ((int)((double)(progress/100.0)*progressMainView.getWidth()+(double)flagView.getWidth()*0.5)),
                flagView.getHeight());

		progressTextView.setText(progress + "");
		// The text gets the same centering and fills the height above the main bar, from 0 down to
		// the total height minus the bar height.
		progressTextView.layout((int)((double) progress/100*progressMainView.getWidth()-progressTextView.getWidth()*0.5), 0,
                ((int)((double)(progress/100.0)*progressMainView.getWidth()+progressTextView.getWidth()*0.5)),
                getHeight()-progressMainView.getHeight());

		flagView.invalidate();
	}

	private int progress;
	RelativeLayout progressMainView;
	private View flagView;
	TextView progressTextView;


	public CustomProgressView(Context context) {
		super(context);
	}

	public CustomProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

		progressMainView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_customprogress_main, null);
		progressTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.layout_mprogresstextview, null);

		// The main bar is added first, so the text view added after it is drawn on top;
		// initMainView also sets flagView, which setProgress needs.
		initMainView(context, attrs);
		addTextView(context, attrs);
    }

	private void addTextView(Context context, AttributeSet attrs) {
		LayoutParams viewParams = new LayoutParams(context,attrs);
		viewParams.addRule(ALIGN_PARENT_BOTTOM);
		viewParams.addRule(ABOVE,1);
		addView(progressTextView);
	}

	private void initMainView(Context context, AttributeSet attrs) {
		// Gives the bar id 1, the id named by the ABOVE rule in addTextView.
		progressMainView.setId(1);
		flagView = progressMainView.findViewById(R.id.view_progressflag);
		progressMainView.setOnTouchListener(new OnTouchListener() {
			float downX = 0, downY = 0, moveX = 0, moveY = 0;

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// The bar's current width, used as 100 percent.
				float viewX = progressMainView.getRight() - progressMainView.getLeft();
				Logger.log("mProgressMainView", "onTouch be called");
				switch (motionEvent.getAction()) {

					case MotionEvent.ACTION_DOWN:
						downX = motionEvent.getX();
						downY = motionEvent.getY();
						Logger.log("mProgressMainView", "MotionEvent is ACTION_DOWN And mPosX = " + downX + " mPosY = " + downY + " viewX = " + viewX);
						// Example: a bar 400 wide touched at x 100 gives 100 * 100 / 400 = 25.
						int progress = (int) (downX * 100.0 / viewX);
						setProgress(progress);
						break;
					case MotionEvent.ACTION_MOVE:
						moveX = motionEvent.getX();
						moveY = motionEvent.getY();
						Logger.log("mProgressMainView", "MotionEvent is ACTION_DOWN And mCurPosX = " + moveX + " mCurPosY = " +
                                moveY + " viewX = " + viewX);
						int progressMove = (int) (moveX * 100.0 / viewX);
						setProgress(progressMove);
						break;
					default:
						break;
				}
				// Returning false lets the event continue to the bar's own touch handling.
				return false;
			}
		});

		LayoutParams viewParams = new LayoutParams(context, attrs);
		viewParams.addRule(ALIGN_PARENT_BOTTOM);
		addView(progressMainView, viewParams);
	}
}
