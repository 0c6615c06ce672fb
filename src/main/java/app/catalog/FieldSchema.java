package app.catalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A record of named values checked against field specs: the values in the order they were set,
 * and per field the errors its checks recorded.
 */
public abstract class FieldSchema implements Cloneable {
    private Map<String, FieldSpec> fieldSpecs = new LinkedHashMap<>();
    private Map<String, Object> values = new LinkedHashMap<>();
    private Map<String, List<String>> errors = new LinkedHashMap<>();

    /** A null array gives a record with no known fields. */
    public FieldSchema(FieldSpec[] fieldSpecs) {
        setFieldSpecs(fieldSpecs);
    }

    /** Adds the specs to those the record has, replacing any of the same name. */
    public final void setFieldSpecs(FieldSpec[] specs) {
        if (specs != null) {
            for (FieldSpec spec : specs) {
                fieldSpecs.put(spec.getName().getKey(), spec);
            }
        }
    }

    /** Null for a field the record does not know. */
    public final FieldSpec getFieldSpec(String name) {
        return fieldSpecs.get(name);
    }

    public final void addError(String name, String message) {
        errors.computeIfAbsent(name, key -> new ArrayList<>()).add(message);
    }

    public final void removeErrors(String name) {
        errors.remove(name);
    }

    /** The recorded errors by field; empty when every value passed its checks. */
    public final Map<String, List<String>> getErrors() {
        return Collections.unmodifiableMap(errors);
    }

    public final void setValue(String name, Object value) {
        values.put(name, value);
    }

    public final Object getValue(String name) {
        return values.get(name);
    }

    public final void removeValue(String name) {
        values.remove(name);
    }

    public final Map<String, Object> getValueMap() {
        return Collections.unmodifiableMap(values);
    }

    public final boolean isEmpty() {
        return values.isEmpty();
    }

    /** A copy whose specs, values and errors can change apart from this record's. */
    public final FieldSchema createCopy() {
        try {
            FieldSchema copy = (FieldSchema) super.clone();
            copy.fieldSpecs = new LinkedHashMap<>(fieldSpecs);
            copy.values = new LinkedHashMap<>(values);
            copy.errors = new LinkedHashMap<>();
            errors.forEach((name, messages) -> copy.errors.put(name, new ArrayList<>(messages)));
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field's name: constants override key() or getKey(), each of which falls back on the other. */
    public interface NamedKey extends Supplier<String> {
        default String key() {
            return getKey();
        }

        default String getKey() {
            return key();
        }

        @Override
        default String get() {
            return getKey();
        }
    }

    /** A value that a record holds as a dictionary (CONTENTS, ARRAY_DICTIONARY). */
    public interface ValueBlob {
    }

    /** An action record. */
    public interface Item extends ValueBlob {
    }

    /** A service-info record. */
    public interface ServiceInfo extends ValueBlob {
    }

    /** The types a field takes; for arrays the class is that of an element. */
    public enum ValueType {
        STRING(String.class),
        BOOLEAN(Boolean.class),
        INTEGER(Integer.class),
        LONG(Long.class),
        DOUBLE(Double.class),
        ARRAY_STRING(String.class),
        ARRAY_INTEGER(Integer.class),
        ARRAY_LONG(Long.class),
        ARRAY_DOUBLE(Double.class),
        CONTENTS(ValueBlob.class),
        ARRAY_DICTIONARY(ValueBlob.class),
        ATTRIBUTE(Object.class);

        private final Class<?> valueClass;

        ValueType(Class<?> valueClass) {
            this.valueClass = valueClass;
        }

        public Class<?> getValueClass() {
            return valueClass;
        }

        /** True when a field of this type takes the value, given as the type asked for. */
        public boolean accepts(Object value, ValueType asked) {
            return this == asked && valueClass.isInstance(value);
        }
    }

    /**
     * A field: its type, whether it is required, a pattern or length bounds for text, a range for
     * numbers and an element count for arrays.
     */
    public static class FieldSpec {
        private final NamedKey name;
        private final ValueType type;
        private final boolean required;
        private final String pattern;
        private final int minLength;
        private final int maxLength;
        private final Long minValue;
        private final Long maxValue;
        private final int minCount;
        private final int maxCount;

        public FieldSpec(Supplier<String> name, ValueType type, boolean required, String pattern, int minLength,
                int maxLength, Long minValue, Long maxValue, int minCount, int maxCount) {
            this.name = name instanceof NamedKey ? (NamedKey) name : new NamedKey() {
                @Override
                public String getKey() {
                    return name.get();
                }
            };
            this.type = type;
            this.required = required;
            this.pattern = pattern;
            this.minLength = minLength;
            this.maxLength = maxLength;
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        public NamedKey getName() {
            return name;
        }

        public ValueType getType() {
            return type;
        }

        /** No constructor limits a field to listed values, so any value is allowed. */
        public Object[] getAllowedValues() {
            return null;
        }

        public Number getMinValue() {
            return minValue;
        }

        public Number getMaxValue() {
            return maxValue;
        }

        public String getPattern() {
            return pattern;
        }

        public int getMinLength() {
            return minLength;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public int getMinCount() {
            return minCount;
        }

        public int getMaxCount() {
            return maxCount;
        }
    }

    /** A text field: a pattern, or else length bounds. */
    public static class SimpleFieldSpec extends FieldSpec {
        public SimpleFieldSpec(NamedKey name, boolean required, String pattern, int minLength, int maxLength) {
            super(name, ValueType.STRING, required, pattern, minLength, maxLength, null, null, 0, 0);
        }
    }

    /** A long field within [min, max]. */
    public static class RangeFieldSpec extends FieldSpec {
        public RangeFieldSpec(NamedKey name, boolean required, long min, long max) {
            super(name, ValueType.LONG, required, null, 0, 0, min, max, 0, 0);
        }
    }
}
