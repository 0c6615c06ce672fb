/*
 * Answers the checkUmDevice channel call with the boolean that UsbDeviceChecker returns for the
 * stored Context. Any other name gets a METHOD_NOT_IMPLEMENTED error.
 */
package app.audio;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import android.content.Context;

import app.pitch.UsbDeviceChecker;

public class UtilityHandler extends BaseHandler {
    public Context context;

    public UtilityHandler(Context context) {
        this.context = context;
        supportedMethods = new String[]{"checkUmDevice"};
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "checkUmDevice":
                // A new checker is created on each call, so no checker state carries over between
                // calls.
                UsbDeviceChecker deviceChecker = new UsbDeviceChecker();
                result.success(deviceChecker.hasSupportedDevice(context));
                break;
            default:
                result.error("METHOD_NOT_IMPLEMENTED", "UtilityHandler didn't handle the " + call.method + " method", null);
        }
    }
}
