/*
 * Help screen for the two key-mapping editors, opened from their question icon with no extras.
 * It only shows the help text; the system back key leaves it.
 */
package com.zenverex.ota;

import android.os.Bundle;
import android.support.annotation.Nullable;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
