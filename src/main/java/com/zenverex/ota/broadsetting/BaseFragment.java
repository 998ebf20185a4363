package com.zenverex.ota.broadsetting;

import android.support.v4.app.Fragment;

/**
 * Base of the key-mapping tab's pages. The pager refreshes a page through updateView; the pages
 * write the same hook as onDataUpdate or refreshConfigs.
 */
public class BaseFragment extends Fragment {

    public void updateView() { onDataUpdate(); }

    public void onDataUpdate() { refreshConfigs(); }

    public void refreshConfigs() { }
}
