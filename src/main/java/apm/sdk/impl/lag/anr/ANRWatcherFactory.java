/*
 * Returns a new, unstarted ANRWatcher on every call; no instance is shared.
 */
package apm.sdk.impl.lag.anr;

public class ANRWatcherFactory {
    public static ANRWatcher create() {
        return new ANRWatcher();
    }
}
