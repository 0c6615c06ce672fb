// Stand-in for the handler class of the third-party disk_space_plus plugin (pub.dev, not on Maven): answers its
// channel from StatFs, sizes in MiB as double.
package diskspace.plugin;

import android.os.Environment;
import android.os.StatFs;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Answers three disk space calls from StatFs in MiB (1073741824 bytes give 1024.0); a path call
 * without "path" gets MISSING_PATH.
 */
public final class DiskSpaceHandler implements MethodChannel.MethodCallHandler {
    private static final double MIB = 1024.0 * 1024.0;

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "getFreeDiskSpace":
                result.success(new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() / MIB);
                break;
            case "getTotalDiskSpace":
                result.success(new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes() / MIB);
                break;
            case "getFreeDiskSpaceForPath":
                String path = call.argument("path");
                if (path == null) {
                    result.error("MISSING_PATH", "getFreeDiskSpaceForPath needs a path", null);
                    break;
                }
                result.success(new StatFs(path).getAvailableBytes() / MIB);
                break;
            default:
                result.notImplemented();
        }
    }
}
