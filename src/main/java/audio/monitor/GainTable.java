/*
 * Maps an integer level to a float gain for the OboeEngine path. Levels 1 to 31 give strictly
 * rising values from 1.7782794 to 50.118725, and every other level, including 0 and negatives,
 * falls through to 1.0.
 */
package audio.monitor;

public abstract class GainTable {
    /**
     * Monitoring passes its 0..31 volume directly, so 0 yields 1.0, 13 yields 10.0 and 31 yields
     * 50.118725. Reverb passes (int)(volume * 31), so a reverb volume of 0.5 becomes level 15 and
     * gain 12.589254. Level 0's 1.0 is below level 1's 1.7782794.
     */
    public static float toGain(int value) {
        switch (value) {
            case 1:
                return 1.7782794f;
            case 2:
                return 2.5118864f;
            case 3:
                return 3.1622777f;
            case 4:
                return 3.5481339f;
            case 5:
                return 3.9810717f;
            case 6:
                return 4.466836f;
            case 7:
                return 5.0118723f;
            case 8:
                return 5.623413f;
            case 9:
                return 6.3095737f;
            case 10:
                return 7.0794578f;
            case 11:
                return 7.943282f;
            case 12:
                return 8.912509f;
            case 13:
                return 10.0f;
            case 14:
                return 11.220184f;
            case 15:
                return 12.589254f;
            case 16:
                return 14.125376f;
            case 17:
                return 15.848932f;
            case 18:
                return 17.782795f;
            case 19:
                return 19.952623f;
            case 20:
                return 22.387210f;
            case 21:
                return 25.118864f;
            case 22:
                return 28.183830f;
            case 23:
                return 31.622776f;
            case 24:
                return 33.496544f;
            case 25:
                return 35.481340f;
            case 26:
                return 37.583740f;
            case 27:
                return 39.810720f;
            case 28:
                return 42.169650f;
            case 29:
                return 44.668358f;
            case 30:
                return 47.315125f;
            case 31:
                return 50.118725f;
            default:
                return 1.0f;
        }
    }
}
