package dataloader;

import java.io.File;

/** Returns a file object representing the local disk version of the data retrieved. */
public interface LocalResource {

  /**
   * File on local disk; its key comes from getFileKey.
   */
  File getFile();

  /** Returns the key of the stored file. */
  String getFileKey();
}
