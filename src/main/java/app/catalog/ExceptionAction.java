/*
 * Builds the record of an app exception. Each setter stores one value under its field's key and
 * returns the same action, so calls chain. The static fields array passes the specs, all optional,
 * to the base record. Those specs give the text limits and a line-number range from 0 to
 * Integer.MAX_VALUE.
 */
package app.catalog;

/**
 * Exception Action - an error or crash the app reports. Its type code, 1012, is this project's
 * own choice: the tree names none.
 */
public
class ExceptionAction extends BaseAction
{
  @Override
  public final int getTypeCode()
    { return 1012; }

  /**
   * Each constant overrides key() to return its own name, and NamedKey's getKey falls back on
   * that, so both return for example "std_thread".
   */
  public enum ExceptionField
    implements FieldSchema.NamedKey {
      std_fatal(){ @Override public String key() { return "std_fatal"; } },
      std_exception(){ @Override public String key() { return "std_exception"; } },
      std_fileName(){ @Override public String key() { return "std_fileName"; } },
      std_lineNumber(){ @Override public String key() { return "std_lineNumber"; } },
      std_thread(){ @Override public String key() { return "std_thread"; } },
      std_stackTrace(){ @Override public String key() { return "std_stackTrace"; } },
      std_description(){ @Override public String key() { return "std_description"; } },
      ;
  }

  /**
   * A chain such as new ExceptionAction().setFatal(true).setThread("main") stores both values
   * under std_fatal and std_thread.
   */
  public final ExceptionAction setFatal(Boolean p)
    { putBoolean(ExceptionField.std_fatal.key(), p);  return this; }
  public final ExceptionAction setException(String p)
    { putString(ExceptionField.std_exception.key(), p);  return this; }
  public final ExceptionAction setFileName(String p)
    { putString(ExceptionField.std_fileName.key(), p);  return this; }
  public final ExceptionAction setLineNumber(Integer p)
    { putInteger(ExceptionField.std_lineNumber.key(), p);  return this; }
  public final ExceptionAction setThread(String p)
    { putString(ExceptionField.std_thread.key(), p);  return this; }
  public final ExceptionAction setStackTrace(String p)
    { putString(ExceptionField.std_stackTrace.key(), p);  return this; }
  public final ExceptionAction setDescription(String p)
    { putString(ExceptionField.std_description.key(), p);  return this; }

  // The text limits are those the channel truncates to.
  public final static FieldSchema.FieldSpec[] fields =
  {
    new FieldSchema.FieldSpec(ExceptionField.std_fatal, FieldSchema.ValueType.BOOLEAN, false, null, 0, 0, null, null, 0, 0),
    new FieldSchema.SimpleFieldSpec(ExceptionField.std_exception, false, null, 0, 512),
    new FieldSchema.SimpleFieldSpec(ExceptionField.std_fileName, false, null, 0, 256),
    new FieldSchema.FieldSpec(ExceptionField.std_lineNumber, FieldSchema.ValueType.INTEGER, false, null, 0, 0,
        0L, (long) Integer.MAX_VALUE, 0, 0),
    new FieldSchema.SimpleFieldSpec(ExceptionField.std_thread, false, null, 0, 256),
    new FieldSchema.SimpleFieldSpec(ExceptionField.std_stackTrace, false, null, 0, 2048),
    new FieldSchema.SimpleFieldSpec(ExceptionField.std_description, false, null, 0, 256)
  };

  public
  ExceptionAction() {
    // The base constructor registers each spec under its key, and every instance shares the one
    // static array.
    super(fields);
  }
}
