/*
 * Hosts the Flutter UI and exposes native features to it over two method channels. It also
 * attaches a thumbnail handler and a country channel plugin. On the main channel, calls open a
 * storage folder in the document viewer, list files, request a media scan, or play one of two
 * recording prompt sounds. On the beat channel, calls create, drive and destroy a BeatSoundPlayer.
 * The prompt players are built from app assets in onCreate. Playing the start prompt answers
 * Flutter only after playback completes or a timeout fires, whichever comes first. onDestroy
 * cancels pending main-thread callbacks and releases every player and handler it owns.
 */
package jp.co.draratro.hes.spatial.av.tool;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import kotlin.io.CloseableKt;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

import tools.BeatSoundPlayer;
import tools.FileListHelper;

import app.thumbnail.ThumbnailHandler;

import country.CountryChannelPlugin;

public final class MainActivity extends FlutterActivity {
    private static final String BEAT_SOUND_CHANNEL_NAME = "beat_sound";
    private static final String CHANNEL_NAME = "spatial_av_tool_channel";
    private static final String DEFAULT_STORAGE_PATH = "/storage/emulated/0";
    private static final String DESTROY_METHOD = "destroy";
    private static final String DOCUMENTS_URI_PREFIX = "content://com.android.externalstorage.documents/document/primary:";
    private static final String DOCUMENT_MIME_TYPE = "vnd.android.document/directory";
    private static final String FILE_LIST_DIRECTORY_METHOD = "fileListDirectory";
    private static final String GET_PLAY_TIME_STAMP_METHOD = "getPlayTimeStamp";
    private static final String INIT_METHOD = "init";
    private static final String OPEN_PRESET_DIRECTORY_METHOD = "openPresetDirectory";
    private static final String PLAY_ACCENTED_METHOD = "playAccented";
    private static final String PLAY_NORMAL_METHOD = "playNormal";
    private static final String PLAY_RECORD_SOUND_METHOD = "playRecordSound";
    private static final String RESET_TIME_STAMP_METHOD = "resetTimeStamp";
    private static final String SCAN_FILE_METHOD = "scanFile";
    private static final String SET_VOLUME_METHOD = "setVolume";
    private static final String START_SOUND_ASSET = "flutter_assets/assets/sound/RecStart.wav";
    private static final String STOP_SOUND_ASSET = "flutter_assets/assets/sound/RecStop.wav";
    public static final Companion Companion = new Companion(null);
    /**
     * Null until an "init" call succeeds, replaced on each later init, and set back to null by
     * "destroy" and onDestroy.
     */
    public BeatSoundPlayer beatSound;
    /**
     * Created by prepareSounds in onCreate; either prompt player stays null if its creation fails,
     * and playRecordSound then answers false.
     */
    public MediaPlayer startSoundPlayer;
    public MediaPlayer stopSoundPlayer;
    public ThumbnailHandler thumbnailHandler;
    public final String pathArgument = "path";
    public final String accentedPathArgument = "accentedPath";
    public final String volumeArgument = "audioVolume";
    /**
     * Runs the start-prompt timeout on the main looper; onDestroy removes everything still queued
     * on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Instance copies of the constants, used by the dispatch comparisons below.
     */
    public final String channelName = CHANNEL_NAME;
    public final String openPresetDirectoryMethod = OPEN_PRESET_DIRECTORY_METHOD;
    public final String fileListDirectoryMethod = FILE_LIST_DIRECTORY_METHOD;
    public final String scanFileMethod = SCAN_FILE_METHOD;
    public final String documentUriPrefix = DOCUMENTS_URI_PREFIX;
    public final String documentMimeType = DOCUMENT_MIME_TYPE;
    public final String defaultStoragePath = DEFAULT_STORAGE_PATH;
    public final String beatSoundChannelName = BEAT_SOUND_CHANNEL_NAME;
    public final String playRecordSoundMethod = PLAY_RECORD_SOUND_METHOD;
    public final String startSoundAsset = START_SOUND_ASSET;
    public final String stopSoundAsset = STOP_SOUND_ASSET;
    public final String initMethod = INIT_METHOD;
    public final String playNormalMethod = PLAY_NORMAL_METHOD;
    public final String playAccentedMethod = PLAY_ACCENTED_METHOD;
    public final String setVolumeMethod = SET_VOLUME_METHOD;
    public final String resetTimeStampMethod = RESET_TIME_STAMP_METHOD;
    public final String getPlayTimeStampMethod = GET_PLAY_TIME_STAMP_METHOD;
    public final String destroyMethod = DESTROY_METHOD;

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Routes main-channel calls by method name, and each branch answers the result exactly once.
     * areEqual is null-safe, so a call without a method name ends in notImplemented.
     */
    public static final void handleChannelCall(MainActivity mainActivity, MethodCall methodCall, MethodChannel.Result methodChannelResult) throws UnsupportedEncodingException {
        String method = methodCall.method;
        if (Intrinsics.areEqual(method, mainActivity.openPresetDirectoryMethod)) {
            String path = (String) methodCall.argument(mainActivity.pathArgument);
            if (path != null) {
                // Every occurrence of the storage root is removed and the rest is URL-encoded so
                // it can be appended to the document URI prefix. For example,
                // "/storage/emulated/0/Music/Presets" becomes "/Music/Presets" and then
                // "%2FMusic%2FPresets".
                // URLEncoder writes a space as '+', which the document URI would keep as a
                // plus sign, so spaces become "%20".
                String encode = URLEncoder.encode(path.replace(mainActivity.defaultStoragePath, ""), "UTF-8").replace("+", "%20");
                mainActivity.openDirectory(encode);
                methodChannelResult.success(Boolean.TRUE);
                return;
            }
            // A call with no "path" argument is answered with INVALID_PATH, and no viewer is
            // opened.
            methodChannelResult.error("INVALID_PATH", "path error", null);
            return;
        }
        if (Intrinsics.areEqual(method, mainActivity.fileListDirectoryMethod)) {
            FileListHelper fileListHelper = FileListHelper.INSTANCE;
            Context context = mainActivity.getContext();
            // The list from FileListHelper is returned as is; the false flag is passed through
            // unchanged.
            methodChannelResult.success(fileListHelper.getFileList(context, false));
            return;
        }
        if (Intrinsics.areEqual(method, mainActivity.scanFileMethod)) {
            String filePath = (String) methodCall.argument(mainActivity.pathArgument);
            if (filePath != null) {
                // No MIME types and no callback are given, so success means the scan was
                // requested, not that it has finished.
                MediaScannerConnection.scanFile(mainActivity.getContext(), new String[]{filePath}, null, null);
                methodChannelResult.success(Boolean.TRUE);
                return;
            }
            methodChannelResult.error("INVALID_PATH", "filePath is null", null);
            return;
        }
        if (Intrinsics.areEqual(method, mainActivity.playRecordSoundMethod)) {
            Boolean isStart = (Boolean) methodCall.argument("isStart");
            // A missing isStart plays the stop prompt. playRecordSound answers the result itself,
            // possibly later for the start prompt.
            mainActivity.playRecordSound(isStart != null ? isStart.booleanValue() : false, methodChannelResult);
            return;
        }
        methodChannelResult.notImplemented();
    }

