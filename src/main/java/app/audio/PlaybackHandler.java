package app.audio;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.os.Handler;
import android.os.Looper;

import app.audio.format.Settings;
import app.audio.format.Strength;
import app.audio2.ImportedSource;
import audio.input.MicType;
import app.audio2.SourceTarget;
import app.audio3.SpatialAudioManager;
import app.pitch.SpatialLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * --- 플러터에서 온 메시지의 실제 로직을 처리하는 곳 ---
 * Flutter 메서드 채널을 처리하는 클래스입니다.
 */
public class PlaybackHandler extends BaseHandler {
    public static final String tag = "q";
    public SpatialAudioManager player;

    public PlaybackHandler(SpatialAudioManager spatialAudioManager) {
        // Each name listed here has a case in onMethodCall. A name added here without a matching
        // case reaches the default branch and answers METHOD_NOT_IMPLEMENTED.
        supportedMethods = new String[] {
                "addTrack",
                "removeTrack",
                "setFileTrack",
                "setStartTimeTrack",
                "setTrimmedTimeTrack",
                "clearTrack",
                "addTake",
                "removeTake",
                "clearTake",
                "setStartTake",
                "setTrimmedTimeTake",
                "preparePlay",
                "startPlay",
                "awaitAudioReady",
                "stopPlay",
                "isPlaying",
                "getAudioPlaybackPosition",
                "setGain",
                "getGain",
                "setMute",
                "getMute",
                "setPlaybackReverb",
                "setPlaybackReverbSend",
                "setPlaybackComp",
                "setMixComp",
                "setMixCompRelease",
                "setMixVolume",
                "getPlayTimeStamp",
                "playVideoRecordSound",
                "setPitchCorrectionGlobalEnabled",
                "setPitchCorrectionTrackMode",
                "setPitchCorrectionGlobalParameters",
                "setPitchCorrectionTrackParameters",
                "getPitchCorrectionLatency",
                "setPlaybackEq",
                "setSeparationEnhancementMode",
                "setAudioDirectionInverted",
                "getAudioPlaybackLatency",
                "getVideoPlaybackLatency",
                "setScreenId",
                "setMetronomePath",
                "setMetronomeData"
        };
        // Not checked for null. Every handler dereferences player, so a null manager fails at the
        // first channel call rather than here.
        this.player = spatialAudioManager;
    }

