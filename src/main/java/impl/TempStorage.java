package impl;

import java.io.File;

import loaderapi.ResourceLocation;
import storage.StoragePaths;
import utils.FileUtils;

/** The folder where a resource's file is downloaded before it is checked and committed. */
public class TempStorage {
    public final File directory;

    public TempStorage(String groupName, File baseDir, ResourceLocation location) {
        this.directory = new File(new File(StoragePaths.TempDir.resolve(baseDir, groupName), location.domain), location.resourceName);
    }

    /** The folder, made if missing. */
    public File getDirectory() {
        FileUtils.mkdirs(directory);
        return directory;
    }
}
