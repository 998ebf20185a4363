/*
 * A PagerAdapter base that keeps items created ahead of use in lazyItems, a table keyed by
 * position. On every setPrimaryItem call it asks the subclass, through getItem, for the primary
 * page's item and stores the result as primaryItem.
 */
package com.zenverex.ota.Views;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zenverex.ota.sdk.Logger;

public abstract class LazyPagerAdapter<T> extends PagerAdapter {
    private static final String TAG = "LazyPagerAdapter";
    protected SparseArray<T> lazyItems = new SparseArray<T>();
    protected T primaryItem;

    /**
     * True only while an item is parked at that position.
     */
    public boolean hasLazyItem(int position) {
        return lazyItems.get(position) != null;
    }

    protected abstract T getItem(ViewGroup container, int position);

    protected abstract T createItem(ViewGroup container, int position);

    public T getPrimaryItem() {
        return primaryItem;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Logger.e(TAG,"setPrimaryItem becalled position is " + position);
        primaryItem = getItem(container, position);
    }
}
