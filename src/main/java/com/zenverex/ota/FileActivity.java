/*
 * The local-firmware picker that OtaUpdateFragment.openFileChooser starts: lists the .zip files in
 * the public folder named by the extra mDirectoryName (the extra mDeviceName names the pad) and
 * returns the chosen one's absolute path under the extra FILENAME.
 */
package com.zenverex.ota;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileActivity extends BaseActivity {

    /**
     * A caller must read the result with this constant. The key text does not follow this
     * package's name, so a hand-typed key built from the package would miss it.
     */
    public static final String FILENAME = "ti.android.ble.devicemonitor.FILENAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);
        ((TextView) findViewById(R.id.tv_file_title)).setText(getString(R.string.file_picker_title, getIntent().getStringExtra("mDeviceName")));

        File folder = Environment.getExternalStoragePublicDirectory(getIntent().getStringExtra("mDirectoryName"));
        final List<String> paths = new ArrayList<>();
        // listFiles returns null when the folder does not exist or cannot be read. The null check
        // below then leaves paths empty, and the empty view is shown.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // The check is case-insensitive, so "FW.ZIP" is listed too. A directory named
                // "x.zip" is skipped by isFile.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        // All paths share one folder, so sorting them sorts by file name. names is then built in
        // that same order, which lets a list position index paths directly. The sort is plain
        // String order, so "B.zip" comes before "a.zip".
        Collections.sort(paths);
        List<String> names = new ArrayList<>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }

        ListView list = (ListView) findViewById(R.id.lv_files);
        // Shown instead of the list whenever names is empty.
        list.setEmptyView(findViewById(R.id.tv_file_empty));
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes paths because names was built from paths in the same order.
                // Sorting or filtering names alone would return the wrong file.
                setResult(RESULT_OK, new Intent().putExtra(FILENAME, paths.get(position)));
                // Leaving with the back key instead sets no result, so the caller gets
                // RESULT_CANCELED with no data.
                finish();
            }
        });
    }
}
