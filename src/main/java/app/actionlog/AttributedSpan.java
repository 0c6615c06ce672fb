/*
 * Builds a span from three attribute maps: a shared factory first turns every key into a field
 * spec (string, boolean or long), the specs go to the base constructor, and then each value is
 * stored under its key with the matching put call. The type code is the kind passed in, fixed at
 * construction.
 */
package app.actionlog;

import app.catalog.BaseAction;
import app.catalog.FieldSchema;

import java.util.ArrayList;
import java.util.Map;

/**
 * Span built from string, boolean and long attribute maps; each attribute gets a field spec and its value.
 */
final public class AttributedSpan  extends BaseAction  {
    /**
     * Shared by every constructor call; the factory has no fields, so sharing it carries no state
     * between spans.
     */
    public static final AttributeFactory DEFAULT_FACTORY = new AttributeFactory();

    /**
     * Returned by getTypeCode; set once in the constructor.
     */
    public final int     kind;

    public AttributedSpan(
        int                 kind,
        Map< String, String> attrs,
        Map< String, Boolean> boolAttrs,
        Map< String, Long> intAttrs
    ) {
        // Specs are built from the same three maps whose values are put below, so every stored key
        // has a spec; empty maps give an empty spec array.
        super(
            AttributedSpan.AttributeFactory.createAttributes(
                DEFAULT_FACTORY,
                attrs,
                boolAttrs,
                intAttrs
            )
        );

        this.kind = kind;

        for ( var e : attrs.entrySet())
            putString(e.getKey(),e.getValue());
        for ( var e : boolAttrs.entrySet())
            putBoolean( e.getKey(), e.getValue());
        // The cast unboxes the Long, so a null value in intAttrs throws NullPointerException here.
        for ( var e : intAttrs.entrySet())
            putLong(e.getKey(), (long) e.getValue());
    }

    @Override
    public int getTypeCode() { return this.kind; }

    @Override
    public Object clone() throws CloneNotSupportedException { return super.clone(); }

    /**
     * Builds the field specs for the string, boolean and long attributes.
     */
    public static final class AttributeFactory {

        /**
         * All three return their argument unchanged, so each spec's supplier yields the attribute
         * key itself.
         */
        public static  String  stringValue(String arg) {return arg;}
        public static  String  boolValue(  String arg) {return arg;}
        public static  String  longValue2( String arg) {return arg;}

        /**
         * Delegates to the given factory instance; the constructor passes DEFAULT_FACTORY.
         */
        public static FieldSchema.FieldSpec[] createAttributes(
            AttributeFactory                    this2,
            Map< String, String>  strAttrs,
            Map< String, Boolean> boolAttrs,
            Map< String, Long> intAttrs
        ) {
            return this2.buildAttributes( strAttrs, boolAttrs, intAttrs);
        }

        /**
         * Specs come strings first, then booleans, then longs, each in the map's key iteration
         * order; a key present in two maps gets two specs.
         */
        public FieldSchema.FieldSpec[] buildAttributes(
            Map< String, String>  strAttrs,
            Map< String, Boolean> boolAttrs,
            Map< String, Long> intAttrs
        ) {
            var acc = new ArrayList<FieldSchema.FieldSpec>();

            // String specs carry 0 and 256 where the other kinds carry 0, and null where the
            // others carry numeric limits.
            for (String key: strAttrs.keySet())
                acc.add(
                    new FieldSchema.FieldSpec(
                        () -> stringValue(key),
                        FieldSchema.ValueType.STRING,
                        false,
                        null,
                        0,
                        256,
                        null,
                        null,
                        0,
                        0
                ));

            // Boolean specs carry the limits 0L and 1L.
            for (String key: boolAttrs.keySet())
                acc.add(new FieldSchema.FieldSpec(
                    () -> boolValue(key),
                    FieldSchema.ValueType.BOOLEAN,
                    false,
                    null,
                    0,
                    0,
                    0L, 1L,
                    0, 0
                ));

            // Long specs carry Long.MIN_VALUE and Long.MAX_VALUE, so those limits exclude no long
            // value.
            for (String key: intAttrs.keySet())
                acc.add(
                    new FieldSchema.FieldSpec(
                        () -> longValue2(key),
                        FieldSchema.ValueType.LONG,
                        false,
                        null,
                        0,
                        0,
                        Long.MIN_VALUE, Long.MAX_VALUE,
                        0, 0
                    )
                );
            // A zero-length array argument makes toArray allocate a typed array of the right size.
            return  acc.toArray( new FieldSchema.FieldSpec[0]);
        }
    }
}
