/*
 * Lists the kinds of catalog items, each paired with a display label returned by getLabel.
 */
package app.catalog;

public enum ItemType {

  CONTAINER("Container"),
  SERVICE_INFO("ServiceInfo"),
  ACTION("Action"),
  DICTIONARY("Dictionary"),
  CONTENT("Contents"),
  CONTENT_INFO("ContentInfo"),
  ATTRIBUTE("Attribute");

  public static ItemType[] all() {
    return new ItemType[] {
      CONTAINER,
      SERVICE_INFO,
      ACTION,
      DICTIONARY,
      CONTENT,
      CONTENT_INFO,
      ATTRIBUTE
    };
  }

  /**
   * Public and final, so readable directly or through getLabel.
   */
  public final String label;

  ItemType(String label)
  { this.label = label; }

  public String getLabel()
  { return label; }
}
