package app.actionlog;

import app.catalog.ServiceInfoBase;

import java.util.Map;

/**
 * Span whose fields come from a map of values: strings, booleans, ints, longs and doubles
 * are stored by their type, any other value by its string form.
 */
final public class FieldsSpan extends ServiceInfoBase {

    public FieldsSpan(
        Map< String, Object>    attrs
    ) {
        super(null);
        // A null map value reaches toString() and throws NullPointerException.
        for ( var f: attrs.entrySet()) {
            String      key     = f.getKey();
            Object      value   = f.getValue();

            // An Integer is stored as an int, not widened to long. A Float, a Short or any other
            // type is stored as its toString() form.
            if ( value instanceof String)
                putString( key, (String)  value);
            else
            if ( value instanceof Boolean)
                putBoolean( key, (Boolean) value);
            else
            if ( value instanceof Integer)
                putInteger( key, (Integer) value);
            else
            if ( value instanceof Long)
                putLong( key, (Long)    value);
            else
            if ( value instanceof Double)
                putDouble( key, (Double)  value);
            else
                putString( key, value.toString());
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException { return super.clone(); }

}
