/*
 * Contract for choosing a MicSource for a mic type, given the previously chosen source.
 */
package audio.input;

public interface MicPicker {
    MicSource pick(MicType micType, MicSource micSource);
}
