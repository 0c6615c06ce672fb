/*
 * Base for service-info records: passes the subclass schema to SchemaRecord and reports its kind
 * as SERVICE_INFO.
 */
package app.catalog;

import app.json.rules.SchemaRecord;

/**
 * ServiceInfo
 *
 * Base class for service-info records.
 */
public
abstract
class ServiceInfoBase extends SchemaRecord
  implements FieldSchema.ServiceInfo
{
  public
  ServiceInfoBase(FieldSchema.FieldSpec[] schema)
    { super(schema); }

  @Override
  public final
  ItemType getItemType() { return ItemType.SERVICE_INFO; }
}
