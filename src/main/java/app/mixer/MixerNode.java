package app.mixer;

import app.audio2.AudioRenderer;
import app.audio3.DataSource;
import app.audio3.FrameInfo;

/** A node of the playback graph hands each frame it reads, and what it rendered, to the effect chain. */
public interface MixerNode {
    void requestFrame(AudioRenderer renderer, FrameInfo frameInfo);

    void submitRendered(DataSource renderer, float[] data, float volume);
}
