/*
 * Lets the app take over the SDK's log output: LogUtil hands each level to this implementation
 * whenever one is set.
 */
package radar.sdk.internal.base;

/**
 * 业务侧提供的日志实现，设置后 SDK 自身的日志都交给它
 */
public interface LogImpl {
    void debug(String tag, String msg);

    void info(String tag, String msg);

    void error(String tag, Throwable throwable);
}
