/*
 * Channel handler contract: canHandle tests a method name, and onMethodCall answers the call.
 */
package app.audio;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public interface MethodHandler {

    boolean canHandle(String methodName);

    void onMethodCall(MethodCall call, MethodChannel.Result result);
}
