/*
 * Validates and stores typed field values against per-field specs looked up by name, recording any
 * violations as errors instead of rejecting the value. Every put method follows the same order:
 * look up the spec, clear the field's old value and errors, run the check helpers that fit the
 * value's type, then store the value through store. Array checks walk the elements and then check
 * the element count. Nested records are kept both in the value map, as copies of their value maps,
 * and in the children map by item type.
 */
package app.json.rules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import app.catalog.FieldSchema;
import app.catalog.FieldSchema.FieldSpec;
import app.catalog.ItemType;
import validation.Validators;
import logging.Logger;

public abstract class SchemaRecord extends FieldSchema
{
    /**
     * Passed to the logger when a regex spec fails to compile in checkPattern.
     */
    public static final String logTag = "e";

    /**
     * Keyed by getItemType, so a second child with the same ItemType replaces the first.
     */
    public Map<ItemType, SchemaRecord> children;


    /**
     * The specs go to the superclass, which getFieldSpec later searches by name; children starts
     * empty for each instance.
     */
    public SchemaRecord(FieldSpec[] fieldSpecs)
    {
        super(fieldSpecs);
        this.children = new HashMap<>();
    }


    public final SchemaRecord putDouble(String name, Double value)
    {
        return putNumber(name, FieldSchema.ValueType.DOUBLE, value);
    }


    public final SchemaRecord putInteger(String name, Integer value)
    {
        return putNumber(name, FieldSchema.ValueType.INTEGER, value);
    }

    public final SchemaRecord putBoolean(String name, Boolean value)
    {
        FieldSchema.FieldSpec spec = getFieldSpec(name);

        // Clearing first means a second put to the same name drops the earlier value and its
        // errors, so errors are not left over from an older value.
        clearField(name);

        if (spec != null)
        {
            checkAllowedValues(spec, value);

            if (value != null)
            {
                checkType(value, spec, FieldSchema.ValueType.BOOLEAN, name);
            }
        }
        else
        {
            // An unknown name is still stored below, so callers must check the recorded errors
            // rather than assume only valid fields were kept.
            addError(name, ErrorMessages.unknownField(name));
        }

        return store(name, value);
    }

    public final SchemaRecord putLong(String name, Long value)
    {
        return putNumber(name, FieldSchema.ValueType.LONG, value);
    }

    /**
     * Used by the typed numeric setters. The range is checked only after the type check passes, so
     * a wrong type yields a single type-mismatch error and no range error.
     */
    public final SchemaRecord putNumber(String name, final FieldSchema.ValueType type, Number value)
    {
        FieldSchema.FieldSpec spec = getFieldSpec(name);

        clearField(name);

        if (spec != null)
        {
            checkAllowedValues(spec, value);

            if (value != null)
            {
                if (checkType(value, spec, type, name))
                {
                    checkRange(value, spec, name);
                }
            }
        }
        else
        {
            addError(name, ErrorMessages.unknownField(name));
        }

        // The value is stored even when one of the checks above added an error.
        return store(name, value);
    }

    public final SchemaRecord putString(String name, String value)
    {
        FieldSchema.FieldSpec spec = getFieldSpec(name);

        clearField(name);

        if (spec != null)
        {
            checkAllowedValues(spec, value);

            if (value != null)
            {
                // A pattern or length check runs only on a value of the right type; a null value
                // skips both checks.
                if (checkType(value, spec, FieldSchema.ValueType.STRING, name))
                {
                    checkPattern(value, spec, name);
                }
            }
        }
        else
        {
            addError(name, ErrorMessages.unknownField(name));
        }

        return store(name, value);
    }

