/*
 * Acts as the front end for a spatial-audio session: it keeps the track list, forwards per-track
 * settings by id to the matching AudioTrack2, and pushes position, equalizer and compressor
 * settings to the native effect singletons. The mixer is built over the same sources list, so
 * adding, removing or clearing tracks is followed by mixer.prepareTracks. A ProcessingConfig and a
 * WavRenderer together decide whether the mixer gets an extra track. The player built on the mixer
 * handles prepare, seek, play and stop.
 */
package app.audio3;

import android.content.Context;
import android.text.TextUtils;

import app.audio.format.ChannelLayout;
import app.audio.format.Strength;
import app.audio2.AudioTake;
import app.audio2.AudioTrack2;
import app.audio2.ImportedSource;
import app.audio2.ProcessingConfig;
import app.audio2.AudioMixer;
import app.audio2.AudioRenderer;
import app.audio2.SourceTarget;
import app.audio2.WavRenderer;
import app.effect.EffectManager;
import app.pitch.TimeConstants;
import app.audio.session.AudioSession;
import comp.pool.CompPool;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpatialAudioManager {
    public final AudioPlayer processor;
    public final AudioMixer mixer;
    public AudioFileCache listener = new AudioFileCache();
    /**
     * Copy-on-write, so the forEach loops here iterate a snapshot even if tracks change meanwhile;
     * each write copies the whole list.
     */
    public List< AudioTrack2> sources = new CopyOnWriteArrayList<>();
    public ProcessingConfig spatialConfig;
    public WavRenderer deviceConfig;
    public int outputMode;

    public interface RenderCallback extends AudioRenderer.RenderListener {
        void onRender();
    }

    /**
     * Effects are set up before the mixer and player are built, and the player wraps this mixer.
     */
    public SpatialAudioManager(Context context) {
        // The engine's native effects: the compressor pool's slots, and the context the pitch
        // library is loaded from when first needed.
        CompPool.shared().allocate();
        EffectManager.getInstance().init(context);
        mixer = new AudioMixer(context, listener, ChannelLayout.STEREO, sources);
        processor = new AudioPlayer(context, mixer);
    }

    /**
     * An unknown track id gives 0 rather than an exception.
     */
    public float getSourceVolume(int trackId) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            return source.getGain();
        } else {
            return 0f;
        }
    }

    public void removeSource(int trackId) {
        sources.removeIf(source -> source.getTrackId() == trackId);
        mixer.prepareTracks();
    }

    /**
     * Stores the position in the mixer, then reapplies it to each track's native effect with that
     * track's trim range; band index 2 turns the third configureTrack flag off, and any other band
     * leaves it on.
     */
    public void setListenerPosition(int azimuth, int inclination, int distance) {
        mixer.setPosition(azimuth, inclination, distance);
        // native 이퀄라이저 사용여부 및 위치정보 업데이트
        sources.forEach((track) -> {
            EffectManager effects = EffectManager.getInstance();
            effects.configureTrack(track.getTrackId(), true, track.getBandIndex() != 2);
            effects.setPosition(track.getTrackId(), azimuth, inclination, distance, track.getTrimStart(), track.getTrimEnd());
        });
    }

    public void setSourceMode(int trackId, int bandId) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            source.setBandIndex(bandId);
        }
    }

    public boolean isSourceActive(int trackId) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            return source.isMuted();
        } else {
            return false;
        }
    }

    /**
     * Updates only this track and passes the mixer's current listener position with the new trim
     * range.
     */
    public void setSourcePosition(int trackId, int start, int end) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            source.setTrim(start, end);
            // native 이퀄라이저 사용여부 및 위치정보 업데이트
            EffectManager effects = EffectManager.getInstance();
            effects.configureTrack(source.getTrackId(), true, source.getBandIndex() != 2);
            effects.setPosition(trackId, mixer.getPositionX(), mixer.getPositionY(), mixer.getPositionZ(), start, end);
        }
    }

    public AudioPlayer getProcessor() {
        return processor;
    }

    public AudioMixer getMixer() {
        return mixer;
    }

    public List<AudioTrack2> getSources() {
        return sources;
    }

    public boolean isProcessing() {
        return processor.isAudioTrackPlaying();
    }

    /**
     * Always clears the duration override first, so passing false, missing either config, or a
     * non-looping config with block size 0 or less leaves no override. Looping gives a
     * ninety-minute override and an unbounded max length. Otherwise length = seek offset + sample
     * count * block size, for example 1000 + 10 * 200 = 3000, truncated to int, and the device
     * renderer becomes the extra track.
     */
    public void setPlaybackActive(boolean active) {
        processor.setDurationOverride(false, 0);
        if (active) {
            if (spatialConfig != null && deviceConfig != null) {
                if (spatialConfig.isLooping()) {
                    processor.setDurationOverride(true, TimeConstants.NINETY_MINUTES_MILLIS);
                    spatialConfig.setMaxLength(Integer.MAX_VALUE);
                } else if(spatialConfig.getBlockSize() > 0){
                    int length = (int) (processor.getSeekOffset() + (
                            spatialConfig.getSampleCount() * spatialConfig.getBlockSize()));
                    spatialConfig.setMaxLength(length);
                    processor.setDurationOverride(
                            true,
                            length);
                    mixer.setExtraTrack(deviceConfig);
                }
            }
        }
    }

    /**
     * The id must exist: findSource would return null and this would throw NullPointerException;
     * setSourceTarget and setSourceChannelMap behave the same.
     */
    public void setTakeStartTrackMs(int trackId, int index, int startMs) {
        findSource(trackId).setTakeStartTrackMs(index, startMs);
    }

    public void setSourceTarget(int trackId, int index, SourceTarget file) {
        findSource(trackId).setTake(index, file);
    }

    /**
     * Prepares and seeks first, then chooses the extra track; after clearSources the configs are
     * null, so it is always detached here.
     */
    public void startPlayback(int seekMs) {
        processor.prepare(true);

        processor.seek(seekMs);

        // 출력 모드 0 또는 2에서 반복 설정이 있을 때만 추가 트랙을 사용한다.
        if (!(outputMode == 0 || outputMode == 2) || (spatialConfig == null || deviceConfig == null) || !spatialConfig.isLooping()) {
            mixer.setExtraTrack(null);
        } else {
            mixer.setExtraTrack(deviceConfig);
        }
    }

    public long getPlaybackPosition() {
        return processor.getCompletedPosition();
    }

    public void setSourceIndex(int trackId, int index) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            source.removeTake(index);
        }
    }

    public void setSourceActive(int trackId, String file) {
        sources.stream().forEach(source -> {
            if (source.getTrackId() == trackId) {
                source.setHasOwnFile(!TextUtils.isEmpty(file));
            }
        });
    }

    public void setAllSourcesBypassed(boolean bypassed) {
        sources.stream().forEach(t -> t.setMuted(bypassed));
    }

    public void setSourceLooping(int trackId, boolean looping) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            source.setReverbEnabled(looping);
        }
    }

    public void setSourceChannelEnabled(int trackId, int index, boolean mute) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            source.setTakeMuted(index, mute);
        }
    }

    public void setSourceVolume(int trackId, float gain) {
        AudioTrack2 track = findSource(trackId);
        if (track != null) {
            track.setGain(gain);
        }
    }

    public void setSourceBypass(int trackId, boolean bypass) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            source.setMuted(bypass);
        }
    }

    /**
     * Refreshes the shared compressor only when enabling with a positive offset. The gain is
     * 20·log10(volume) − 8 dB: volume 1.0 gives −8, 0.5 gives about −14.02, and 0 gives negative
     * infinity.
     */
    public void setSpatialEnabled(boolean enabled) {
        mixer.setEnabled(enabled);
        int offsetMs = mixer.getOffsetMs();
        if (enabled && offsetMs > 0) {
            float gain = (float) (20 * Math.log10(mixer.getVolume())) - 8;
            CompPool.shared().updateParams(-2, -1, gain, offsetMs);
        }
    }

    /**
     * Unlike setSpatialEnabled, this refreshes the compressor whenever the mixer is enabled, even
     * when outputType is 0.
     */
    public void setOutputChannels(int outputType) {
        mixer.setOffsetMs(outputType);
        if (mixer.isEnabled()) {
            float gain = (float) (20 * Math.log10(mixer.getVolume())) - 8;
            CompPool.shared().updateParams(-2, -1, gain, outputType);
        }
    }

    /**
     * Records the native index on the track, then assigns the track in the compressor pool and
     * sends its parameters with zero gain and zero offset.
     */
    public void setSourceLevel(int trackId, int nativeTrackId) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            source.setChannelIndex(nativeTrackId);

            CompPool shared = CompPool.shared();
            shared.assign(trackId, true);
            shared.updateParams(trackId, nativeTrackId, 0, 0);
        }
    }

    public void setSourceDelay(int trackId, double time) {
        mixer.setSessionAndRate(trackId, time);

        AudioSession.getInstance().updateTrack(trackId);
    }

    /**
     * Type 0 sets priority 0 and keeps the previous order; any other type sets priority 1 and
     * stores the type as the order.
     */
    public void setSourceEffectMode(int trackId, int type) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            if (type == 0) {
                source.setPriority(0);
            } else {
                source.setPriority(1);
                source.setOrder(type);
            }
        }
    }

    /**
     * Linear scan that returns the first track with this id, or null when none matches.
     */
    public final AudioTrack2 findSource(int trackId) {
        return sources.stream().filter(source -> source.getTrackId() == trackId).findFirst().orElse(null);
    }

    public void setSourceSpread(int trackId, float spread) {
        AudioTrack2 track = findSource(trackId);
        if (track != null) {
            track.setReverbSend(spread);
        }
    }

    public void setRenderCallback(RenderCallback callback) {
        processor.setListener(callback);
    }

    public void startRendering() {
        processor.playWhenReady(true);
    }

    public void stopRendering() {
        processor.stop();
    }

    /**
     * Replaces the config on each call. If a device renderer exists, it gets the new config and
     * becomes the extra track when enable is true, or is detached otherwise; if none exists, the
     * config is passed on later by setDeviceConfig.
     */
    public void setSpatialConfig(boolean enable, double iAmbiGain, int bandCenterIndex, boolean spatialAuto, int objectCount, double rotation) {
        spatialConfig = new ProcessingConfig(enable, iAmbiGain, bandCenterIndex, spatialAuto, objectCount, rotation);
        if (deviceConfig != null) {
            deviceConfig.setConfig(spatialConfig);
            if (enable) {
                mixer.setExtraTrack(deviceConfig);
            } else {
                mixer.setExtraTrack(null);
            }
        }
    }

    /**
     * Hands any existing config to the new renderer but does not touch the mixer's extra track,
     * which setSpatialConfig, setPlaybackActive or startPlayback set.
     */
    public void setDeviceConfig(String presetFile, String impulseFile) {
        deviceConfig = new WavRenderer(presetFile, impulseFile);
        if (spatialConfig != null) {
            deviceConfig.setConfig(spatialConfig);
        }
    }

    public void setVolume(float volume) {
        mixer.setVolume(volume);
    }

    public void setSourceFormat(int trackId, Strength reverbLevel) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            source.setReverbLevel(reverbLevel);
        }
    }

    /**
     * Releases the player before the mixer it wraps, and the compressor pool allocated in the
     * constructor last.
     */
    public void release() {
        processor.release();
        mixer.release();
        CompPool.shared().release();
    }

    public void releaseSource(int trackId) {
        AudioTrack2 source = findSource(trackId);
        if (source != null) {
            source.clearTakes();
        }
    }
    
    /**
     * Uses Optional.get, so an unknown id throws NoSuchElementException. The timestamp is mirrored
     * to the take only for tracks with their own file and exactly one take.
     */
    public void setSourceTimestamp(int trackId, long timestamp) {
        AudioTrack2 source = sources.stream().filter(s -> s.getTrackId() == trackId).findFirst().get();
        source.setStartTrackMs(timestamp);
        if(source.hasOwnFile()){
            if(source.getTakes().size() == 1){
                source.getTakes().get(0).setStartTrackMs(timestamp);
            }
        }
    }

    public void setSourceChannelMap(int trackId, int index, int[] startTimes, int[] endTimes) {
        findSource(trackId).setTakeTrimmedTimes(index, startTimes, endTimes);
    }

    /**
     * Widens the int arrays to long arrays, then applies the same single-take mirroring rule as
     * setSourceTimestamp, using what the track's getters return.
     */
    public void setSourceFrames(int trackId, int[] startTimes, int[] endTimes) {
        AudioTrack2 source = sources.stream().filter(s -> s.getTrackId() == trackId).findFirst().get();
        source.setStartTrimmedTimes(Arrays.stream(startTimes).asLongStream().toArray());
        source.setEndTrimmedTimes(Arrays.stream(endTimes).asLongStream().toArray());
        if(source.hasOwnFile()){
            if(source.getTakes().size() == 1){
                AudioTake take = source.getTakes().get(0);
                take.setStartTrimmedTimes(source.getStartTrimmedTimes());
                take.setEndTrimmedTimes(source.getEndTrimmedTimes());
            }
        }
    }

    /**
     * Appends even if the id already exists, and findSource then keeps returning the earlier
     * track.
     */
    public void addSource(int trackId, ImportedSource source) {
        sources.add(new AudioTrack2(trackId, source));
        mixer.prepareTracks();
    }

    public void setOutputMode(int mode) {
        this.outputMode = mode;
    }

    public void runOnRenderThread(Runnable r) {
        processor.runWhenReady(r);
    }

    /**
     * Also drops both configs, so setPlaybackActive sets no override and startPlayback detaches
     * the extra track until both are set again.
     */
    public void clearSources() {
        sources.clear();
        mixer.prepareTracks();
        spatialConfig = null;
        deviceConfig = null;
    }
}
