package app.thumbnail;

import java.io.File;
import java.util.Comparator;

/** Orders files by last-modified time, oldest first. */
public final class OldestFirstComparator implements Comparator<File> {

    @Override
    public int compare(File a, File b) {
        // A file whose time cannot be read reports 0 and sorts first, so it is deleted early.
        return Long.compare(a.lastModified(), b.lastModified());
    }
}
