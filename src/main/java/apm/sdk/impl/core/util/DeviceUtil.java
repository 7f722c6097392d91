/*
 * Reads the available system memory from the kernel's /proc/meminfo text.
 */
package apm.sdk.impl.core.util;

import radar.sdk.internal.base.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;

public class DeviceUtil {

    /**
     * MemAvailable from /proc/meminfo in bytes, 0 when it can't be read.
     */
    public static long getAvailMemory() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("MemAvailable:")) {
                        // A line such as "MemAvailable:   123456 kB" is stripped to "123456", and
                        // multiplying by 1024 turns kB into bytes: 126418944.
                        return Long.parseLong(line.replaceAll("\\D", "")) * 1024;
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Throwable e) {
            LogUtil.error(e);
        }
        // Reached when the file has no MemAvailable line, or after any read or parse failure has
        // been logged.
        return 0L;
    }
}
