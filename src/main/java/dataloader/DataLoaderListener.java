package dataloader;

import app.errors.CodedException;

/**
 * The {@link DataLoaderListener} is notified about progress and completion of a request made
 * through the data loader.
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
   * Callback fired when the DataLoaderRequest execution has finished, successfully or not.
   *
   * @param dataLoaderRequest the data loader request object that finished.
   * @param error the data loader exception with the corresponding error; null on success.
   * @param result the local resource object.
   */
  void onRequestFinished(
      DataLoaderRequest dataLoaderRequest,
      CodedException error,
      LocalResource result);
}
