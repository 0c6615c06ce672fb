package dataloader;

import app.errors.CodedException;

/**
 * The {@link DataLoaderListener} is notified about progress and failure of a request made through
 * the data loader.
 */
public interface DataLoaderListener {

  /**
   * Callback when the download progresses.
   *
   * @param dataLoaderRequest the data loader request object.
   * @param downloaded how many bytes was already downloaded.
   * @param total the total size of the requested download.
   */
  void onProgress(DataLoaderRequest dataLoaderRequest, long downloaded, long total);

  /**
   * Callback fired when the DataLoaderRequest execution has failed.
   *
   * @param dataLoaderRequest the data loader request object that failed.
   * @param u2Exception the data loader exception with the corresponding error.
   * @param result the local resource object.
   */
  void onRequestFailed(
      DataLoaderRequest dataLoaderRequest,
      CodedException u2Exception,
      LocalResource result);
}
