/*
 * A ViewPager that, when given a LazyPagerAdapter, has that adapter create a neighbouring page
 * only once a swipe passes a set fraction of the page. setAdapter keeps the lazy adapter or clears
 * it for any other adapter, and onPageScrolled checks direction and offset on every scroll frame
 * before the pager's own handling runs.
 */
package com.zenverex.ota.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.zenverex.ota.R;
import com.zenverex.ota.sdk.Logger;

public class LazyViewPager extends ViewPager {

    private static final float DEFAULT_THRESHOLD = 0.5f;
    private LazyPagerAdapter lazyAdapter;
    private float threshold = 0.5f;
    private static final String TAG = "LazyViewPager";

    public LazyViewPager(Context context) {
        super(context);
    }

    public LazyViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.LazyViewPager);
        setThreshold(typedArray.getFloat(0, DEFAULT_THRESHOLD));
        typedArray.recycle();
    }

    /**
     * Accepts only values in (0, 1]; 0 or 1.5, for instance, leave the current threshold
     * unchanged.
     */
    public void setThreshold(float f) {
        if (f > 0.0f && f <= 1.0f) {
            this.threshold = f;
        }
    }

    @Override
    public void setAdapter(PagerAdapter pagerAdapter) {
        super.setAdapter(pagerAdapter);
        if (pagerAdapter == null || !(pagerAdapter instanceof LazyPagerAdapter)) {
            this.lazyAdapter = null;
        } else {
            this.lazyAdapter = (LazyPagerAdapter) pagerAdapter;
        }
    }

    @Override
    protected void onPageScrolled(int i, float f, int i2) {
        if (this.lazyAdapter != null) {
            // Position equal to the current item means the next page is coming in: with threshold
            // 0.5, offset 0.6 on page 2 creates page 3 if the adapter still has it pending.
            if (getCurrentItem() == i) {
                int i3 = i + 1;
                if (f >= this.threshold && this.lazyAdapter.hasLazyItem(i3)) {
                    Logger.e(TAG, "onPageScrolled addLazyItem lazyPosition " + i3 + " position is " + i);
                    this.lazyAdapter.startUpdate(this);
                    this.lazyAdapter.getItem(this, i3);
                    this.lazyAdapter.finishUpdate(this);
                }
            } else if (getCurrentItem() > i && 1.0f - f >= this.threshold && this.lazyAdapter.hasLazyItem(i)) {
                Logger.e(TAG, "onPageScrolled addLazyItem lazyPosition " + i + " position is " + i);
                this.lazyAdapter.startUpdate(this);
                this.lazyAdapter.getItem(this, i);
                this.lazyAdapter.finishUpdate(this);
            }
        }
        super.onPageScrolled(i, f, i2);
    }
}