    /**
     * 🚀 플러터에서 MethodChannel을 통해 전달된 모든 메시지를 가장 먼저 받는 메서드입니다.
     * call.method 값(예: "startPlay", "setPlaybackEq")을 보고 아래에 정의된
     * 각각의 처리 메서드로 일을 분배합니다.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "addTrack":
                addTrack(call, result);
                break;
            case "removeTrack":
                removeTrack(call, result);
                break;
            case "setFileTrack":
                setFileTrack(call, result);
                break;
            case "setStartTimeTrack":
                setStartTimeTrack(call, result);
                break;
            case "setTrimmedTimeTrack":
                setTrimmedTimeTrack(call, result);
                break;
            case "clearTrack":
                clearTrack(call, result);
                break;
            case "addTake":
                addTake(call, result);
                break;
            case "removeTake":
                removeTake(call, result);
                break;
            case "clearTake":
                clearTake(call, result);
                break;
            case "setStartTake":
                setStartTake(call, result);
                break;
            case "setTrimmedTimeTake":
                setTrimmedTimeTake(call, result);
                break;
            case "preparePlay":
                preparePlay(call, result);
                break;
            case "startPlay":
                startPlay(call, result);
                break;
            case "awaitAudioReady":
                awaitAudioReady(call, result);
                break;
            case "stopPlay":
                stopPlay(call, result);
                break;
            case "isPlaying":
                // Answered inline from the player state; no arguments are read or checked.
                result.success(player.isProcessing());
                break;
            case "getAudioPlaybackPosition":
                result.success(player.getProcessor().getCurrentPosition());
                break;
            case "setGain":
                setGain(call, result);
                break;
            case "getGain":
                getGain(call, result);
                break;
            case "setMute":
                setMute(call, result);
                break;
            case "getMute":
                getMute(call, result);
                break;
            case "setPlaybackReverb":
                setPlaybackReverb(call, result);
                break;
            case "setPlaybackReverbSend":
                setPlaybackReverbSend(call, result);
                break;
            case "setPlaybackComp":
                setPlaybackComp(call, result);
                break;
            case "setMixComp":
                setMixComp(call, result);
                break;
            case "setMixCompRelease":
                setMixCompRelease(call, result);
                break;
            case "setMixVolume":
                setMixVolume(call, result);
                break;
            case "getPlayTimeStamp":
                getPlayTimeStamp(call, result);
                break;
            case "playVideoRecordSound":
                playVideoRecordSound(call, result);
                break;
            case "setPitchCorrectionGlobalEnabled":
                setPitchCorrectionGlobalEnabled(call, result);
                break;
            case "setPitchCorrectionTrackMode":
                setPitchCorrectionTrackMode(call, result);
                break;
            case "setPitchCorrectionGlobalParameters":
            {
                setPitchCorrectionGlobalParameters(call, result);
            }
                break;
            case "setPitchCorrectionTrackParameters":
                setPitchCorrectionTrackParameters(call, result);
                break;
            case "getPitchCorrectionLatency":
                // Always answers 0; the player is not queried.
                Integer latencyInMilliseconds = 0;
                result.success(latencyInMilliseconds);
                break;
            case "setPlaybackEq": {
                setPlaybackEq(call, result);
            }
            break;
            case "setSeparationEnhancementMode": {
                setSeparationEnhancementMode(call, result);
            }
            break;
            case "setAudioDirectionInverted": {
                setAudioDirectionInverted(call, result);
            }
            break;
            case "getAudioPlaybackLatency":
                // Always answers 0, like the video latency below.
                Integer audioLatencyInMilliseconds = 0;
                result.success(audioLatencyInMilliseconds);
                break;
            case "getVideoPlaybackLatency":
                Integer videoLatencyInMilliseconds = 0;

                result.success(videoLatencyInMilliseconds);
                break;
            case "setScreenId": {
                setScreenId(call, result);
            }
            break;
            case "setMetronomePath":
                setMetronomePath(call, result);
                break;
            case "setMetronomeData":
                setMetronomeData(call, result);
                break;
            default:
                // Reached for any method name without a case above; the caller receives an error,
                // not a success.
                result.error("METHOD_NOT_IMPLEMENTED", "PlaybackHandler didn't handle the " + call.method + " method", null);
        }
    }

    /**
     * 피치 보정 전역 사용 여부를 설정합니다.
     */
    public final void setPitchCorrectionGlobalEnabled(MethodCall call, MethodChannel.Result result) {
        if (!call.hasArgument("enable")) {
            // replace fills the template, giving e.g. "Invalid argument for
            // setPitchCorrectionGlobalEnabled". The other handlers here build their messages the
            // same way.
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setPitchCorrectionGlobalEnabled"), null);
            return;
        }
        // Writes the static Settings.enabled directly rather than going through player, so the
        // value is shared by everything in the process that reads Settings. A present but null
        // "enable" fails at unboxing.
        boolean enable = (boolean) call.argument("enable");
        SpatialLog.debug(tag, " setPitchCorrectionGlobalEnabled  enable=" + enable);
        Settings.enabled = enable;
        result.success(null);
    }

    /**
     * 피치 보정 전역 파라미터(key, scale, freq)를 설정합니다.
     */
    public final void setPitchCorrectionGlobalParameters(MethodCall call, MethodChannel.Result result) {
        if (!call.hasArgument("key") || !call.hasArgument("scale") || !call.hasArgument("freq")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setPitchCorrectionGlobalParameters"), null);
            return;
        }
        // The channel codec delivers a Dart int as Integer when it fits in 32 bits and as Long
        // otherwise. The (int) cast accepts only Integer, so a larger value throws
        // ClassCastException. The same rule holds for every (int) argument in this class.
        int key = (int) call.argument("key");
        int scale = (int) call.argument("scale");
        int freq = (int) call.argument("freq");
        SpatialLog.debug(tag, " setPitchCorrectionGlobalParameters  key=" + key + " scale=" + scale + " freq=" + freq);
        player.setListenerPosition(key, scale, freq);
        result.success(null);
    }

