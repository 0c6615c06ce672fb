/*
 * Playback lifecycle states; getAllStates builds a fresh array in declaration order on every call.
 */
package app.audio3;

public enum PlayerState {
    UNINIT,
    INITING,
    READY,
    PLAYING,
    STOP,
    PAUSE;

    public static PlayerState[] getAllStates() {
        // PlayerState 선언 순서대로
        return new PlayerState[] {
                UNINIT, INITING, READY, PLAYING, STOP, PAUSE
        };
    }
}
