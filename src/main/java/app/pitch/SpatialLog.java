/*
 * A static logging front end over android.util.Log that writes nothing unless the enabled flag is
 * set. When no tag is given it uses the tag "SpatialAVTool". Every message goes through
 * formatMessage, which puts the method, file and line of the first stack frame outside this class
 * in front of it. The one-letter methods forward to the matching named levels.
 */
package app.pitch;

import android.util.Log;

public abstract class SpatialLog {
    /**
     * Defaults to false, so logging stays off until something sets it.
     */
    public static boolean enabled;

    public static String formatMessage(String message) {
        try {
            StackTraceElement[] stackTraceArray = Thread.currentThread().getStackTrace();
            // A trace shorter than 3 frames, or one with only SpatialLog frames from index 3 on,
            // leaves the message unchanged. The class-name test skips this class's own wrappers,
            // such as the tagless overloads.
            if (stackTraceArray != null && stackTraceArray.length >= 3) {
                // Prefix the message with the first caller outside this class.
                for (int i = 3; i < stackTraceArray.length; i++) {
                    StackTraceElement trace = stackTraceArray[i];
                    final String className = SpatialLog.class.getName();
                    if (!className.equals(trace.getClassName())) {
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(trace.getMethodName()).append("(").append(trace.getFileName()).append(":").append(trace.getLineNumber()).append(")").append(message);
                        return buffer.toString();
                    }
                }
            }
            return message;
        } catch (Exception e) {
            // The failure is logged through error, which calls formatMessage again, and the raw
            // message is still returned.
            error("SpatialAVTool", "buildLog error", e);
            return message;
        }
    }

    public static void debug(String str) {
        debug("SpatialAVTool", str);
    }

    public static void debug(String tag, String str) {
        if (isEnabled()) {
            Log.d(tag, formatMessage(str));
        }
    }

    public static void error(String str) {
        error("SpatialAVTool", str);
    }

    public static void error(String tag, String str) {
        if (isEnabled()) {
            Log.e(tag, formatMessage(str));
        }
    }

    public static void error(String tag, String str, Throwable th) {
        if (isEnabled()) {
            Log.e(tag, formatMessage(str), th);
        }
    }

    public static void error(String str, Throwable th) {
        error("SpatialAVTool", str, th);
    }

    public static void info(String str) {
        info("SpatialAVTool", str);
    }

    public static void info(String tag, String str) {
        if (isEnabled()) {
            Log.i(tag, formatMessage(str));
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void logFloats(String buf, float[] data) {
        // Logs the array in comma-separated index:value chunks: entry 0 alone, then 1 to 50, then
        // 51 to 100, and so on, with a shorter final chunk for the rest. An empty array logs
        // nothing, and each chunk goes through debug, so nothing appears when logging is disabled.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(i + ":" + data[i]);
            sb.append(",");
            if (i % 50 == 0) {
                debug(buf, sb.toString());
                sb = new StringBuffer();
            } else if (i == data.length-1) {
                debug(buf, sb.toString());
            }
        }
    }

    public static void verbose(String tag, String str) {
        if (isEnabled()) {
            Log.v(tag, formatMessage(str));
        }
    }

    public static void warn(String str) {
        warn("SpatialAVTool", str);
    }

    public static void warn(String tag, String str) {
        if (isEnabled()) {
            Log.w(tag, formatMessage(str));
        }
    }

    public static void warn(String tag, String str, Throwable th) {
        if (isEnabled()) {
            Log.w(tag, formatMessage(str), th);
        }
    }

    /** The short names MicController uses. */
    public static void v(String tag, String str) {
        verbose(tag, str);
    }

    public static void d(String tag, String str) {
        debug(tag, str);
    }

    public static void i(String tag, String str) {
        info(tag, str);
    }

    public static void w(String tag, String str) {
        warn(tag, str);
    }

    public static void e(String tag, String str, Throwable th) {
        error(tag, str, th);
    }
}
