/*
 * Runs a LeakDetector inside the Kit lifecycle. Each leak report with retained keys becomes a
 * MemoryLeakLog carrying the heap file path and dump time, and when the config asks for foreground
 * analysis the same dump is also handed to ForegroundAnalyzer. The detector is created once and
 * reused across stop and start.
 */
package com.galravan.radar.memory.leak;

import apm.sdk.impl.core.config.KitConfig;
import apm.sdk.impl.memory.heap.RetainedResult;
import apm.sdk.impl.memory.leak.LeakDetector;
import apm.sdk.impl.memory.leak.LeakDetectorImpl;
import apm.sdk.impl.memory.leak.MemoryLeakLog;
import apm.sdk.impl.memory.leak.analyze.ForegroundAnalyzer;
import apm.sdk.impl.memory.leak.dump.HeapDump;

import com.galravan.radar.core.Kit;
import com.galravan.radar.core.Radar;

public class MemoryLeakKit extends Kit {

    public LeakDetector detector;

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return "MemoryLeakKit";
    }

    @Override
    public boolean shouldOpen() {
        return KitConfig.isMemoryLeakEnabled();
    }

    @Override
    public void innerStart() {
        // The detector and the foreground flag are set up only on the first start; later starts
        // restart the same detector, so the flag is not read again.
        if (detector == null) {
            detector = new LeakDetectorImpl();
            detector.setListener(leakCallback);
            isAnalyzeLeakForeground = Radar.getConfig().isAnalyzeLeakForeground();
        }
        detector.start();
    }

    @Override
    public void stop() {
        super.stop();
        if (detector != null) {
            // The field is kept, so the next innerStart restarts this same detector.
            detector.stop();
        }
    }

    /**
     * Read from Radar's config during the first innerStart and false until then.
     */
    public boolean isAnalyzeLeakForeground = false;
    public LeakDetector.Listener leakCallback = new LeakDetector.Listener() {
        @Override
        public void onLeak(RetainedResult leakInfo, HeapDump heapDump) {
            // Reports without retained keys are dropped without recording anything.
            if (leakInfo != null && leakInfo.retainedKeys != null && !leakInfo.retainedKeys.isEmpty()) {
                MemoryLeakLog log = new MemoryLeakLog();
                log.setRetainedResult(leakInfo);
                log.setHeapFilePath(heapDump.getHeapFilePath());
                log.setDumpCostTime(heapDump.getDumpCostTime());
                recordLog(log);
                if (isAnalyzeLeakForeground) {
                    ForegroundAnalyzer.getInstance().analyze(leakInfo, heapDump.getHeapFilePath(), heapDump.getDumpCostTime());
                }
            }
        }
    };
}
