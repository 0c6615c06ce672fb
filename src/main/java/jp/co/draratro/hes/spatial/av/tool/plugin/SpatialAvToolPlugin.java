/*
 * Connects the app's native audio, video, USB microphone and MIDI components to Flutter when the
 * engine attaches, and releases them when it detaches. onAttachedToEngine builds the shared audio
 * engine and microphone controller, then an ordered handler list. onMethodCall walks that list, so
 * when two handlers accept the same method name the earlier one wins. Progress and recorder events
 * pass through notifyProgress and toDart, and replies pass through MainThreadResult, both of which
 * go through runOnMain. onDetachedFromEngine uses fields set during attach, so it needs a prior
 * attach.
 */
package jp.co.draratro.hes.spatial.av.tool.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.audio.AudioLengthHandler;
import app.audio.AudioViewFactory;
import app.audio.ExportHandler;
import app.audio.MethodHandler;
import app.audio.MonitorHandler;
import app.audio.PlaybackHandler;
import app.audio.RecordHandler;
import app.audio.UtilityHandler;
import app.audio.VideoExportHandler;
import app.audio.VideoPlaybackHandler;
import app.audio.VideoRecordHandler;
import app.audio.wav.AudioExporter;
import app.audio.wav.WavFileAdjuster;
import app.audio3.SpatialAudioManager;
import app.midi.handler.UmMidiHandler;
import app.midi.handler.UsbLifecycleManager;
import app.export.VideoExporter;
import app.export.VideoPlaybackManager;
import app.export.VideoPlaybackViewFactory;
import app.pitch.SonyPlatform;
import app.usb.MicController;
import app.usb.UsbAudioRecorderPool;
import app.usb.UsbMicMonitor;
import app.usb.UsbMicSelector;
import app.usb.UsbPermissionRequester;

import audio.input.AndroidMicPicker;
import audio.input.AudioDataListener;
import audio.input.CompositeMicPicker;
import audio.input.MicRecorder;
import audio.monitor.AudioRouteManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoExport;
import jp.co.draratro.hes.spatial.av.tool.plugin.shoots.VideoRecordManager;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * The app's own plugin: opens the MethodChannel spatial_av_tool_plugin, builds the app.audio
 * handlers and hands each call to the first whose canHandle accepts it (notImplemented when none
 * does). Replies, and the calls the app makes to Dart (onProgress{task, progress}, and from the
 * recorder onAudioLevel{level}, onMicChannelCountChanged{channelCount}, onRecordingError{message},
 * onRecordingPaused), go out on the main thread. The USB microphone's MIDI has its own channel,
 * spatial_av_tool_plugin/um_midi.
 */
