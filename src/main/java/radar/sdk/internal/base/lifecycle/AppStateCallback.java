/*
 * Two-method listener notified when the app moves to the foreground or to the background.
 */
package radar.sdk.internal.base.lifecycle;

/**
 * 前后台切换回调
 */
public interface AppStateCallback {
    void onForeground();

    void onBackground();
}
