/*
 * Defines an abstract action, type code 1005, with a String pre-screen field and a Long
 * viewing-time field; setters store under each enum constant's key, getters read the same key and
 * cast, and the fields array supplies the schema to the base constructor.
 */
package app.catalog;

/**
 * Preview Action - and its fields
 */
public
abstract
class PreviewAction extends BaseAction
{
  @Override
  public final int getTypeCode()
    { return 1005; }

// Access to locally defined attributes

  public enum PreviewField
    implements FieldSchema.NamedKey {
      std_preScreen(){ @Override public String key() { return "std_preScreen"; } },
      std_preViewingTime(){ @Override public String key() { return "std_preViewingTime"; } },
      ;
    public static
    PreviewField[] all() {
      return new PreviewField[] {
        std_preScreen,
        std_preViewingTime
      };
    }
  }

  public final String getPreScreen()
    { return (String)getValue(PreviewField.std_preScreen.key()); }
  public final Long getPreViewingTime()
    { return (Long)getValue(PreviewField.std_preViewingTime.key()); }

// Mutator Overlays - for public use

  public final PreviewAction setPreScreen(String p)
    { putString(PreviewField.std_preScreen.key(), p);  return this; }
  /**
   * setPreScreen and this setter return PreviewAction, so chained calls lose the concrete subclass
   * type.
   */
  public final PreviewAction setPreViewingTime(Long p)
    { putLong(PreviewField.std_preViewingTime.key(), p);  return this; }

// Internally-defined fields

  public final static FieldSchema.FieldSpec[] fields =
  {
    new FieldSchema.SimpleFieldSpec(PreviewField.std_preScreen,false, null, 1, 500),
    new FieldSchema.RangeFieldSpec(PreviewField.std_preViewingTime, false, 0, Long.MAX_VALUE)
  };
  /**
   * Being abstract, the class is instantiated only through subclasses, which reach this
   * constructor.
   */
  public
  PreviewAction() {
    super(fields);
  }
}
