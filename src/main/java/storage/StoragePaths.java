package storage;

import android.content.Context;

import java.io.File;

import loaderapi.ResourceLocation;

/**
 * Where a loader group keeps its data: {downloadDir}/{group}/{domain}/{resourceName}/ for the
 * files, {downloadDir}/.temp/{group}/ for transfers not yet checked, and the app's cache dir
 * (dataloader-http/{group}/) for the HTTP cache.
 */
public final class StoragePaths {
    private StoragePaths() {
    }

    public static File downloadDir(String baseDir, String groupName, ResourceLocation location) {
        return new File(new File(new File(baseDir, groupName), location.domain), location.resourceName);
    }

    public static final class TempDir {
        private TempDir() {
        }

        public static File resolve(File baseDir, String groupName) {
            return new File(new File(baseDir, ".temp"), groupName);
        }
    }

    public static final class HttpCacheDir {
        private HttpCacheDir() {
        }

        public static File resolve(Context context, String groupName) {
            return new File(new File(context.getCacheDir(), "dataloader-http"), groupName);
        }
    }
}