    public final SchemaRecord putArray(String name, List value)
    {
        FieldSchema.FieldSpec spec = getFieldSpec(name);

        clearField(name);

        if (spec != null)
        {
            checkAllowedValues(spec, value);

            if (value != null)
            {
                // The spec's declared type, not the list's contents, picks which element check
                // runs. A spec whose type is not one of these array kinds records a type mismatch
                // against the whole list.
                switch (spec.getType())
                {
                case ARRAY_STRING:
                    checkStringArray(spec, value);
                    break;

                case ARRAY_INTEGER:
                    checkNumberArray(spec, FieldSchema.ValueType.ARRAY_INTEGER, value);
                    break;

                case ARRAY_LONG:
                    checkNumberArray(spec, FieldSchema.ValueType.ARRAY_LONG, value);
                    break;

                case ARRAY_DOUBLE:
                    checkNumberArray(spec, FieldSchema.ValueType.ARRAY_DOUBLE, value);
                    break;

                case CONTENTS:
                    checkDictionaryArray(spec, FieldSchema.ValueType.CONTENTS, value);
                    break;

                case ARRAY_DICTIONARY:
                    checkDictionaryArray(spec, FieldSchema.ValueType.ARRAY_DICTIONARY, value);
                    break;

                case ATTRIBUTE:
                    checkAttribute(spec, value);
                    break;

                default:
                    addError(spec.getName().getKey(), ErrorMessages.typeMismatch(name, value.getClass().getSimpleName(), spec.getType().getValueClass().getSimpleName()));
                }
            }
        }
        else
        {
            addError(name, ErrorMessages.unknownField(name));
        }

        return store(name, value);
    }

    /**
     * The value is stored and registered as a child only if it is non-null and non-empty;
     * otherwise the field simply stays cleared.
     */
    public SchemaRecord putObject(String name, SchemaRecord value)
    {
        FieldSchema.FieldSpec spec = getFieldSpec(name);

        clearField(name);

        if (spec != null)
        {
            checkAllowedValues(spec, value);
        }

        if (value != null && !value.isEmpty())
        {
            // Keyed by item type, so two object fields whose records share an item type keep only
            // the later record in children.
            children.put(value.getItemType(), value);
            return store(name, value);
        }

        return this;
    }


    public final void checkDictionaryArray(FieldSchema.FieldSpec spec, FieldSchema.ValueType type, List value)
    {
        final String fieldName = spec.getName().getKey();
        int index = 0;

        for (Object o : value)
        {
            // The index still advances, so element names match list positions: for [a, null, b]
            // the third element is reported as name[2].
            if (o == null) { index++; continue; } //skip null values - not a type violation

            String elementName = fieldName + "[" + index + "]";

            checkType(o, spec, type, elementName);

            index++;
        }

        // The count uses the full list size, nulls included, so [a, null] counts as 2 elements.
        checkCount(fieldName, spec, value.size());
    }

    public final void checkNumberArray(FieldSchema.FieldSpec spec, FieldSchema.ValueType type, List value)
    {
        final String fieldName = spec.getName().getKey();
        int index = 0;
        for (Object o : value)
        {
            if (o == null) { index++; continue; } //skip null values - not a type violation

            if (checkType(o, spec, type, fieldName + "[" + index + "]"))
            {
                checkRange((Number)o, spec, fieldName + "[" + index + "]");
            }
            index++;
        }

        checkCount(fieldName, spec, value.size());
    }

    public final void checkStringArray(FieldSchema.FieldSpec spec, List value)
    {
        final String fieldName = spec.getName().getKey();
        int index = 0;
        for (Object o : value)
        {
            if (o == null) { index++; continue; } //skip null values - not a type violation

            if (checkType(o, spec, FieldSchema.ValueType.ARRAY_STRING, fieldName + "[" + index + "]"))
            {
                checkPattern((String)o, spec, fieldName + "[" + index + "]");
            }
            index++;
        }

        checkCount(fieldName, spec, value.size());
    }

    public final void checkAttribute(FieldSchema.FieldSpec spec, List value)
    {
        checkCount(spec.getName().getKey(), spec, value.size());
    }

    public final boolean checkType(Object value, FieldSchema.FieldSpec spec, FieldSchema.ValueType type, String fieldName)
    {
        // The spec's type decides whether the value fits the requested type. On failure, the error
        // is filed under the spec's key, while the message uses fieldName, which for array
        // elements carries the [index] suffix.
        if (!spec.getType().accepts(value, type))
        {
            addError(spec.getName().getKey(), ErrorMessages.typeMismatch(fieldName, value.getClass().getSimpleName(), spec.getType().getValueClass().getSimpleName()));
            return false;
        }

        return true;
    }