    /**
     * 트랙별 피치 보정 모드를 설정합니다.
     */
    public final void setPitchCorrectionTrackMode(MethodCall call, MethodChannel.Result result) {
        if (!call.hasArgument("trackId") || !call.hasArgument("mode")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setPitchCorrectionTrackMode"), null);
            return;
        }
        int trackId = (int) call.argument("trackId");
        int mode = (int) call.argument("mode");
        SpatialLog.debug(tag, " setPitchCorrectionTrackMode  trackId=" + trackId + " mode=" + mode);
        player.setSourceMode(trackId, mode);
        result.success(null);
    }

    /**
     * 트랙별 피치 보정 파라미터(speed, depth)를 설정합니다.
     */
    public final void setPitchCorrectionTrackParameters(MethodCall call, MethodChannel.Result result) {
        if (!call.hasArgument("trackId") || !call.hasArgument("speed") || !call.hasArgument("depth")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setPitchCorrectionTrackParameters"), null);
            return;
        }
        int trackId = (int) call.argument("trackId");
        int speed = (int) call.argument("speed");
        int depth = (int) call.argument("depth");
        SpatialLog.debug(tag, " setPitchCorrectionTrackParameters  trackId=" + trackId + " speed=" + speed + " depth=" + depth);
        player.setSourcePosition(trackId, speed, depth);
        result.success(null);
    }

    /**
     * 트랙의 재생 컴프레서 프리셋을 설정합니다.
     */
    public final void setPlaybackComp(MethodCall call,  MethodChannel.Result result) {
        if(!call.hasArgument("trackId") || !call.hasArgument("preset")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setPlaybackComp"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        int preset = (int)call.argument("preset");
        SpatialLog.debug(tag, " setPlaybackComp  trackId=" + trackId + " preset " + preset);
        player.setSourceLevel(trackId, preset);
        result.success(null);
    }

    /**
     * 트랙의 재생 EQ 프리셋을 설정합니다.
     */
    public final void setPlaybackEq(MethodCall call, MethodChannel.Result result) {
        if( !call.hasArgument("preset") || !call.hasArgument("trackId")  ) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setPlaybackEq"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        int preset = (int) call.argument("preset");
        player.setSourceEffectMode(trackId, preset);
        result.success(null);
    }

    /**
     * 재생 리버브 프리셋과 wet 볼륨을 설정합니다.
     */
    public final void setPlaybackReverb(MethodCall call, MethodChannel.Result result) {
        // Takes no trackId; the preset and wet volume are passed to the player as one setting.
        if( !call.hasArgument("preset") || !call.hasArgument("wetVolume")  ) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setPlaybackReverb"), null);
            return;
        }
        int preset = (int)call.argument("preset");
        // The (double) cast needs a Double. A whole number sent from Dart as an int arrives as
        // Integer and throws ClassCastException, so callers must send e.g. 0.0 rather than 0.
        double wetVolume = (double) call.argument("wetVolume");
        SpatialLog.debug(tag, " setPlaybackReverb preset " + preset + " wetVolume " + wetVolume);
        player.setSourceDelay(preset, wetVolume);
        result.success(null);
    }

