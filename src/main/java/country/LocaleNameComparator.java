package country;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

/** Orders locales by the names stored for them in the given map. */
public final class LocaleNameComparator implements Comparator {
    public final Map map;

    public LocaleNameComparator(Map map) {
        this.map = map;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Looks up both locales in the map and hands the names to compareValues; missing entries give
        // null.
        return ComparisonsKt.compareValues((String) this.map.get((Locale) obj), (String) this.map.get((Locale) obj2));
    }
}
