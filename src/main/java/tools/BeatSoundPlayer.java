/*
 * Plays two preloaded clicks through one SoundPool and records when the last one was asked for,
 * relative to a base time. init must run first: before it, and after destroy, soundPool is null
 * and the play methods do nothing. resetTimeStamp moves the base to now and zeroes the stamp.
 */
package tools;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;

/**
 * Metronome clicks for the "beat_sound" channel: a normal and an accented sound, loaded from the
 * given files, played at the set volume (0..1). getPlayTimeStamp gives the time of the last
 * click in milliseconds since resetTimeStamp (or since init).
 */
public final class BeatSoundPlayer {
    private SoundPool soundPool;
    private int normalSoundId;
    private int accentedSoundId;
    private float volume;
    private long baseTime;
    private long playTimeStamp;

    public void init(String normalPath, String accentedPath, float volume) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Two streams let an accented and a normal click overlap; load returns before decoding
        // ends, so a click right after init may not sound.
        this.soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attributes).build();
        this.normalSoundId = this.soundPool.load(normalPath, 1);
        this.accentedSoundId = this.soundPool.load(accentedPath, 1);
        this.volume = volume;
        resetTimeStamp();
    }

    public void playNormal() {
        play(this.normalSoundId);
    }

    public void playAccented() {
        play(this.accentedSoundId);
    }

    private void play(int soundId) {
        if (this.soundPool == null) {
            return;
        }
        // Same volume on both sides, priority 1, no loop, normal rate; the stamp below is set
        // whether or not the pool played the sound.
        this.soundPool.play(soundId, this.volume, this.volume, 1, 0, 1.0f);
        this.playTimeStamp = SystemClock.elapsedRealtime() - this.baseTime;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void resetTimeStamp() {
        this.baseTime = SystemClock.elapsedRealtime();
        this.playTimeStamp = 0L;
    }

    public long getPlayTimeStamp() {
        return this.playTimeStamp;
    }

    public void destroy() {
        if (this.soundPool != null) {
            this.soundPool.release();
            this.soundPool = null;
        }
    }
}
