/*
 * Routes recording channel calls to a MicRecorder: setting the output path, starting and stopping
 * recording and level monitoring, reporting state, and choosing the microphone and input channel
 * count. Recorder failures on start come back as LOGIC_ERROR replies, and bad arguments as
 * INVALID_ARGUMENT. selectMic also tells the AudioRouteManager whether to prefer a headset.
 */
package app.audio;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.audio.format.ChannelCount;
import audio.input.MicRecorder;
import audio.input.MicType;
import audio.input.RecorderException;
import audio.monitor.AudioRouteManager;
import app.pitch.SpatialLog;

import java.util.concurrent.CompletableFuture;

/**
 * Cases that break share result.success(null) at the end. Cases that return have either answered already
 * or passed result on: stopRec, selectMic, setPreferredInputChannelCount.
 */
public class RecordHandler extends BaseHandler {

    public static final String LOG_TAG = "t";

    public MicRecorder recorder;
    /**
     * Only selectMic touches micController.
     */
    public AudioRouteManager micController;

    public RecordHandler(MicRecorder recorder, AudioRouteManager micController) {
        supportedMethods = new String[] {"prepareRec", "startRec", "stopRec",
                "isRecording","getRecTimeStamp", "selectMic",
                "getInputLatencyMs", "startAudioLevelMonitoring", "stopAudioLevelMonitoring",
                "setOnMicChannelCountChanged", "setPreferredInputChannelCount"};
        this.recorder = recorder;
        this.micController = micController;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "prepareRec":
                // hasArgument checks only that the key exists. A null value reaches setOutputPath
                // as null, and a non-String value throws ClassCastException at the cast.
                if (methodCall.hasArgument("url")) {
                    recorder.setOutputPath((String) methodCall.argument("url"));
                } else {
                    result.error("INVALID_ARGUMENT", "Invalid argument for prepareRec", null);
                    return;
                }
                break;
            case "startRec":
                try {
                    recorder.startRecording();
                } catch (RecorderException e) {
                    SpatialLog.error(LOG_TAG, "startRec: mic initialization failed", e);
                    result.error("LOGIC_ERROR", "Microphone initialization failed: "+ e.getMessage(), null);
                    return;
                }
                break;
            case "stopRec":
                // result is handed to the recorder. Returning here stops the shared result.success(null)
                // from answering a second time.
                recorder.stopRecording(result::success);
                return;
            case "isRecording":
                result.success(recorder.isRecording());
                return;
            case "getRecTimeStamp":
                result.success(recorder.getRecTimestamp());
                SpatialLog.debug(LOG_TAG, " getRecTimestamp return");
                return;
            case "selectMic":
                // Three checks end in the same INVALID_ARGUMENT reply: no micType key, a value
                // that is not an Integer (for example 1.0 sent as a Double), or an id that
                // MicType.fromId maps to null.
                if (!methodCall.hasArgument("micType")) {
                    result.error("INVALID_ARGUMENT", "Invalid argument for selectMic", null);
                } else {
                    Object obj = methodCall.argument("micType");
                    if (!(obj instanceof Integer)) {
                        result.error("INVALID_ARGUMENT", "Invalid argument for selectMic", null);
                    } else {
                        MicType micType = MicType.fromId((Integer)obj);
                        if (micType == null) {
                            result.error("INVALID_ARGUMENT", "Invalid argument for selectMic", null);
                        } else {
                            CompletableFuture<Boolean> selectFuture = recorder.selectMic2(micType);
                            // The headset preference is set right after selectMic2 returns its
                            // future, without waiting for it. Only EXTERNAL sets true; every other
                            // MicType sets false.
                            boolean preferHeadset = micType == MicType.EXTERNAL;
                            micController.setPreferHeadset(preferHeadset);
                            // handle sees both outcomes. A normal completion replies with its
                            // Boolean, and an exceptional one is logged and reported as false, so
                            // the caller never gets an error reply from this step.
                            selectFuture.handle((success, throwable) -> {
                                if (throwable == null) {
                                    result.success(success);
                                } else {
                                    SpatialLog.error(LOG_TAG, "Exception in selectMic", throwable);
                                    result.success(false);
                                }
                                return null;
                            });
                            return;
                        }
                    }
                }
                // Every error branch above reaches this return, which skips the shared
                // success(null).
                return;
            case "getInputLatencyMs":
                // getInputLatencyMs replies with whatever recorder.getStatus() returns.
                result.success(recorder.getStatus());
                return;
            case "startAudioLevelMonitoring":
                try {
                    recorder.startLevelMonitoring();
                } catch (RecorderException e) {
                    SpatialLog.error(LOG_TAG, "startAudioLevelMonitoring: mic initialization failed", e);
                    result.error("LOGIC_ERROR", "Microphone initialization failed: "+ e.getMessage(), null);
                    return;
                }
                break;
            case "stopAudioLevelMonitoring":
                recorder.stopLevelMonitoring();
                break;
            case "setOnMicChannelCountChanged":
                recorder.notifyChannelCount();
                break;
            case "setPreferredInputChannelCount":
                handlePreferredInputChannelCount(methodCall, result);
                return;
            default:
                result.error("METHOD_NOT_IMPLEMENTED", "RecordHandler didn't handle the " + methodCall.method + " method", null);
                return;
        }
        result.success(null);
    }

    /**
     * A missing or null channelCount gives INVALID_ARGUMENT with the text "Invalid argument for
     * setPreferredInputChannelCount". Otherwise the count is wrapped in a ChannelCount, and the
     * reply is the count of the object that setPreferredChannelCount returns, not the number
     * requested.
     */
    public final void handlePreferredInputChannelCount(MethodCall methodCall, MethodChannel.Result result) {
        Integer channelCount = methodCall.argument("channelCount");
        if (channelCount == null) {
            result.error("INVALID_ARGUMENT",
                    ErrorMessages.formatInvalidArgument(methodCall.method), null);
            return;
        }
        Object reply = recorder.setPreferredChannelCount(
                new ChannelCount(channelCount)).getCount();
        result.success(reply);
    }
}