    /**
     * 트랙의 리버브 센드 볼륨을 설정합니다.
     */
    public final void setPlaybackReverbSend(MethodCall call, MethodChannel.Result result) {
        if(!call.hasArgument("trackId") || !call.hasArgument("volume")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setPlaybackReverbSend"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        // The channel's Double is narrowed to float, so precision beyond float is lost. The cast
        // needs a Double in the same way as a double argument.
        float volume = ((Double)call.argument("volume")).floatValue();
        SpatialLog.debug(tag, " setPlaybackReverbSend trackId " + trackId + " volume " + volume);
        player.setSourceSpread(trackId, volume);
        result.success(null);
    }

    public final void setScreenId(MethodCall call, MethodChannel.Result result) {
        if (!call.hasArgument("screenId")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setScreenId"), null);
            return;
        }
        int screenId = (int)call.argument("screenId");
        SpatialLog.debug(tag, "setScreen  screenId=" + screenId);
        player.setOutputMode(screenId);
        result.success(null);
    }

    public final void setSeparationEnhancementMode(MethodCall call, MethodChannel.Result result) {

        if(!call.hasArgument("trackId") || !call.hasArgument("mode")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setSeparationEnhancementMode"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        int mode = (int)call.argument("mode");
        // fromLevel yields null for a level with no matching Strength. The check below rejects
        // such a level before anything is applied to the track.
        Strength strength = Strength.fromLevel(mode);
        if (strength == null) {
            result.error("INVALID_ARGUMENT", "Invalid separation enhancement mode: " + mode, null);
            return;
        }
        player.setSourceFormat(trackId, strength);
        result.success(null);
    }

    public final void setAudioDirectionInverted(MethodCall call, MethodChannel.Result result) {

        if(!call.hasArgument("trackId") || !call.hasArgument("inverted")) {
            // The message is built from call.method, which is the same name the switch matched.
            result.error("INVALID_ARGUMENT", ErrorMessages.formatInvalidArgument(call.method), null);
            return;
        }

        int trackId = (int)call.argument("trackId");
        boolean inverted = (boolean)call.argument("inverted");
        player.setSourceLooping(trackId, inverted);

        result.success(null);
    }

    /**
     * 메트로놈 사운드 파일 경로를 설정합니다.
     */
    public final void setMetronomePath(MethodCall call, MethodChannel.Result result) {
        // Both paths are required and are passed on together as strings. Their existence is not
        // checked here.
        if(!call.hasArgument("normalPath") || !call.hasArgument("accentPath")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setMetronomePath"), null);
            return;
        }
        String normalPath = (String)call.argument("normalPath");
        String accentPath = (String)call.argument("accentPath");
        player.setDeviceConfig(normalPath, accentPath);
        result.success(null);
    }

    /**
     * 메트로놈의 설정을 변경합니다.
     */
    public final void setMetronomeData(MethodCall call, MethodChannel.Result result) {
        if(!call.hasArgument("enable") || !call.hasArgument("volume") || !call.hasArgument("beatTypeIndex")
                || !call.hasArgument("accentEnable") || !call.hasArgument("countInNumber") || !call.hasArgument("bpm")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setMetronomeData"), null);
            return;
        }
        // All six arguments are required before anything is read, so the metronome settings are
        // applied together or not at all.
        boolean enable = (boolean)call.argument("enable");
        double volume=  (double)call.argument("volume");
        int beatTypeIndex = (int)call.argument("beatTypeIndex");
        boolean accentEnable = (boolean)call.argument("accentEnable");
        int countInNumber = (int)call.argument("countInNumber");
        // Like volume, bpm must arrive as a Dart double, e.g. 120.0 rather than 120.
        double bpm = (double)call.argument("bpm");
        player.setSpatialConfig(enable, volume, beatTypeIndex, accentEnable, countInNumber, bpm);
        result.success(null);
    }

    // ------------------------------------------------------------------------
    // Audio track 관련 메서드 구현
    // ------------------------------------------------------------------------

    /**
     * 'addTrack' 메서드 호출을 처리합니다.
     * 플러터 쪽에서 주어진 trackId와 URL을 사용하여 오디오 트랙을 추가합니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void addTrack(MethodCall call, MethodChannel.Result result) {
        // trackId와 url의 인자 반환 및 확인
        if (!call.hasArgument("trackId") || !call.hasArgument("url")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "addTrack"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        String url = (String)call.argument("url");
        // An empty url still adds the track, but with a null source instead of a file. A url
        // argument that is present but null fails at isEmpty with a NullPointerException.
        ImportedSource audio = url.isEmpty() ? null : new ImportedSource(new File(url));
        player.addSource(trackId, audio);
        result.success(null);
    }


    /**
     * 'removeTrack' 메서드 호출을 처리합니다.
     * 지정된 trackId를 가진 오디오 트랙을 제거합니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void removeTrack(MethodCall call, MethodChannel.Result result) {
        // trackId의 인자 반환 및 확인
        if (!call.hasArgument("trackId")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "removeTrack"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        player.removeSource(trackId);
        result.success(null);
    }

    /**
     * 'setFileTrack' 메서드 호출을 처리합니다.
     * 지정된 trackId에 대해 제공된 URL에서 오디오 파일을 설정합니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void setFileTrack(MethodCall call, MethodChannel.Result result) {
        // trackId와 url의 인자 반환 및 확인
        if (!call.hasArgument("trackId") || !call.hasArgument("url")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setFileTrack"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        String url = (String)call.argument("url");
        player.setSourceActive(trackId, url);
        result.success(null);
    }

    /**
     * 'setStartTimeTrack' 메서드 호출을 처리합니다.
     * 지정된 trackId에 대해 제공된 시작 시간을 설정합니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void setStartTimeTrack(MethodCall call, MethodChannel.Result result) {
        // trackId와 startTimeMs의 인자 반환 및 확인
        if (!call.hasArgument("trackId") || !call.hasArgument("startTimeMs")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setStartTimeTrack"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        int startTimeMs = (int)call.argument("startTimeMs");
        player.setSourceTimestamp(trackId, startTimeMs);
        result.success(null);
    }

    /**
     * 'setTrimmedTimeTrack' 메서드 호출을 처리합니다.
     * 지정된 트랙에 대해 잘라낼 시간을 설정합니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void setTrimmedTimeTrack(MethodCall call, MethodChannel.Result result) {
        // trackId, startTimeList, endTimeList의 인자 반환 및 확인
        if (!call.hasArgument("trackId") || !call.hasArgument("startTimeList") || !call.hasArgument("endTimeList") ) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setTrimmedTimeTrack"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        List<Integer> startTimeList = call.argument("startTimeList");
        List<Integer> endTimeList = call.argument("endTimeList");

        // Each list is unboxed element by element into an int[], so a null element throws a
        // NullPointerException. The two arrays are passed as given, with no length or order check
        // here. For example, [0, 5000] and [1000, 8000] reach the player unchanged.
        player.setSourceFrames(trackId, startTimeList.stream().mapToInt(Integer::intValue).toArray(),  endTimeList.stream().mapToInt(Integer::intValue).toArray());

        result.success(null);
    }

    /**
     * 'clearTrack' 메서드 호출을 처리합니다.
     * 모든 오디오 트랙을 지웁니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void clearTrack(MethodCall call, MethodChannel.Result result) {
        player.clearSources();
        result.success(null);
    }


    /**
     * 'addTake' 메서드 호출을 처리합니다.
     * 플러터 쪽에서 지정된 트랙 ID, 테이크 ID, URL, 마이크 타입을 사용하여 오디오 테이크를 추가합니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void addTake(MethodCall call, MethodChannel.Result result) {
        // trackId, takeId, url, micType의 인자 반환 및 확인
        if (!call.hasArgument("trackId") || !call.hasArgument("takeId")
                || !call.hasArgument("url") || !call.hasArgument("micType")) {
            result.error("INVALID_ARGUMENT", ErrorMessages.formatInvalidArgument(call.method), null);
            return;
        }

        // 각각의 파라미터 값 추출
        int trackId = (int)call.argument("trackId");  // 트랙 ID
        int takeId = (int)call.argument("takeId");  // 테이크 ID
        String url = (String)call.argument("url");  // 오디오 파일의 URL
        int micTypeId = (int)call.argument("micType");  //마이크 타입 ID 로 우리가 정의한 값
        // A micType id with no matching MicType is rejected below, so no take is created for it.
        MicType micType = MicType.fromId(micTypeId); // micType을 변환합니다.

        if (micType == null) {
            result.error("INVALID_ARGUMENT", "Invalid mic type: " + micTypeId, null);
            return;
        }

        // 파일 경로로부터 File 객체를 생성합니다.
        File file = new File(url);

        // SourceTarget 인스턴스를 생성합니다.
        SourceTarget audio = new SourceTarget(file, micType);

        // player 객체를 통해 트랙에 테이크를 지정합니다.
        player.setSourceTarget(trackId, takeId, audio);

        result.success(null);
    }

    /**
     * 'removeTake' 메소드 호출을 처리합니다.
     * 지정된 트랙에서 지정된 테이크를 제거합니다.
     *
     * @param call 메소드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void removeTake(MethodCall call, MethodChannel.Result result) {
        // trackId와 takeId의 인자 반환 및 확인
        if (!call.hasArgument("trackId") || !call.hasArgument("takeId")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "removeTake"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        int takeId = (int)call.argument("takeId");
        player.setSourceIndex(trackId, takeId);
        result.success(null);
    }

    /**
     * 'clearTake' 메소드 호출을 처리합니다.
     * 지정된 트랙의 테이크를 모두 지웁니다.
     *
     * @param call 메소드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void clearTake(MethodCall call, MethodChannel.Result result) {
        // trackId의 인자 반환 및 확인
        if (!call.hasArgument("trackId")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "clearTake"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        player.releaseSource(trackId);
        result.success(null);
    }

    /**
     * 'setStartTake' 메소드 호출을 처리합니다.
     * 지정된 트랙의 테이크에 대해 시작 시간을 설정합니다.
     *
     * @param call 메소드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void setStartTake(MethodCall call, MethodChannel.Result result) {
        // trackId, takeId, startTimeMs의 인자 반환 및 확인
        if (!call.hasArgument("trackId") || !call.hasArgument("takeId") || !call.hasArgument("startTimeMs") ) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setStartTake"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        int takeId = (int)call.argument("takeId");
        int startTimeMs = (int)call.argument("startTimeMs");

        player.setTakeStartTrackMs(trackId, takeId, startTimeMs);

        result.success(null);
    }

    /**
     * 'setTrimmedTimeTake' 메소드 호출을 처리합니다.
     * 지정된 트랙의 테이크에 대해 잘라낼 시간을 설정합니다.
     *
     * @param call 메소드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void setTrimmedTimeTake(MethodCall call, MethodChannel.Result result) {
        // trackId, takeId, startTimeList, endTimeList의 인자 반환 및 확인
        if (!call.hasArgument("trackId") || !call.hasArgument("takeId") || !call.hasArgument("startTimeList") || !call.hasArgument("endTimeList") ) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setTrimmedTimeTake"), null);
            return;

        }
        int trackId = (int)call.argument("trackId");
        int takeId = (int)call.argument("takeId");
        List<Integer> startTimeList = call.argument("startTimeList");
        List<Integer> endTimeList = call.argument("endTimeList");

        // Same conversion as for tracks: a null element throws, and the start and end arrays are
        // not compared with each other here.
        player.setSourceChannelMap(trackId, takeId, startTimeList.stream().mapToInt(Integer::intValue).toArray(),  endTimeList.stream().mapToInt(Integer::intValue).toArray());

        result.success(null);
    }

    // ------------------------------------------------------------------------
    // Audio play 관련 메서드 구현
    // ------------------------------------------------------------------------

    /**
     * 'preparePlay' 메서드 호출을 처리합니다.
     * 플러터 쪽에서 제공된 재생 시간을 사용하여 재생을 준비합니다.
     */
    public final void preparePlay(MethodCall call, MethodChannel.Result result) {
        // playTimeMs의 인자 반환 및 확인
        if (!call.hasArgument("playTimeMs")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "preparePlay"), null);
            return;
        }
        int playTimeMs = (int)call.argument("playTimeMs");
        player.startPlayback(playTimeMs);
        result.success(null);
    }

