package utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** File operations that report success as a boolean instead of throwing. */
public final class FileUtils {
    private FileUtils() {
    }

    /** True when the file is gone afterwards (also when it never existed). */
    public static boolean delete(File file) {
        return file.delete() || !file.exists();
    }

    /** Deletes a file or a directory with all it holds; true when it is gone afterwards. */
    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return delete(file);
    }

    /** True when the directory exists afterwards. */
    public static boolean mkdirs(File dir) {
        return dir.mkdirs() || dir.isDirectory();
    }

    /** Moves a file, replacing the target. */
    public static boolean move(File from, File to) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
