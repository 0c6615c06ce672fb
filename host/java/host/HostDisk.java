package host;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Describes this machine's disk to Robolectric's StatFs: every path reads the size and free space
 * of the file system that holds the root directory, in StatFs blocks.
 */
public final class HostDisk {
    private HostDisk() {
    }

    public static void install() {
        File root = new File("/");
        ShadowStatFs.registerStats("/", blocks(root.getTotalSpace()), blocks(root.getFreeSpace()), blocks(root.getUsableSpace()));
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }
}
