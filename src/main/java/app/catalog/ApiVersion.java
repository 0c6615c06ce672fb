/*
 * Enumerates API versions; all() lists them in declaration order, matching values().
 */
package app.catalog;

public
enum ApiVersion
{
  LATEST(),
  V1_4(),
  V1_5(),
  ;
  public static ApiVersion[] all() {
    return new ApiVersion[] {
      LATEST,
      V1_4,
      V1_5,
     };
  }

  // the last declared constant
  public static
  ApiVersion latest() {
    ApiVersion[] all = values();
    // values() keeps declaration order, so this returns V1_5.
    return all[all.length - 1];
  }
}
