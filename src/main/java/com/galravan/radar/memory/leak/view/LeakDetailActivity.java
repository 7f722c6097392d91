/*
 * Reads the file path from the intent extra and loads the JSON through readAnalysis. It prints the
 * dump time, then one block per result from ResultSerializer.deserialize. The view is a selectable
 * TextView inside a ScrollView built in code, with no layout resource. Any read or parse failure
 * is shown as text instead of closing the screen.
 */
package com.galravan.radar.memory.leak.view;

import apm.sdk.impl.memory.leak.AnalysisResult;
import apm.sdk.impl.memory.leak.ResultSerializer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The results of one stored analysis: class name, retained size, and the trace or the failure.
 */
public class LeakDetailActivity extends Activity {
    public static final String EXTRA_FILE = "analysis_file";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Leak detail");
        StringBuilder text = new StringBuilder();
        try {
            // getStringExtra returns null when the extra is missing, and new File(null) then
            // throws NullPointerException, which the catch below shows.
            JSONObject analysis = readAnalysis(new File(getIntent().getStringExtra(EXTRA_FILE)));
            text.append("Heap dump took ").append(analysis.getLong("dumpCostTime")).append(" ms\n\n");
            // The array is turned back into text because deserialize takes a string.
            for (AnalysisResult result : ResultSerializer.deserialize(analysis.getJSONArray("results").toString())) {
                if (result.failure != null) {
                    text.append("Analysis failed:\n").append(result.failure).append("\n\n");
                    continue;
                }
                // A size that was not computed prints as "-1 bytes".
                text.append(result.className).append("\nRetained: ").append(result.retainedHeapSize).append(" bytes\n")
                        .append(result.leakTrace).append("\n\n");
            }
        } catch (Exception e) {
            // Any blocks appended before the failure stay on screen, followed by the error.
            text.append("Can not read the analysis: ").append(e);
        }
        TextView textView = new TextView(this);
        textView.setTextIsSelectable(true);
        textView.setText(text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    /**
     * Static, so LeakListActivity reuses it. It reads the whole file into one array sized by
     * file.length() and decodes it as UTF-8, the charset store writes. readFully throws
     * EOFException if the file holds fewer bytes than that length.
     */
    public static JSONObject readAnalysis(File file) throws IOException, JSONException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        byte[] data = new byte[(int) file.length()];
        in.readFully(data);
        in.close();
        return new JSONObject(new String(data, "UTF-8"));
    }
}