public class SpatialAvToolPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    public static final String CHANNEL = "spatial_av_tool_plugin";
    /**
     * View type ids registered with the platform view registry; Dart must create views with these
     * exact strings.
     */
    public static final String VIDEO_RECORD_VIEW = "spatial_av_tool_plugin/video_record_view";
    /** The channel of the USB microphone's MIDI (UmMidiHandler); its event channels are below it. */
    public static final String UM_MIDI_CHANNEL = CHANNEL + "/um_midi";
    public static final String VIDEO_PLAYBACK_VIEW = "spatial_av_tool_plugin/video_playback_view";

    /**
     * Bound to the main looper, so runOnMain can post work there from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order is dispatch priority.
     */
    private final List<MethodHandler> handlers = new ArrayList<>();
    private MethodChannel channel;
    private CoroutineScope scope;
    /** The one audio engine of the app, shared by the handlers that play, record and export. */
    public SpatialAudioManager audioManager;
    /** The USB microphones, watched while the plugin is attached; also switched for the MIDI handler. */
    public MicController micController;
    private MicRecorder micRecorder;
    private MethodChannel umMidiChannel;
    private UmMidiHandler umMidiHandler;
    private VideoPlaybackManager videoPlayback;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        // A main-dispatcher scope for AudioLengthHandler's work; cancelling it on detach stops
        // that work.
        scope = CoroutineScopeKt.MainScope();
        audioManager = new SpatialAudioManager(context);
        handlers.add(new PlaybackHandler(audioManager));
        SonyPlatform.initialize(context);
        // Recording and monitoring share one route manager: selecting a mic routes the monitor input.
        AudioRouteManager routeManager = new AudioRouteManager(context);
        micController = new MicController(new UsbMicMonitor(context, new UsbPermissionRequester(context), new UsbAudioRecorderPool(context)));
        // The recorder chooses its input through a composite of the built-in microphone picker and
        // a USB selector. The selector reads the same micController that the MIDI handler receives
        // later.
        micRecorder = new MicRecorder(audioManager, new CompositeMicPicker(Arrays.asList(new AndroidMicPicker(context), new UsbMicSelector(micController))));
        // Only levels go to Dart; sample blocks are dropped here.
        micRecorder.setLevelListener(new AudioDataListener() {
            @Override
            public void onLevel(double level) {
                toDart("onAudioLevel", Collections.singletonMap("level", level));
            }

            @Override
            public void onSamples(List list) {
            }
        });
        micRecorder.setLevelCallback(count -> toDart("onMicChannelCountChanged", Collections.singletonMap("channelCount", count.getCount())));
        micRecorder.setErrorListener(message -> toDart("onRecordingError", Collections.singletonMap("message", message)));
        // The pause event carries no arguments, so Dart receives null.
        micRecorder.setPauseCallback(() -> toDart("onRecordingPaused", null));
        // Stopped again by micController.release() on detach.
        micController.startObserving();
        handlers.add(new RecordHandler(micRecorder, routeManager));
        handlers.add(new MonitorHandler(routeManager));
        handlers.add(new UtilityHandler(context));
        // The cache dir is read through a supplier each time it is needed. Conversion progress
        // goes to Dart as task "convert".
        handlers.add(new AudioLengthHandler(scope,
                new WavFileAdjuster(() -> context.getCacheDir().toPath()),
                progress -> notifyProgress("convert", progress)));
        // The same factory is registered for VIDEO_RECORD_VIEW and gives its view to the
        // VideoRecordManager, so recording uses the view object this factory returns.
        AudioViewFactory videoRecordViewFactory = new AudioViewFactory(context, StandardMessageCodec.INSTANCE);
        binding.getPlatformViewRegistry().registerViewFactory(VIDEO_RECORD_VIEW, videoRecordViewFactory);
        handlers.add(new VideoRecordHandler(context, new VideoRecordManager(context, videoRecordViewFactory.getView())));
        AudioExporter exporter = new AudioExporter(context, audioManager);
        exporter.setProgressListener(progress -> notifyProgress("export", progress));
        handlers.add(new ExportHandler(exporter));
        // Kept in a field so detach can dispose it; the handler and the playback view factory
        // share this one instance.
        videoPlayback = new VideoPlaybackManager();
        handlers.add(new VideoPlaybackHandler(videoPlayback));
        binding.getPlatformViewRegistry().registerViewFactory(VIDEO_PLAYBACK_VIEW,
                new VideoPlaybackViewFactory(StandardMessageCodec.INSTANCE, videoPlayback));
        // The progress of this mux and the second VideoExporter callback are both reported as
        // "mux", so the task name alone doesn't tell Dart which one is reporting.
        VideoExport stereoWaveMux = new VideoExport();
        stereoWaveMux.setProgressCallback(progress -> notifyProgress("mux", progress));
        handlers.add(new VideoExportHandler(new VideoExporter(progress -> notifyProgress("videoExport", progress),
                progress -> notifyProgress("mux", progress)), stereoWaveMux));
        // Hooked up only after every handler is in the list, so dispatch never sees a partly built
        // list.
        channel.setMethodCallHandler(this);
        umMidiChannel = new MethodChannel(binding.getBinaryMessenger(), UM_MIDI_CHANNEL);
        // The MIDI handler gets its own channel and the messenger. umMidiChannel is kept so detach
        // can clear its call handler.
        umMidiHandler = new UmMidiHandler(context, umMidiChannel, binding.getBinaryMessenger(),
                new UsbLifecycleManager(micController));
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Channels are unhooked first, so no new call reaches components that are being released.
        channel.setMethodCallHandler(null);
        umMidiChannel.setMethodCallHandler(null);
        umMidiHandler.releaseSession();
        CoroutineScopeKt.cancel(scope, null);
        videoPlayback.dispose();
        // onAttachedToEngine appends to this list. Without clearing it, a second attach would keep
        // the old handlers in front, and they would win every match.
        handlers.clear();
        micController.release();
        micRecorder.release();
        // Released after the recorder, which was built on it.
        audioManager.release();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each call gets its own wrapper, so a handler may reply from a background thread.
        MethodChannel.Result reply = new MainThreadResult(result);
        for (MethodHandler handler : handlers) {
            if (handler.canHandle(call.method)) {
                handler.onMethodCall(call, reply);
                return;
            }
        }
        // Reached only when no handler accepts the method name.
        reply.notImplemented();
    }

    private void notifyProgress(String task, int progress) {
        // A HashMap, because onProgress carries two entries; the single-entry events use
        // singletonMap.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("task", task);
        arguments.put("progress", progress);
        toDart("onProgress", arguments);
    }

    /** A call from the app to Dart on this channel, made on the main thread. */
    private void toDart(String method, Object arguments) {
        // Flutter requires invokeMethod on the platform (main) thread. channel is read when the
        // runnable runs, not when toDart is called.
        runOnMain(() -> channel.invokeMethod(method, arguments));
    }

    private void runOnMain(Runnable runnable) {
        // Already on main: the call runs at once, keeping order with the caller. From any other
        // thread it is queued behind pending main-thread work.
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
