/*
 * Defines three strength levels, each tied to an integer level that fromLevel looks up.
 */
package app.audio.format;

public enum Strength {
    OFF(0),
    WEAK(1),
    STRONG(2);

    public static Strength[] getAll() {
        return new Strength[]{OFF, WEAK, STRONG};
    }

    /**
     * Scans the constants in order and returns null for an unknown level, such as 5, so callers
     * must check the result.
     */
    public static Strength fromLevel(int level) {
        final Strength[] List = Strength.values();
        for (Strength s : List) {
            if (s.getLevel() == level) {
                return s;
            }
        }
        return null;
    }

    public final int level;

    Strength(int level) {

        this.level = level;
    }

    public int getLevel() {
        return this.level;
    }
}
