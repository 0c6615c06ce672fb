package app.audio.bext;

/**
 * Where a recording was made, as the bext chunk names it: the originator is the app's originator
 * text for the environment, the reference the environment's name.
 */
public enum RecordingEnvironment {
    UM;

    public String getOriginator() {
        return SonyOriginatorKt.sonyOriginator(name());
    }

    public String getOriginatorReference() {
        return name();
    }
}