    /**
     * "init" builds a fresh player here, and the six other beat methods go to handleBeatSoundCall,
     * which rejects them until a player exists.
     */
    public static final void handleBeatCall(MainActivity mainActivity, MethodCall methodCall, MethodChannel.Result methodChannelResult) {
        String method = methodCall.method;
        if (Intrinsics.areEqual(method, mainActivity.initMethod)) {
            String pathValue = (String) methodCall.argument(mainActivity.pathArgument);
            // Missing sound paths become empty strings and are passed to init as they are.
            String normalPath = pathValue == null ? "" : pathValue;
            String accentedPathValue = (String) methodCall.argument(mainActivity.accentedPathArgument);
            String accentedPath = accentedPathValue == null ? "" : accentedPathValue;
            Double volumeValue = (Double) methodCall.argument(mainActivity.volumeArgument);
            // An absent volume defaults to 0.5. The allowed range is 0.0 to 1.0 inclusive, so 1.2
            // is answered with INVALID_VOLUME and the current player is kept.
            float volume = (float) (volumeValue != null ? volumeValue.doubleValue() : 0.5d);
            if (0.0f <= volume && volume <= 1.0f) {
                BeatSoundPlayer previousPlayer = mainActivity.beatSound;
                // The old player is destroyed before being replaced, so a second init does not
                // leave two players alive.
                if (previousPlayer != null) {
                    previousPlayer.destroy();
                }
                BeatSoundPlayer beatSoundPlayer = new BeatSoundPlayer();
                mainActivity.beatSound = beatSoundPlayer;
                beatSoundPlayer.init(normalPath, accentedPath, volume);
                methodChannelResult.success(Boolean.TRUE);
                return;
            }
            methodChannelResult.error("INVALID_VOLUME", "volume must be between 0.0-1.0", null);
            return;
        }
        if (Intrinsics.areEqual(method, mainActivity.playNormalMethod) || Intrinsics.areEqual(method, mainActivity.playAccentedMethod) || Intrinsics.areEqual(method, mainActivity.setVolumeMethod) || Intrinsics.areEqual(method, mainActivity.resetTimeStampMethod) || Intrinsics.areEqual(method, mainActivity.getPlayTimeStampMethod) || Intrinsics.areEqual(method, mainActivity.destroyMethod)) {
            mainActivity.handleBeatSoundCall(methodCall, methodChannelResult);
        } else {
            methodChannelResult.notImplemented();
        }
    }

