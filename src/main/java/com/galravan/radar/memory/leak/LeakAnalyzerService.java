/*
 * Bound service exposing an ILeakAnalyzer binder: the caller passes retained keys and a heap dump
 * path, HeapAnalyzer searches the dump for those keys, and the results come back as one serialized
 * string. The heap file is deleted on both the success and failure paths, and any failure is
 * turned into a single error AnalysisResult instead of propagating across the binder.
 */
package com.galravan.radar.memory.leak;

import apm.sdk.impl.core.ILeakAnalyzer;
import radar.sdk.internal.base.util.LogUtil;
import apm.sdk.impl.memory.heap.HeapAnalyzer;
import apm.sdk.impl.memory.leak.AnalysisResult;
import apm.sdk.impl.memory.leak.ResultSerializer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 泄露分析服务
 */
public class LeakAnalyzerService extends Service {

    public IBinder binder = new ILeakAnalyzer.Stub() {
        @Override
        public String analyze(List<String> keys, String heapFilePath) {
            Throwable error;
            try {
                // Empty keys or a missing file throw so the shared catch below builds the error
                // result.
                if (keys == null || keys.size() == 0) {
                    LogUtil.debug("dumpHeap empty return");
                    deleteHeapFile(heapFilePath);
                    throw new IllegalArgumentException("keys isEmpty");
                }
                if (TextUtils.isEmpty(heapFilePath) || !new File(heapFilePath).exists()) {
                    LogUtil.debug("heap file not exit");
                    deleteHeapFile(heapFilePath);
                    throw  new IllegalArgumentException("heapFilePath isEmpty");
                }
                LogUtil.debug("start analyzer leak");
                long start = System.currentTimeMillis();
                HeapAnalyzer analyzer = new HeapAnalyzer();
                AnalysisResult[] leakInfos = analyzer.analyze(new File(heapFilePath), keys.toArray(new String[0]));
                LogUtil.debug("leak info: " + Arrays.toString(leakInfos));
                LogUtil.debug("analyze heap use time: " + (System.currentTimeMillis() - start));
                // Deleting here and returning skips the cleanup after the catch, which runs only
                // when something threw.
                deleteHeapFile(heapFilePath);
                return ResultSerializer.serialize(leakInfos);
            } catch (Throwable e) {
                error = e;
                LogUtil.error(e);
            }

            // Reached only after an exception; the file may still exist if the analysis itself
            // threw.
            deleteHeapFile(heapFilePath);

            // Packs the error's stack trace into an AnalysisResult so the caller always receives
            // the same serialized format.
            AnalysisResult errorAnalyzed = new AnalysisResult(false, "", null, Log.getStackTraceString(error), -1L, true, null);
            return ResultSerializer.serialize(new AnalysisResult[]{errorAnalyzed});
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.debug("LeakAnalyzerService onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.debug("LeakAnalyzerService onBind");
        return binder;
    }

    /**
     * Returns quietly for empty paths, missing files and directories; a failed delete is logged,
     * not thrown.
     */
    public final void deleteHeapFile(String heapFilePath) {
        if (TextUtils.isEmpty(heapFilePath)) {
            return;
        }
        File heapFile = new File(heapFilePath);
        if (!heapFile.exists() || heapFile.isDirectory()) {
            return;
        }
        try {
            heapFile.delete();
        } catch (Throwable throwable) {
            LogUtil.error(throwable);
        }
    }
}
