/*
 * Defines a log record type with two string fields, a local timestamp and an action type name,
 * whose specs drive the validation in the inherited put methods. Each setter routes through
 * putString, so values are checked against the spec for that name and any failure is recorded as
 * an error rather than thrown.
 */
package app.json.rules;

import app.catalog.FieldSchema;

public class ValidatedRecord extends ActionLogSchema
{
    public static final FieldSchema.FieldSpec[] fieldSpecs =
    {
        new FieldSchema.SimpleFieldSpec(FieldName.localTime, false,
                                        "^[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}$", 0, 0),
        new FieldSchema.SimpleFieldSpec(FieldName.actionTypeName, false,
                                        null, 1, 256)
    };


    public enum FieldName implements FieldSchema.NamedKey
    {
        localTime ("localTime"),
        actionTypeName ("actionTypeName");

        public final String key;

        FieldName(String key)
        {
            this.key = key;
        }

        public static FieldName[] all()
        {
            // Returns a new array on every call, so a caller that changes it does not affect other
            // callers.
            return new FieldName[] { localTime, actionTypeName };
        }

        @Override
        public String getKey()
        {
            return key;
        }
    }


    public ValidatedRecord()
    {
        // The specs must be set here because putString finds each field's spec through them.
        setFieldSpecs(fieldSpecs);
    }

    public static ValidatedRecord create()
    {
        // Builds a new record and passes it to withVersion with the string "1.5".
        return (ValidatedRecord) withVersion(new ValidatedRecord(), "1.5");
    }


    public ValidatedRecord setActionTypeName(final String value)
    {
        putString(FieldName.actionTypeName.getKey(), value);
        return this;
    }

    public ValidatedRecord setLocalTime(final String value)
    {
        putString(FieldName.localTime.getKey(), value);
        return this;
    }
}
