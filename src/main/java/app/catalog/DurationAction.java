/*
 * Defines the action with type code 1011, whose one field std_duration is written through
 * setDuration as a Long under the constant's key string, returning this for chaining.
 */
package app.catalog;

public
class DurationAction extends BaseAction
{
  @Override
  public final int getTypeCode()
    { return 1011; }

// Access to locally defined attributes

  public enum DurationField
    implements FieldSchema.NamedKey {
      std_duration(){ @Override public String key() { return "std_duration"; } },
      ;
      public static
    DurationField[] all() {
      return new DurationField[] {
        std_duration
      };
    }
  }

// Mutator Overlays - for public use

  public DurationAction withDuration(Long p)
    { return setDuration(p); }
  /**
   * withDuration forwards here; this final method is the one place the key is written.
   */
  public final DurationAction setDuration(Long p)
    { putLong(DurationField.std_duration.key(), p);  return this; }

// Internally-defined fields

  public final static FieldSchema.FieldSpec[] fields =
  {
    new FieldSchema.RangeFieldSpec(DurationField.std_duration,false, 0, Long.MAX_VALUE)
  };

  public
  DurationAction() {
    super(fields);
  }
}
