package j0;

import androidx.media3.common.Metadata;

/** Listener of metadata events. */
public interface b_2 {

  /**
   * Called when metadata is output.
   *
   * @param metadata The metadata.
   */
  void z(Metadata metadata);
}
