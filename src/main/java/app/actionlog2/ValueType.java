/*
 * Names seven value types, each carrying a lower-camel-case string; getAll builds a new array of
 * all seven, in declaration order, on each call.
 */
package app.actionlog2;

public enum ValueType {
    STRING("string"),
    INTEGER("integer"),
    LONG("long"),
    STRING_ARRAY("stringArray"),
    INTEGER_ARRAY("integerArray"),
    LONG_ARRAY("longArray"),
    DICTIONARY_ARRAY("dictionaryArray");

    public final String value;

    ValueType(String value) {
        this.value = value;
    }

    public static ValueType[] getAll() {
        return new ValueType[] {
                STRING, INTEGER, LONG,
                STRING_ARRAY, INTEGER_ARRAY, LONG_ARRAY,
                DICTIONARY_ARRAY
        };
    }

    public String getValue() {
        return value;
    }
}
