/*
 * Android helpers for the SDK. A process-name lookup tells whether this is the main process, a
 * call switches a manifest component on or off at run time, and two methods name activities for
 * page records. getActivityName reads Radar's config for the app's PageNameProvider, and uses
 * class names when there is no config or no provider.
 */
package radar.sdk.internal.base.util;

import radar.sdk.internal.base.PageNameProvider;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;

import com.galravan.radar.core.Radar;

import java.util.List;

public class AppUtils {

    /**
     * The name of the running process with this pid, or null when none is listed.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing service and a null process list both end in null, which isMainProcess treats
        // as not the main process.
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Matching on this pid picks our own entry, for example a process named package +
                // ":remote" for a secondary process.
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * The main process is the one named after the package.
     */
    public static boolean isMainProcess(Context context) {
        // TextUtils.equals treats null as unequal, so an unknown name gives false, and so does a
        // ":remote" process, as RadarTest expects.
        return TextUtils.equals(getProcessName(context), context.getPackageName());
    }

    public static void setComponentEnabled(Context context, Class<?> component, boolean enabled) {
        // The component is always set explicitly to enabled or disabled, never back to its
        // manifest default.
        int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            // DONT_KILL_APP keeps the running process alive after the change; a failure, such as a
            // component that is not in this package, is only logged.
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component), state, PackageManager.DONT_KILL_APP);
        } catch (Throwable e) {
            LogUtil.error(e);
        }
    }

    /**
     * The configured PageNameProvider's name, or the class's simple name when it gives none.
     */
    public static String getActivityName(Activity activity) {
        // With no config yet, or no provider in it, the name falls through to the class name.
        PageNameProvider provider = Radar.getConfig() == null ? null : Radar.getConfig().getPageNameProvider();
        String name = provider == null ? null : provider.getPageName(activity);
        // An empty name falls back as well as a null one: a provider that returns "" for
        // HomeActivity gives "HomeActivity".
        return TextUtils.isEmpty(name) ? activity.getClass().getSimpleName() : name;
    }

    /**
     * No provider is consulted: true gives the fully qualified name such as com.app.HomeActivity,
     * and false gives HomeActivity.
     */
    public static String getActivityFullName(Activity activity, boolean withPackage) {
        return withPackage ? activity.getClass().getName() : activity.getClass().getSimpleName();
    }
}