    /**
     * Builds a ready-to-start player for one asset. The attributes are set before the data source,
     * and the asset descriptor is closed on both the success and failure paths, with the original
     * exception rethrown. prepare() runs synchronously, so start() can be called later without
     * waiting. Any failure releases the player before rethrowing, so callers never get a
     * half-built player.
     */
    public final MediaPlayer createPlayer(String assetPath, AudioAttributes audioAttributes) throws IOException {
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
            try {
                mediaPlayer.setAudioAttributes(audioAttributes);
                mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                Unit unit = Unit.INSTANCE;
            } catch (Throwable th) {
                CloseableKt.closeFinally(assetFileDescriptor, th);
                throw th;
            }
            CloseableKt.closeFinally(assetFileDescriptor, null);
            mediaPlayer.prepare();
            AudioDeviceInfo preferredDevice = findPreferredDevice();
            if (preferredDevice != null) {
                mediaPlayer.setPreferredDevice(preferredDevice);
            }
            return mediaPlayer;
        } catch (Exception e) {
            mediaPlayer.release();
            throw e;
        }
    }

    /**
     * Returns null when the audio service is unavailable or no device matches; callers then leave
     * the routing as it is.
     */
    public final AudioDeviceInfo findPreferredDevice() {
        Object systemService = getSystemService("audio");
        AudioManager audioManager = systemService instanceof AudioManager ? (AudioManager) systemService : null;
        if (audioManager == null) {
            return null;
        }
        // Output devices only; the built-in speaker is preferred.
        AudioDeviceInfo[] devices = audioManager.getDevices(2);
        for (AudioDeviceInfo audioDeviceInfo : devices) {
            if (audioDeviceInfo.getType() == 2) {
                return audioDeviceInfo;
            }
        }
        return null;
    }

    /**
     * Timeout path of the start prompt. The flag lets only the first of timeout or completion
     * answer the call, and the completion listener is dropped so a late completion cannot answer
     * again.
     */
    public static final void onRecordSoundTimeout(AtomicBoolean atomicBoolean, MediaPlayer mediaPlayer, MethodChannel.Result methodChannelResult) {
        if (atomicBoolean.compareAndSet(false, true)) {
            mediaPlayer.setOnCompletionListener(null);
            methodChannelResult.success(Boolean.TRUE);
        }
    }

    public static final void onRecordSoundCompletion(MainActivity mainActivity, Runnable runnable, AtomicBoolean atomicBoolean, MediaPlayer mediaPlayer, MethodChannel.Result methodChannelResult, MediaPlayer mediaPlayer2) {
        // The pending timeout is cancelled before the guarded reply, so it does not run after
        // completion has answered.
        mainActivity.mainHandler.removeCallbacks(runnable);
        if (atomicBoolean.compareAndSet(false, true)) {
            mediaPlayer.setOnCompletionListener(null);
            methodChannelResult.success(Boolean.TRUE);
        }
    }

    /**
     * Handles every beat method except init. Without a player, for example before init or after
     * destroy, every call is answered with NOT_INITIALIZED.
     */
    public final void handleBeatSoundCall(MethodCall methodCall, MethodChannel.Result methodChannelResult) {
        BeatSoundPlayer beatSoundPlayer = this.beatSound;
        if (beatSoundPlayer == null) {
            methodChannelResult.error("NOT_INITIALIZED", "BeatSound not initialized", null);
            return;
        }
        String method = methodCall.method;
        if (Intrinsics.areEqual(method, this.playNormalMethod)) {
            if (beatSoundPlayer != null) {
                beatSoundPlayer.playNormal();
            }
            methodChannelResult.success(Boolean.TRUE);
            return;
        }
        if (Intrinsics.areEqual(method, this.playAccentedMethod)) {
            if (beatSoundPlayer != null) {
                beatSoundPlayer.playAccented();
            }
            methodChannelResult.success(Boolean.TRUE);
            return;
        }
        if (Intrinsics.areEqual(method, this.setVolumeMethod)) {
            Double volumeValue = (Double) methodCall.argument(this.volumeArgument);
            // Same rule as in init: the default is 0.5, the range is 0.0 to 1.0, and an invalid
            // value keeps the previous volume.
            float volume = (float) (volumeValue != null ? volumeValue.doubleValue() : 0.5d);
            if (0.0f <= volume && volume <= 1.0f) {
                if (beatSoundPlayer != null) {
                    beatSoundPlayer.setVolume(volume);
                }
                methodChannelResult.success(Boolean.TRUE);
                return;
            }
            methodChannelResult.error("INVALID_VOLUME", "volume must be between 0.0-1.0", null);
            return;
        }
        if (Intrinsics.areEqual(method, this.resetTimeStampMethod)) {
            if (beatSoundPlayer != null) {
                beatSoundPlayer.resetTimeStamp();
            }
            methodChannelResult.success(Boolean.TRUE);
            return;
        }
        if (Intrinsics.areEqual(method, this.getPlayTimeStampMethod)) {
            // The timestamp is sent to Flutter as a Long.
            methodChannelResult.success(beatSoundPlayer != null ? Long.valueOf(beatSoundPlayer.getPlayTimeStamp()) : null);
            return;
        }
        if (Intrinsics.areEqual(method, this.destroyMethod)) {
            if (beatSoundPlayer != null) {
                beatSoundPlayer.destroy();
            }
            // Clearing the field makes later calls answer NOT_INITIALIZED until the next init.
            this.beatSound = null;
            methodChannelResult.success(Boolean.TRUE);
            return;
        }
        methodChannelResult.notImplemented();
    }

    public final void openDirectory(String urlPath) {
        Intent intent = new Intent("android.intent.action.VIEW");
        // The encoded path is appended to the document URI prefix and opened as a directory, with
        // request code 100.
        intent.setDataAndType(Uri.parse(this.documentUriPrefix + urlPath), this.documentMimeType);
        startActivityForResult(intent, 100);
    }

    /**
     * A missing player answers false. The stop prompt answers true at once, even if starting
     * playback failed and was only logged. The start prompt answers true on completion or timeout,
     * or false if starting it throws.
     */
    public final void playRecordSound(boolean isStart, MethodChannel.Result result) {
        long durationResult;
        MediaPlayer mediaPlayer = isStart ? this.startSoundPlayer : this.stopSoundPlayer;
        if (mediaPlayer == null) {
            Log.w("MainActivity", "MediaPlayer not initialized");
            result.success(Boolean.FALSE);
            return;
        }
        if (!isStart) {
            try {
                AudioDeviceInfo preferredDevice = findPreferredDevice();
                if (preferredDevice != null) {
                    mediaPlayer.setPreferredDevice(preferredDevice);
                }
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
            } catch (Exception e) {
                Log.e("MainActivity", "Failed to play record sound", e);
            }
            result.success(Boolean.TRUE);
            return;
        }
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        try {
            // If getDuration throws, the duration counts as 0, so only the 500 ms margin is left
            // as the timeout.
            durationResult = mediaPlayer.getDuration();
        } catch (Throwable th) {
            durationResult = 0L;
        }
        // Fallback that answers the call if the completion callback never arrives.
        final Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                MainActivity.onRecordSoundTimeout(atomicBoolean, mediaPlayer, result);
            }
        };
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mediaPlayer2) {
                MainActivity.onRecordSoundCompletion(MainActivity.this, runnable, atomicBoolean, mediaPlayer, result, mediaPlayer2);
            }
        });
        // The timeout is the duration, clamped at 0, plus 500 ms. For example, 1200 gives 1700 ms
        // and -1 gives 500 ms.
        long delayMillis = RangesKt.coerceAtLeast(durationResult, 0L) + 500;
        try {
            AudioDeviceInfo preferredDevice = findPreferredDevice();
            if (preferredDevice != null) {
                mediaPlayer.setPreferredDevice(preferredDevice);
            }
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            // The timeout is posted only after start() returns, so a failed start never leaves it
            // queued.
            this.mainHandler.postDelayed(runnable, delayMillis);
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to play record sound", e);
            // On failure the timeout is cancelled, and false is sent unless a reply has already
            // been made.
            this.mainHandler.removeCallbacks(runnable);
            if (atomicBoolean.compareAndSet(false, true)) {
                mediaPlayer.setOnCompletionListener(null);
                result.success(Boolean.FALSE);
            }
        }
    }

    public final void prepareSounds() {
        try {
            // Both prompt players share this single attribute set.
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(13).setFlags(1).setContentType(4).build();
            String startAsset = this.startSoundAsset;
            this.startSoundPlayer = createPlayer(startAsset, audioAttributes);
            // If the stop player fails after the start player was built, the start player stays
            // set while the stop player stays null.
            this.stopSoundPlayer = createPlayer(this.stopSoundAsset, audioAttributes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        this.thumbnailHandler = new ThumbnailHandler(this, binaryMessenger);
        // The checked encoding exception from the URL encoding step is rethrown unchecked.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.channelName).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public final void onMethodCall(MethodCall methodCall, MethodChannel.Result methodChannelResult) {
                try {
                    MainActivity.handleChannelCall(MainActivity.this, methodCall, methodChannelResult);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), this.beatSoundChannelName).setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public final void onMethodCall(MethodCall methodCall, MethodChannel.Result methodChannelResult) {
                MainActivity.handleBeatCall(MainActivity.this, methodCall, methodChannelResult);
            }
        });
        BinaryMessenger countryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new CountryChannelPlugin(countryMessenger, this).registerChannel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A failure here is only logged, so the activity still starts, and record-sound calls
            // then answer false.
            prepareSounds();
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to prepare prompt sound", e);
        }
    }

    @Override
    public void onDestroy() {
        ThumbnailHandler handler = this.thumbnailHandler;
        if (handler != null) {
            handler.dispose();
        }
        this.thumbnailHandler = null;
        // Queued callbacks are removed before the players are released, so a pending timeout
        // cannot touch a released player.
        this.mainHandler.removeCallbacksAndMessages(null);
        MediaPlayer startPlayer = this.startSoundPlayer;
        if (startPlayer != null) {
            // The completion listener is cleared before release, so no callback reaches a result
            // after teardown.
            startPlayer.setOnCompletionListener(null);
            startPlayer.release();
        }
        this.startSoundPlayer = null;
        MediaPlayer stopPlayer = this.stopSoundPlayer;
        if (stopPlayer != null) {
            stopPlayer.setOnCompletionListener(null);
            stopPlayer.release();
        }
        this.stopSoundPlayer = null;
        BeatSoundPlayer beatSoundPlayer = this.beatSound;
        if (beatSoundPlayer != null) {
            beatSoundPlayer.destroy();
        }
        this.beatSound = null;
        super.onDestroy();
    }
}
