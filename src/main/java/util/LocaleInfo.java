package util;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

/** The device's locale and time zone as the User-Agent and the remote config name them. */
public final class LocaleInfo {
    private LocaleInfo() {
    }

    /** The first locale of the context's configuration as a language tag, e.g. "en-US". */
    public static String getLocale(Context context) {
        Locale locale = context == null ? Locale.getDefault() : context.getResources().getConfiguration().getLocales().get(0);
        return locale.toLanguageTag();
    }

    /** The default time zone's id, e.g. "Asia/Tokyo". */
    public static String getTimeZone(Context context) {
        return TimeZone.getDefault().getID();
    }
}
