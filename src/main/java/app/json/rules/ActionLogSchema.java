package app.json.rules;

import app.catalog.FieldSchema;
import app.catalog.ItemType;

/**
 * The container of one action log: the action's type id, the log format version, the action and
 * service-info records, and the client id when the client sends it.
 */
public class ActionLogSchema extends SchemaRecord
{
    public enum ActionLogKey implements FieldSchema.NamedKey
    {
        actionTypeId ("actionTypeId"),
        version ("version"),
        action ("action"),
        serviceInfo ("serviceInfo"),
        clientId ("clientId");

        public final String key;

        ActionLogKey(String key)
        {
            this.key = key;
        }

        @Override
        public String getKey()
        {
            return key;
        }
    }

    public static final FieldSchema.FieldSpec[] fields =
    {
        new FieldSchema.FieldSpec(ActionLogKey.actionTypeId, FieldSchema.ValueType.INTEGER, true, null, 0, 0,
                                  0L, (long) Integer.MAX_VALUE, 0, 0),
        new FieldSchema.SimpleFieldSpec(ActionLogKey.version, true, "^[0-9]+\\.[0-9]+$", 0, 0),
        new FieldSchema.FieldSpec(ActionLogKey.action, FieldSchema.ValueType.CONTENTS, true, null, 0, 0, null, null, 0, 0),
        new FieldSchema.FieldSpec(ActionLogKey.serviceInfo, FieldSchema.ValueType.CONTENTS, false, null, 0, 0, null, null, 0, 0),
        new FieldSchema.SimpleFieldSpec(ActionLogKey.clientId, false, null, 1, 256)
    };

    public ActionLogSchema()
    {
        super(fields);
    }

    @Override
    public ItemType getItemType()
    {
        return ItemType.CONTAINER;
    }

    /** Stamps the log format version on the record and returns the record. */
    public static SchemaRecord withVersion(SchemaRecord record, String version)
    {
        return record.putString(ActionLogKey.version.getKey(), version);
    }
}
