/*
 * Lists the files in ForegroundAnalyzer's result directory and sorts them. Each file is read
 * through LeakDetailActivity.readAnalysis to build one row, and the rows are shown in a ListView.
 * files and rows are filled in the same order, so a row's position indexes its file.
 */
package com.galravan.radar.memory.leak.view;

import apm.sdk.impl.memory.leak.AnalysisResult;
import apm.sdk.impl.memory.leak.ResultSerializer;
import apm.sdk.impl.memory.leak.analyze.ForegroundAnalyzer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The stored leak analyses, newest first. A row opens LeakDetailActivity.
 */
public class LeakListActivity extends Activity {
    /**
     * Kept as a field so the click listener can map a row position back to its file.
     */
    public final List<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Leaks");
        // listFiles returns null when the directory does not exist yet or cannot be read, and the
        // list then stays empty.
        File[] stored = ForegroundAnalyzer.getResultDir(this).listFiles();
        if (stored != null) {
            files.addAll(Arrays.asList(stored));
        }
        // File compares by path, and all files share one directory, so this sorts by name in
        // reverse. For example, 2000.json comes before 1000.json, putting newer analyses first.
        Collections.sort(files, Collections.reverseOrder());
        // Locale.US keeps the digits ASCII whatever the device locale; the device's default time
        // zone is used.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        List<String> rows = new ArrayList<>();
        for (File file : files) {
            try {
                JSONObject analysis = LeakDetailActivity.readAnalysis(file);
                int leaks = 0;
                for (AnalysisResult result : ResultSerializer.deserialize(analysis.getJSONArray("results").toString())) {
                    // Every result HeapAnalyzer builds has leakFound true, so this counts leak
                    // traces.
                    if (result.leakFound) {
                        leaks++;
                    }
                }
                rows.add(format.format(new Date(analysis.getLong("time"))) + "  " + leaks + " leak(s)");
            } catch (Exception e) {
                // An unreadable file still gets a row, so rows stay aligned with files and a click
                // opens the right one.
                rows.add(file.getName() + "  unreadable");
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LeakListActivity.this, LeakDetailActivity.class);
                // The absolute path is what LeakDetailActivity opens when it reads the extra.
                intent.putExtra(LeakDetailActivity.EXTRA_FILE, files.get(position).getAbsolutePath());
                startActivity(intent);
            }
        });
        setContentView(listView);
    }
}
