package app.catalog;

import java.util.List;
import app.json.rules.SchemaRecord;

/**
 * Base Action
 *
 * Base class for all action items.  Holds the optional
 * subordinate items, the name and the alias of the action.
 */
public
abstract
class BaseAction extends SchemaRecord
  implements FieldSchema.Item
{
  /**
   * Public and null until assigned; the getters below return them unchanged, so callers must
   * handle null.
   */
  public List   items = null;
  public String name  = null,    alias = null;

  /**
   * Each subclass returns a fixed code, such as 43, 1005 or 1011.
   */
  public abstract int getTypeCode();

/**
 * Get Items
 *
 * get list of subordinate items, if any.
 *
 * @return list of items; "null" if none
 */
public final
List getItems() { return items; }

/**
 * get Alias
 */
public final
String getAlias() { return alias; }

/**
 * get Name
 *
 * @return the name of this action; "null" if none set
 */
public final
String getName() { return name; }

/**
 * set Name
 *
 * @param n name to set.
 * @return this action
 */
public final
BaseAction setName(String n)
  { name = n;  return this;  }

/**
 * get Description
 *
 * @return null
 */
public
String getDescription()
  { return null; }

/**
 * get ItemType
 */
@Override
public final
ItemType getItemType() { return ItemType.ACTION; }

// CONSTRUCTION

/**
 * Constructs the action with its field schema.
 */
public
BaseAction(FieldSchema.FieldSpec[] schema)
  { super(schema); }
}
