package dataloader;

public abstract class Version {

  /** The version of the library. */
  public static String getVersion() {
    // Fixed string, the same value on every call.
    return "5.1.3-sdp";
  }
}