    /**
     * 'awaitAudioReady' 메서드 호출을 처리합니다.
     * 'startPlay'가 호출된 후 오디오 재생이 시작되었는지 확인합니다.
     */
    public final void awaitAudioReady(MethodCall call, MethodChannel.Result result) {
        // 메인 스레드에서 핸들러를 생성
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // 결과가 한 번만 전달되도록 하는 플래그
        final AtomicBoolean isHandled = new AtomicBoolean(false);

        // 타임아웃이 발생하면 결과를 "timedOut"으로 반환
        Runnable timeoutRunnable = () -> {
            // The timeout runs on the main thread and the start callback on the render thread, so
            // either can come first. compareAndSet lets only the first one reply, because a
            // MethodChannel.Result may be answered only once.
            if (isHandled.compareAndSet(false, true)) {
                result.success("timedOut");
            }
        };

        // 재생 시작이 완료되면 타임아웃을 취소하고 "started" 결과를 반환
        Runnable[] timeoutRef = new Runnable[1];
        // One-element holder giving the start callback a fixed reference to the exact Runnable
        // that is posted below.
        timeoutRef[0] = timeoutRunnable;

        Runnable onAudioStarted = () -> {
            // 성공적으로 재생이 시작되었으므로, 다른 콜백도 실행되지 않도록 상태를 바꿈
            if (isHandled.compareAndSet(false, true)) {
                // Removes the same Runnable instance that was given to postDelayed, so a pending
                // timeout is dropped. If the timeout already ran, it has taken the flag and this
                // branch is never entered.
                mainHandler.removeCallbacks(timeoutRef[0]);
                // onAudioStarted runs on the render thread, so the reply is posted back to the
                // main looper, where Flutter expects channel results to be sent.
                mainHandler.post(() -> result.success("started"));
            }
        };

        // 1.5초 후에 타임아웃 발동
        mainHandler.postDelayed(timeoutRunnable, 1500);
        // 재생 쓰레드에서 재생 시작 콜백을 등록
        player.runOnRenderThread(onAudioStarted);
    }

