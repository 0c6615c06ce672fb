package dataloader;

import app.loader.LoaderGroupBuilder;

import app.errors.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/** Pool of DataLoaders, one per group name. */
public class DataLoaderPool {

  /**
   * Tag passed to the logger for messages from this pool.
   */
  public static final String TAG = "DataLoaderPool";
  public static final DataLoaderPool INSTANCE = new DataLoaderPool();

  /**
   * At most one loader per group name; entries are added lazily and never removed here.
   */
  public Map<String, DataLoader> dataLoaders = new HashMap<>();

  public static DataLoaderPool getInstance() {
    return INSTANCE;
  }

  /**
   * Null is rejected; the name needs at least one letter, digit, '-', '_' or '.' and nothing else.
   */
  @SuppressWarnings("SameParameterValue")
  public final boolean isValidGroupName(String groupName) {
    return groupName != null && groupName.matches("^[-0-9a-zA-Z_.]+$");
  }

  /**
   * Retrieves a data loader from the pool based on group name. This method will create a new data
   * loader instance if the passed group name is not being handled by another instance.
   *
   * @param groupName the name of the group data loader.
   * @return an existing data loader instance based if this group name is already known by the pool,
   *     or a new instance
   */
  public synchronized DataLoader getDataLoader(String groupName) {
    if (isValidGroupName(groupName)) {
      DataLoader existingLoader = dataLoaders.get(groupName);
      if (existingLoader != null) {
        return existingLoader;
      }
      DataLoader loader = new app.download.DataLoader(new LoaderGroupBuilder(groupName));
      dataLoaders.put(groupName, loader);
      return loader;
    } else {
      // Invalid names are logged before the exception is thrown.
      Logger.getInstance()
          .logFormatted(
          TAG,
          "dataLoader(groupName) called with invalid groupName: %s",
          groupName);
      throw new NotFoundException(
          "groupName must be not-null and must match, " + "^[-0-9a-zA-Z_.]+$");
    }
  }

}
