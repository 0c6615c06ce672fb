/*
 * Builds the per-field error texts as plain strings, each starting with the field name and a
 * colon, with string values quoted where they appear.
 */
package app.json.rules;

/** The texts of the errors SchemaRecord records per field. */
public final class ErrorMessages {
    /**
     * Only static builders; no instances.
     */
    private ErrorMessages() {
    }

    public static String unknownField(String field) {
        return field + ": unknown field";
    }

    public static String valueNotAllowed(String field) {
        return field + ": value not allowed";
    }

    public static String invalidPattern(String field, String error) {
        return field + ": invalid pattern: " + error;
    }

    /**
     * For example typeMismatch("age", "string", "integer") gives "age: string given, integer
     * expected".
     */
    public static String typeMismatch(String field, String actual, String expected) {
        return field + ": " + actual + " given, " + expected + " expected";
    }

    /**
     * The parameters take the minimum before the value, but the text names the value first:
     * belowMinimum("n", "0", "-1") gives "n: -1 is below the minimum 0". aboveMaximum follows the
     * same order.
     */
    public static String belowMinimum(String field, String minimum, String value) {
        return field + ": " + value + " is below the minimum " + minimum;
    }

    public static String aboveMaximum(String field, String maximum, String value) {
        return field + ": " + value + " is above the maximum " + maximum;
    }

    public static String patternMismatch(String field, String pattern, String value) {
        return field + ": \"" + value + "\" does not match " + pattern;
    }

    /**
     * The length is whatever the caller passes; it is not computed from value here.
     */
    public static String tooShort(String field, String value, int length, int minimum) {
        return field + ": \"" + value + "\" has " + length + " chars, fewer than " + minimum;
    }

    public static String tooLong(String field, String value, int length, int maximum) {
        return field + ": \"" + value + "\" has " + length + " chars, more than " + maximum;
    }

    public static String tooFewElements(String field, int minimum, int count) {
        return field + ": " + count + " elements, fewer than " + minimum;
    }

    public static String tooManyElements(String field, int maximum, int count) {
        return field + ": " + count + " elements, more than " + maximum;
    }
}
