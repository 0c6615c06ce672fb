/*
 * Holds process-wide mutable values as static fields, which start at zero or false.
 */
package app.audio.format;

public abstract class Settings {
    public static int mode = 0;
    public static boolean enabled = false;
    public static boolean active = false;
    public static long timestamp = 0;

}
