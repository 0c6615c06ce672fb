package jp.co.draratro.hes.spatial.av.tool.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.audio.AudioLengthHandler;
import app.audio.MethodHandler;
import app.audio.UtilityHandler;
import app.audio.wav.WavFileAdjuster;
import app.midi.handler.UmMidiHandler;
import app.midi.handler.UsbLifecycleManager;
import app.usb.MicController;
import app.usb.UsbAudioRecorderPool;
import app.usb.UsbMicMonitor;
import app.usb.UsbPermissionRequester;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * The app's own plugin: opens the MethodChannel spatial_av_tool_plugin, builds the app.audio
 * handlers and hands each call to the first whose canHandle accepts it (notImplemented when none
 * does). Replies, and the calls the app makes to Dart (onProgress{task, progress}), go out on the
 * main thread. The USB microphone's MIDI has its own channel, spatial_av_tool_plugin/um_midi.
 */
public class SpatialAvToolPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "spatial_av_tool_plugin";
    /** The channel of the USB microphone's MIDI (UmMidiHandler); its event channels are below it. */
    public static final String UM_MIDI_CHANNEL = CHANNEL + "/um_midi";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MethodHandler> handlers = new ArrayList<>();
    private MethodChannel channel;
    private CoroutineScope scope;
    /** The USB microphones' controller: switches the UM microphone hardware for the MIDI handler. */
    public MicController micController;
    private MethodChannel umMidiChannel;
    private UmMidiHandler umMidiHandler;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        scope = CoroutineScopeKt.MainScope();
        handlers.add(new UtilityHandler(context));
        handlers.add(new AudioLengthHandler(scope,
                new WavFileAdjuster(() -> context.getCacheDir().toPath()),
                progress -> notifyProgress("convert", progress)));
        channel.setMethodCallHandler(this);
        micController = new MicController(new UsbMicMonitor(context, new UsbPermissionRequester(context),
                new UsbAudioRecorderPool(context)));
        umMidiChannel = new MethodChannel(binding.getBinaryMessenger(), UM_MIDI_CHANNEL);
        umMidiHandler = new UmMidiHandler(context, umMidiChannel, binding.getBinaryMessenger(),
                new UsbLifecycleManager(micController));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        umMidiChannel.setMethodCallHandler(null);
        umMidiHandler.releaseSession();
        micController.release();
        CoroutineScopeKt.cancel(scope, null);
        handlers.clear();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result reply = new MainThreadResult(result);
        for (MethodHandler handler : handlers) {
            if (handler.canHandle(call.method)) {
                handler.onMethodCall(call, reply);
                return;
            }
        }
        reply.notImplemented();
    }

    private void notifyProgress(String task, int progress) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("task", task);
        arguments.put("progress", progress);
        runOnMain(() -> channel.invokeMethod("onProgress", arguments));
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** Hands a handler's reply on to Flutter on the main thread, whichever thread gives it. */
    private final class MainThreadResult implements MethodChannel.Result {
        private final MethodChannel.Result result;

        MainThreadResult(MethodChannel.Result result) {
            this.result = result;
        }

        @Override
        public void success(Object value) {
            runOnMain(() -> result.success(value));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            runOnMain(() -> result.error(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void notImplemented() {
            runOnMain(result::notImplemented);
        }
    }
}
