package audio.input;

import app.audio.format.ChannelCount;

/**
 * The microphone a take was recorded with or a recording is to use. The ids are the ones the Dart
 * side sends as micType (addTake, selectMic).
 */
public enum MicType {
    /** The product's USB microphone (up to 4 channels). */
    UM(0),
    BUILT_IN(1),
    /** A wired or USB headset input. */
    EXTERNAL(2);

    public final int id;

    MicType(int id) {
        this.id = id;
    }

    /** The type with this id, or null when none has it. */
    public static MicType fromId(int id) {
        for (MicType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    /** True for the UM microphone, whose takes are recorded at a lower level and scaled up on playback. */
    public boolean isManaged() {
        return this == UM;
    }

    /**
     * The file layout for a recording with this microphone: the preferred channel count, at most
     * 2 for the Android inputs, which record mono or stereo only.
     */
    public RecordingFileConfig createFileConfig(ChannelCount preferred) {
        if (this == UM || preferred.getCount() <= 2) {
            return RecordingFileConfig.create(preferred);
        }
        return RecordingFileConfig.create(new ChannelCount(2));
    }
}
