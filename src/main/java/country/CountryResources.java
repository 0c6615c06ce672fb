/*
 * Holds the Android resource id of the country-code string array read by CountryChannelPlugin.
 */
package country;

public abstract class CountryResources {
    public static int countryCodesArrayId = 2130903040;
}
