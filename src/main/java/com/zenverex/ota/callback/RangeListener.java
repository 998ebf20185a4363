/*
 * Callbacks reporting a selected page range, the current page, and size or count changes.
 */
package com.zenverex.ota.callback;

public interface RangeListener {
    void onPageRangeSelected(int start, int end);

    void onPageSelected2(int curr);

    void onSizeChanged(int newSize, int oldSize);

    void onCountChanged(int count);

}
