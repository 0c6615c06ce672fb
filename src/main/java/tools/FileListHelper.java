package tools;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the files of the app's working directory (its external files directory, or its files
 * directory when there is no external storage) for the "fileListDirectory" call: absolute paths,
 * sorted by name. With recursive set, the files of sub-directories are listed too.
 */
public final class FileListHelper {
    public static final FileListHelper INSTANCE = new FileListHelper();

    private FileListHelper() {
    }

    public Object getFileList(Context context, boolean recursive) {
        File directory = context.getExternalFilesDir(null);
        if (directory == null) {
            directory = context.getFilesDir();
        }
        List<String> paths = new ArrayList<>();
        addFiles(directory, recursive, paths);
        return paths;
    }

    private static void addFiles(File directory, boolean recursive, List<String> paths) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    addFiles(file, true, paths);
                }
            } else {
                paths.add(file.getAbsolutePath());
            }
        }
    }
}
