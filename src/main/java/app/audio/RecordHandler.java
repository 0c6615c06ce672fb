package app.audio;

import E3.i_2;
import app.audio.format.ChannelCount;
import audio.input.MicRecorder;
import audio.input.MicType;
import audio.input.RecorderException;
import audio.monitor.AudioRouteManager;
import app.pitch.SpatialLog;

import java.util.concurrent.CompletableFuture;

/**
 * Cases that break share result.b(null) at the end. Cases that return have either answered already
 * or passed result on: stopRec, selectMic, setPreferredInputChannelCount.
 */
public class RecordHandler extends BaseHandler {

    public static final String LOG_TAG = "t";

    public MicRecorder recorder;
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
    public void onMethodCall(i_2 methodCall, E3.j_2.d_2 result) {
        switch (methodCall.a) {
            case "prepareRec":
                // Without "url" the output path stays unchanged and INVALID_ARGUMENT is returned.
                if (methodCall.c("url")) {
                    recorder.setOutputPath((String) methodCall.a("url"));
                } else {
                    result.a("INVALID_ARGUMENT", "Invalid argument for prepareRec", null);
                    return;
                }
                break;
            case "startRec":
                // Only RecorderException is caught. It is logged and returned as LOGIC_ERROR
                // carrying its message.
                try {
                    recorder.startRecording();
                } catch (RecorderException e) {
                    SpatialLog.error(LOG_TAG, "startRec: mic initialization failed", e);
                    result.a("LOGIC_ERROR", "Microphone initialization failed: "+ e.getMessage(), null);
                    return;
                }
                break;
            case "stopRec":
                // result is handed to the recorder. Returning here stops the shared result.b(null)
                // from answering a second time.
                recorder.stopRecording(result);
                return;
            case "isRecording":
                result.b(recorder.isRecording());
                return;
            case "getRecTimeStamp":
                result.b(recorder.getRecTimestamp());
                SpatialLog.debug(LOG_TAG, " getRecTimestamp return");
                return;
            case "selectMic":
                // There are three checks in order: the key exists, the value is an Integer, and
                // MicType.fromId knows the id. Each failure gives the same INVALID_ARGUMENT
                // message.
                if (!methodCall.c("micType")) {
                    result.a("INVALID_ARGUMENT", "Invalid argument for selectMic", null);
                } else {
                    Object obj = methodCall.a("micType");
                    if (!(obj instanceof Integer)) {
                        result.a("INVALID_ARGUMENT", "Invalid argument for selectMic", null);
                    } else {
                        MicType micType = MicType.fromId((Integer)obj);
                        if (micType == null) {
                            result.a("INVALID_ARGUMENT", "Invalid argument for selectMic", null);
                        } else {
                            CompletableFuture<Boolean> selectFuture = recorder.selectMic2(micType);
                            // The headset preference is set right after selectMic2 starts, without
                            // waiting for its outcome. Only EXTERNAL sets it to true.
                            boolean preferHeadset = micType == MicType.EXTERNAL;
                            micController.setPreferHeadset(preferHeadset);
                            // An exceptional completion is logged and answered as false, not as an
                            // error, so callers see it the same as an unsuccessful selection.
                            selectFuture.handle((success, throwable) -> {
                                if (throwable == null) {
                                    result.b(success);
                                } else {
                                    SpatialLog.error(LOG_TAG, "Exception in selectMic", throwable);
                                    result.b(false);
                                }
                                return null;
                            });
                            return;
                        }
                    }
                }
                // Every branch above has already answered result.
                return;
            case "getInputLatencyMs":
                // getInputLatencyMs answers with recorder.getStatus().
                result.b(recorder.getStatus());
                return;
            case "startAudioLevelMonitoring":
                try {
                    recorder.startLevelMonitoring();
                } catch (RecorderException e) {
                    SpatialLog.error(LOG_TAG, "startAudioLevelMonitoring: mic initialization failed", e);
                    result.a("LOGIC_ERROR", "Microphone initialization failed: "+ e.getMessage(), null);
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
                result.a("METHOD_NOT_IMPLEMENTED", "RecordHandler didn't handle the " + methodCall.a + " method", null);
                return;
        }
        result.b(null);
    }

    public final void handlePreferredInputChannelCount(i_2 methodCall, E3.j_2.d_2 result) {
        Integer channelCount = methodCall.a("channelCount");
        // A missing channelCount gives INVALID_ARGUMENT naming the called method. The recorder is
        // left untouched.
        if (channelCount == null) {
            result.a("INVALID_ARGUMENT",
                    ErrorMessages.formatInvalidArgument(methodCall.a), null);
            return;
        }
        Object reply = recorder.setPreferredChannelCount(
                new ChannelCount(channelCount)).getResult();
        result.b(reply);
    }
}
