/*
 * Holds the string resource ids that getCountryName uses for CN, HK, MO and TW.
 */
package country;

public abstract class RegionNameResources {
    public static int cnNameId = 2131689527;
    public static int hkNameId = 2131689528;
    public static int moNameId = 2131689529;
    public static int twNameId = 2131689530;
}
