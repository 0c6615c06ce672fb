package country;

import E3.b_2;
import E3.i_2;
import E3.j_2;

import I4.h_2;
import I4.m_2;

import L4.e_2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import w4.B_2;
import w4.C_2;
import w4.n_2;
import w4.u_2;

public final class CountryChannelPlugin {
    public static final Companion Companion = new Companion(null);
    public final b_2 messenger;
    public final Context context;

    public CountryChannelPlugin(b_2 messenger, Context context) {
        m_2.e(messenger, "messenger");
        m_2.e(context, "context");
        this.messenger = messenger;
        this.context = context;
    }

    /**
     * Only "getSortedCountryList" is answered through result.b; any other method name goes to
     * result.c.
     */
    public static final void handleMethodCall(CountryChannelPlugin countryChannelPlugin, i_2 call, j_2.d_2 result) {
        m_2.e(call, "call");
        m_2.e(result, "result");
        if (m_2.a(call.a, "getSortedCountryList"))
            result.b(countryChannelPlugin.getSortedCountryList());
        else
            result.c();
    }

    public final String getCountryName(Locale locale) {
        m_2.e(locale, "locale");
        String country = locale.getCountry();
        m_2.d(country, "getCountry(...)");
        Locale locale1 = Locale.ENGLISH;
        m_2.d(locale1, "ENGLISH");
        // Uppercased with Locale.ENGLISH so the key does not depend on the device's default
        // locale.
        String upperKey = country.toUpperCase(locale1);
        m_2.d(upperKey, "toUpperCase(...)");
        // Each case is the String.hashCode of the code checked below, e.g. "CN" is 67*31+78 =
        // 2155; equals guards against collisions.
        switch (upperKey.hashCode()) {
            case 2155:
                if (upperKey.equals("CN")) {
                    // CN, HK, MO and TW take their names from app string resources instead of the
                    // platform display name.
                    String string = this.context.getString(RegionNameResources.cnNameId);
                    m_2.d(string, "getString(...)");
                    return string;
                }
                break;
            case 2307:
                if (upperKey.equals("HK")) {
                    String string = this.context.getString(RegionNameResources.hkNameId);
                    m_2.d(string, "getString(...)");
                    return string;
                }
                break;
            case 2466:
                if (upperKey.equals("MO")) {
                    String string = this.context.getString(RegionNameResources.moNameId);
                    m_2.d(string, "getString(...)");
                    return string;
                }
                break;
            case 2691:
                if (upperKey.equals("TW")) {
                    String string = this.context.getString(RegionNameResources.twNameId);
                    m_2.d(string, "getString(...)");
                    return string;
                }
                break;
        }
        // All other regions use the display name in the device's default locale.
        String displayCountry = locale.getDisplayCountry();
        m_2.d(displayCountry, "getDisplayCountry(...)");
        return displayCountry;
    }

    public final List getSortedCountryList() {
        String[] countryCodes = this.context.getResources().getStringArray(CountryResources.countryCodesArrayId);
        m_2.d(countryCodes, "getStringArray(...)");
        ArrayList countryList = new ArrayList<>();

        for (String code : countryCodes) {
            // The "other_country_code" entry is dropped here; a fixed "other" entry is appended
            // last instead.
            if (!m_2.a(code, "other_country_code"))
                countryList.add(code);
        }
        ArrayList locales = new ArrayList<>(n_2.r(countryList, 10));

        for (Object obj : countryList)
            locales.add(new Locale("", (String) obj));

        Map displayNames = new LinkedHashMap<>(e_2.b(B_2.a(n_2.r((Iterable) locales, 10)), 16));

        // English names are the sort keys, so the order does not depend on the device locale.
        for (Object obj : locales)
            displayNames.put(obj, ((Locale) obj).getDisplayCountry(Locale.ENGLISH));

        // The shown name comes from getCountryName and may differ from the English name the
        // comparator uses.
        Iterable sortedLocales = u_2.T((Iterable<Locale>) locales, new LocaleNameComparator(displayNames));
        Collection result = new ArrayList<>(n_2.r(sortedLocales, 10));

        for (Object obj : sortedLocales) {
            Locale locale = (Locale) obj;
            String country = locale.getCountry();
            m_2.d(country, "getCountry(...)");
            Locale locale1 = Locale.ENGLISH;
            m_2.d(locale1, "ENGLISH");
            // Codes are returned in lower case, e.g. "GB" becomes "gb".
            String lowerKey = country.toLowerCase(locale1);
            m_2.d(lowerKey, "toLowerCase(...)");

            result.add(C_2.f(v4.i_2.a("code", lowerKey), v4.i_2.a("name", getCountryName(locale))));
        }
        // Appended after the ordering, so "Other" stays at the end whatever its name would sort
        // to.
        return u_2.R((Iterable) result, C_2.f(v4.i_2.a("code", "other"), v4.i_2.a("name", "Other")));
    }

    public final void registerChannel() {
        // Each call registers a new j_2 handler on "country_channel".
        new j_2(this.messenger, "country_channel").e((call, result) -> handleMethodCall(CountryChannelPlugin.this, call, result));
    }

    public static final class Companion {
        public Companion() {
        }

        /* synthetic */ public Companion(h_2 defaultConstructorMarker) {
            this();
        }
    }
}
