package j0;

import S.u_2;

/** Listener of metadata events. */
public interface b_2 {

  /**
   * Called when metadata is output.
   *
   * @param metadata The metadata.
   */
  void z(u_2 metadata);
}