    /**
     * 'startPlay' 메서드 호출을 처리합니다.
     * 오디오 재생을 시작합니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void startPlay(MethodCall call, MethodChannel.Result result) {
        player.startRendering();
        result.success(null);
    }

    /**
     * 'stopPlay' 메서드 호출을 처리합니다.
     * 오디오 재생을 중지합니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void stopPlay(MethodCall call, MethodChannel.Result result) {
        player.stopRendering();
        result.success(null);
    }

    /**
     * 'getPlayTimeStamp' 메서드 호출을 처리합니다.
     * 재생 중인 오디오 트랙의 타임스탬프를 가져옵니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void getPlayTimeStamp(MethodCall call, MethodChannel.Result result) {
        SpatialLog.debug(tag, "getPlayTimeStamp");
        // trackId의 인자 반환 및 확인
        if (!call.hasArgument("trackId")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "getPlayTimeStamp"), null);
            return;
        }
        result.success(player.getPlaybackPosition());
    }

    /**
     * 비디오 녹화 사운드 요청을 처리합니다.
     * 인자만 확인하고 별도의 동작은 하지 않습니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void playVideoRecordSound(MethodCall call, MethodChannel.Result result) {
        if (!call.hasArgument("isStart")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "playVideoRecordSound"), null);
            return;
        }
        result.success(null);
    }

    // ------------------------------------------------------------------------
    // Audio effect 관련 메서드 구현
    // ------------------------------------------------------------------------

    /**
     * 지정된 트랙의 이득을 설정합니다.
     */
    public final void setGain(MethodCall call, MethodChannel.Result result) {
        if(!call.hasArgument("trackId") || !call.hasArgument("gain")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setGain"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        // Narrowed from Double to float before it reaches the player. An int sent from Dart throws
        // ClassCastException here.
        float gain = ((Double)call.argument("gain")).floatValue();

        SpatialLog.debug("PlaybackHandler", "trackId " + trackId + " gain " + gain);
        player.setSourceVolume(trackId, gain);
        result.success(null);
    }

    /**
     * 지정된 트랙의 이득을 가져옵니다.
     */
    public final void getGain(MethodCall call, MethodChannel.Result result) {
        if(!call.hasArgument("trackId")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "getGain"), null);
            return;
        }
        int trackId = (int)call.argument("trackId");
        result.success(player.getSourceVolume(trackId));
    }

    /**
     * 트랙의 음소거 설정을 변경합니다.
     */
    public final void setMute(MethodCall call, MethodChannel.Result result) {
        if(!call.hasArgument("mute")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setMute"), null);
            return;
        }
        boolean mute = (boolean)call.argument("mute");
        SpatialLog.debug("PlaybackHandler", "mute " + mute);

        // -1 stands for an absent id, so a caller that sends -1 explicitly takes the same branch
        // as one that leaves the id out. An id that is present but null passes hasArgument and
        // fails when unboxed.
        int trackId = (call.hasArgument("trackId")) ? (int)call.argument("trackId") : -1;
        int takeId = (call.hasArgument("takeId")) ? (int)call.argument("takeId") : -1;

        // trackId와 takeId가 모두 제공되지 않은 경우 setAllMute 함수 호출
        if (trackId == -1 && takeId == -1) {
            SpatialLog.debug("PlaybackHandler", "setAllMute");
            player.setAllSourcesBypassed(mute);
        }
        else if(takeId == -1) { // 'takeId'가 제공되지 않은 경우 setTrackMute 함수 호출
            SpatialLog.debug("PlaybackHandler", "setTrackMute");
            player.setSourceBypass(trackId, mute);
        }
        else if(trackId != -1 && takeId != -1){ // 'trackId'와 'takeId'가 모두 유효한 경우 트랙의 특정 테이크에만 음소거 적용
            SpatialLog.debug("PlaybackHandler", "trackId " + trackId + " takeId " + takeId +   "setTakeMute " + mute);
            // The mute flag is passed unchanged as the last argument.
            player.setSourceChannelEnabled(trackId, takeId, mute);
        }
        result.success(null);
    }

    /**
     * 트랙의 음소거 설정을 가져옵니다.
     */
    public final void getMute(MethodCall call, MethodChannel.Result result) {
        if(!call.hasArgument("trackId")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "getMute"), null);
            return;
        }
        // The reply is the player's value for this track; no take id is read.
        int trackId = (int)call.argument("trackId");
        result.success(player.isSourceActive(trackId));
    }

    /**
     * 전체 볼륨을 설정합니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void setMixVolume(MethodCall call, MethodChannel.Result result) {
        if(!call.hasArgument("volume")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setMixVolume"), null);
            return;
        }
        // Same Double-to-float narrowing as for track gain. An integer volume sent from Dart is
        // rejected by the cast.
        float volume = ((Double)call.argument("volume")).floatValue();
        player.setVolume(volume);
        result.success(null);
    }

    /**
     * 믹스 컴프레서의 릴리즈 시간을 설정합니다.
     */
    public final void setMixCompRelease(MethodCall call, MethodChannel.Result result) {
        if(!call.hasArgument("time")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setMixCompRelease"), null);
            return;
        }
        int time = (int)call.argument("time");
        SpatialLog.debug(tag, " setMixCompRelease  time=" + time);
        player.setOutputChannels(time);
        result.success(null);
    }

    /**
     * 믹스 컴프레서 사용 여부를 설정합니다.
     *
     * @param call 메서드 호출 정보와 인자를 포함하는 객체
     * @param result 처리 결과를 전달하기 위한 객체
     */
    public final void setMixComp(MethodCall call, MethodChannel.Result result) {
        if(!call.hasArgument("enable")) {
            result.error("INVALID_ARGUMENT", "Invalid argument for %s".replace("%s", "setMixComp"), null);
            return;
        }
        boolean enable = (boolean)call.argument("enable");
        SpatialLog.debug(tag, " setMixComp  enable=" + enable);
        player.setSpatialEnabled(enable);
        result.success(null);
    }
}
