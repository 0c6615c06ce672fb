/*
 * Defines the action with type code 43 holding first-install and last-update Long values; each
 * setter stores under its enum constant's key and each getter reads that key back, casting to
 * Long.
 */
package app.catalog;

public
class InstallTimeAction extends BaseAction
{
  public InstallTimeAction() {
    // fields is static, so it is initialized when the class loads, before this constructor runs,
    // despite being declared further down.
    super(fields);
  }

  @Override
  public final int getTypeCode()
    { return 43; }

// Access to locally defined attributes

  public enum InstallTimeField
    implements FieldSchema.NamedKey {
      std_firstInstallTime(){ @Override public String key() { return "std_firstInstallTime"; } },
      std_lastUpdateTime(){ @Override public String key() { return "std_lastUpdateTime"; } },
      ;
    public static
    InstallTimeField[] all() {
      return new InstallTimeField[] {
        std_firstInstallTime,
        std_lastUpdateTime
      };
    }
  }

  /**
   * The cast matches what the setters store; a non-Long value under this key would throw
   * ClassCastException.
   */
  public final Long getFirstInstallTime()
  { return (Long)getValue(InstallTimeField.std_firstInstallTime.key()); }
  public final Long getLastUpdateTime()
  { return (Long)getValue(InstallTimeField.std_lastUpdateTime.key()); }

// Mutator Overlays - for public use

  public final InstallTimeAction setFirstInstallTime(Long p)
    { putLong(InstallTimeField.std_firstInstallTime.key(), p);  return this; }

  public final InstallTimeAction setLastUpdateTime(Long p)
    { putLong(InstallTimeField.std_lastUpdateTime.key(), p);  return this; }

// Internally-defined fields

  public final static FieldSchema.FieldSpec[] fields =
  {
    new FieldSchema.RangeFieldSpec(
        InstallTimeField.std_firstInstallTime, false, 0, Long.MAX_VALUE),

    new FieldSchema.RangeFieldSpec(
        InstallTimeField.std_lastUpdateTime, false, 0, Long.MAX_VALUE),
  };
}
