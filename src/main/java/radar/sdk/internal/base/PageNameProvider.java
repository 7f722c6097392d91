/*
 * The page name supplied by the app; AppUtils uses the simple class name whenever this returns
 * null or empty.
 */
package radar.sdk.internal.base;

import android.app.Activity;

/**
 * 业务侧提供的页面名，为空时使用类名
 */
public interface PageNameProvider {
    String getPageName(Activity activity);
}
