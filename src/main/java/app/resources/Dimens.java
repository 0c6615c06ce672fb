/*
 * Static, non-final fields holding three consecutive resource identifiers.
 */
package app.resources;

public abstract class Dimens {

    public static int dimenSmall = 2131165273;

    public static int dimenMedium = 2131165274;

    public static int dimenLarge = 2131165275;
}
