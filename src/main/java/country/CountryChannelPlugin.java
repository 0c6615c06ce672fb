/*
 * Answers calls on the "country_channel" method channel with a list of country entries, each a map
 * of a lowercase "code" and a "name". Codes come from a string-array resource, minus the
 * "other_country_code" entry. They are ordered by their English display names, and a fixed
 * "other"/"Other" entry is always appended last. Names for CN, HK, MO and TW come from string
 * resources, and all others from Locale.getDisplayCountry() in the default locale, so the shown
 * names need not match the English names used for sorting.
 */
package country;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class CountryChannelPlugin {
    public static final Companion Companion = new Companion(null);
    public final BinaryMessenger messenger;
    /**
     * Supplies the code array and the four region name strings; the messenger is used only by
     * registerChannel.
     */
    public final Context context;

    public CountryChannelPlugin(BinaryMessenger messenger, Context context) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        Intrinsics.checkNotNullParameter(context, "context");
        this.messenger = messenger;
        this.context = context;
    }

    /**
     * Only "getSortedCountryList" is answered through result.success; any other method name goes to
     * result.notImplemented.
     */
    public static final void handleMethodCall(CountryChannelPlugin countryChannelPlugin, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        // The list is rebuilt from resources on every call; nothing is cached between calls.
        if (Intrinsics.areEqual(call.method, "getSortedCountryList"))
            result.success(countryChannelPlugin.getSortedCountryList());
        else
            result.notImplemented();
    }

    public final String getCountryName(Locale locale) {
        Intrinsics.checkNotNullParameter(locale, "locale");
        String country = locale.getCountry();
        Intrinsics.checkNotNullExpressionValue(country, "getCountry(...)");
        Locale locale1 = Locale.ENGLISH;
        Intrinsics.checkNotNullExpressionValue(locale1, "ENGLISH");
        // Uppercasing with Locale.ENGLISH keeps the match independent of the device locale, so
        // "cn" also matches.
        String upperKey = country.toUpperCase(locale1);
        Intrinsics.checkNotNullExpressionValue(upperKey, "toUpperCase(...)");
        // The cases are String.hashCode values of the codes, for example "CN" gives 67 * 31 + 78 =
        // 2155; equals still guards against other strings with the same hash.
        switch (upperKey.hashCode()) {
            case 2155:
                if (upperKey.equals("CN")) {
                    String string = this.context.getString(RegionNameResources.cnNameId);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    return string;
                }
                break;
            case 2307:
                if (upperKey.equals("HK")) {
                    String string = this.context.getString(RegionNameResources.hkNameId);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    return string;
                }
                break;
            case 2466:
                if (upperKey.equals("MO")) {
                    String string = this.context.getString(RegionNameResources.moNameId);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    return string;
                }
                break;
            case 2691:
                if (upperKey.equals("TW")) {
                    String string = this.context.getString(RegionNameResources.twNameId);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    return string;
                }
                break;
        }
        // Any other code, or a hash match that fails equals, falls back to the name in the default
        // locale.
        String displayCountry = locale.getDisplayCountry();
        Intrinsics.checkNotNullExpressionValue(displayCountry, "getDisplayCountry(...)");
        return displayCountry;
    }

    public final List getSortedCountryList() {
        String[] countryCodes = this.context.getResources().getStringArray(CountryResources.countryCodesArrayId);
        Intrinsics.checkNotNullExpressionValue(countryCodes, "getStringArray(...)");
        ArrayList countryList = new ArrayList<>();

        for (String code : countryCodes) {
            // Filtered out here and replaced by the fixed entry appended at the end.
            if (!Intrinsics.areEqual(code, "other_country_code"))
                countryList.add(code);
        }
        ArrayList locales = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(countryList, 10));

        // Each code becomes a locale with an empty language; Locale normalizes the country part to
        // uppercase, and it is lowercased again below.
        for (Object obj : countryList)
            locales.add(new Locale("", (String) obj));

        // English names are computed once per locale for the comparator, with the Kotlin map
        // capacity for the list size but at least 16. Duplicate codes share one key, but both
        // copies stay in the list.
        Map displayNames = new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault((Iterable) locales, 10)), 16));

        for (Object obj : locales)
            displayNames.put(obj, ((Locale) obj).getDisplayCountry(Locale.ENGLISH));

        // sortedWith is stable, so locales with equal English names keep their resource order.
        Iterable sortedLocales = CollectionsKt.sortedWith((Iterable<Locale>) locales, new LocaleNameComparator(displayNames));
        Collection result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedLocales, 10));

        for (Object obj : sortedLocales) {
            Locale locale = (Locale) obj;
            String country = locale.getCountry();
            Intrinsics.checkNotNullExpressionValue(country, "getCountry(...)");
            Locale locale1 = Locale.ENGLISH;
            Intrinsics.checkNotNullExpressionValue(locale1, "ENGLISH");
            String lowerKey = country.toLowerCase(locale1);
            Intrinsics.checkNotNullExpressionValue(lowerKey, "toLowerCase(...)");

            result.add(MapsKt.mapOf(TuplesKt.to("code", lowerKey), TuplesKt.to("name", getCountryName(locale))));
        }
        // Appended after sorting, so "Other" is last whatever its name; an empty array yields only
        // this entry.
        return CollectionsKt.plus((Iterable) result, MapsKt.mapOf(TuplesKt.to("code", "other"), TuplesKt.to("name", "Other")));
    }

    /**
     * The handler keeps a reference to this instance, and calls are answered only after this
     * method has run.
     */
    public final void registerChannel() {
        // Each call registers a new MethodChannel handler on "country_channel".
        new MethodChannel(this.messenger, "country_channel").setMethodCallHandler((call, result) -> handleMethodCall(CountryChannelPlugin.this, call, result));
    }

    public static final class Companion {
        public Companion() {
        }

        /* synthetic */ public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
