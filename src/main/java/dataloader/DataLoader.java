package dataloader;

import android.content.Context;

import common.GroupScoped;

import java.util.concurrent.Future;

/**
 * {@link DataLoader} downloads file resources. This is a base interface that defines the abstract
 * operations that any {@link DataLoader} should expose. You should implement this interface if you
 * need to customize the {@link DataLoader}. Otherwise, you should use the default implementation
 * handed out by {@link DataLoaderPool}.
 */

@SuppressWarnings({"unused", "UnusedReturnValue"})
public interface DataLoader extends GroupScoped {

  /**
   * Enqueue is to submit a {@link DataLoaderRequest} for processing by the DataLoader. This method
   * will be used if you do not wish to be notified about progress or failure when downloading the
   * resource.
   *
   * @param dataLoaderRequest the request to process.
   * @return {@link Future} representing pending completion of the task.
   */
  Future enqueue(DataLoaderRequest dataLoaderRequest);

  /**
   * Enqueue is to submit a {@link DataLoaderRequest} for processing by the DataLoader. The
   * listener will be used to notify the caller when progress or failure happens in downloading the
   * resource.
   *
   * @param dataLoaderRequest the request to process.
   * @param listener to get notified with progress or failure in downloading the resource.
   * @return {@link Future} representing pending completion of the task.
   */
  Future enqueueWithListener(
      DataLoaderRequest dataLoaderRequest,
      DataLoaderListener listener);

  /**
   * Determines if the DataLoader is enabled.
   *
   * @param context the application context.
   * @return {@code true} if enabled, {@code false} if disabled.
   */
  boolean isEnabled(Context context);

  /**
   * Enables or disables the processing of enqueued DataLoaderRequests.
   *
   * @param enabled whether to enable the DataLoader processing.
   * @return if the state change was successful.
   */
  boolean setDeliveryEnabled(boolean enabled);

  /**
   * Returns the {@link RequestBuilder} of this data loader.
   *
   * @return the {@link RequestBuilder} in use.
   */
  RequestBuilder getRequestBuilder();

  /**
   * Sets a custom {@link RequestBuilder} to this data loader.
   *
   * @param requestBuilder the {@link RequestBuilder} that must be used.
   */
  void setRequestBuilder(RequestBuilder requestBuilder);

  /** Checks if this data loader is running. */
  boolean isRunning();

  /**
   * Terminates this data loader instance.
   *
   * @return true if the instance was successfully terminated.
   */
  boolean terminate();

  /**
   * Checks if this data loader is terminated. After a data loader is terminated, it cannot be used
   * anymore.
   */
  boolean isTerminated();
}