    public final void checkAllowedValues(FieldSchema.FieldSpec spec, Object value)
    {
        if (!Validators.isAllowed(spec.getAllowedValues(), value))
        {
            addError(spec.getName().getKey(), ErrorMessages.valueNotAllowed(spec.getName().getKey()));
        }
    }

    public final void checkRange(Number value, FieldSchema.FieldSpec spec, String fieldName)
    {
        // The comparison is done in double, so Integer, Long and Double values share one check.
        // Only one bound error is recorded: with min 0 and max 10, a value of 12 passes the first
        // test and then adds an above-maximum error.
        if (spec.getMinValue().doubleValue() > value.doubleValue())
        {
            addError(spec.getName().getKey(), ErrorMessages.belowMinimum(fieldName, spec.getMinValue().toString(), value.toString()));
        }
        else if (spec.getMaxValue().doubleValue() < value.doubleValue())
        {
            addError(spec.getName().getKey(), ErrorMessages.aboveMaximum(fieldName, spec.getMaxValue().toString(), value.toString()));
        }
    }

    public final void checkPattern(String s, FieldSchema.FieldSpec spec, String fieldName)
    {
        //if a regular expression is present, check a regex match, otherwise, just check string length
        if(spec.getPattern() != null)
        {
            try
            {
                if (!Validators.matches(s, spec.getPattern()))
                {
                    addError(spec.getName().getKey(), ErrorMessages.patternMismatch(fieldName, spec.getPattern(), s));
                }
            }
            catch(PatternSyntaxException e)
            {
                String error = e.getLocalizedMessage();
                Logger.getInstance().log(logTag, error);
                addError(spec.getName().getKey(), ErrorMessages.invalidPattern(fieldName, error));
            }
        }
        else
        {
            // The minimum is checked first, so a string can produce at most one length error.
            if (!Validators.hasMinLength(s, spec.getMinLength()))
            {
                addError(spec.getName().getKey(), ErrorMessages.tooShort(fieldName, s, s.length(), spec.getMinLength()));
            }

            else if (!Validators.hasMaxLength(s, spec.getMaxLength()))
            {
                addError(spec.getName().getKey(), ErrorMessages.tooLong(fieldName, s, s.length(), spec.getMaxLength()));
            }
        }
    }

    public final void checkCount(String fieldName, FieldSchema.FieldSpec spec, int elementCount)
    {
        // Like checkRange, only one of the two count errors can be recorded per call.
        if (spec.getMinCount() > elementCount)
        {
            addError(fieldName, ErrorMessages.tooFewElements(fieldName, spec.getMinCount(), elementCount));
        }
        else if (spec.getMaxCount() < elementCount)
        {
            addError(fieldName, ErrorMessages.tooManyElements(fieldName, spec.getMaxCount(), elementCount));
        }
    }


    public SchemaRecord copy()
    {
        return (SchemaRecord)super.createCopy();
    }


    public abstract ItemType getItemType();


    /**
     * A nested record becomes a new HashMap of its value map, so later changes to that record's
     * map itself do not show through in the stored value; the entries themselves are not copied.
     */
    public final Object copyValue(Object value)
    {
        return value instanceof SchemaRecord ? new HashMap<>(((SchemaRecord)value).getValueMap()) : value;
    }


    public final SchemaRecord store(String name, Object value)
    {
        // Each list element goes through copyValue into a new list, so changes to the caller's
        // list after the put do not affect the stored value.
        if (value instanceof List)
        {
            List copy = new ArrayList();
            for(Object o : (List)value)
            {
                copy.add(copyValue(o));
            }

            setValue(name, copy);
            return this;
        }

        setValue(name, copyValue(value));

        return this;
    }

    /**
     * Values and errors are removed together, so the field is left with neither after this call.
     */
    public void clearField(String fieldName)
    {
        removeValue(fieldName);
        removeErrors(fieldName);
    }
}
