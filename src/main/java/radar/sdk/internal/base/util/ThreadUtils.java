/*
 * Queues SDK work onto one background thread held in a static executor, so tasks run one at a time
 * in submission order. LogManager.write relies on this to run after earlier tasks and never in
 * parallel with itself.
 */
package radar.sdk.internal.base.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread, so tasks run in the order they are given.
 */
public class ThreadUtils {
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
