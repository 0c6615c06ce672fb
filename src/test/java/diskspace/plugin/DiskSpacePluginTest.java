/*
 * Calls the disk_space_plus channel through MainActivity's Flutter engine after HostMedia and
 * HostDisk are installed. Total space is expected in MiB: the root filesystem's byte total rounded
 * down to whole 4096-byte blocks, then divided by 1024 × 1024, within 1e-6. Free space for /tmp
 * must be positive and no more than the total. A call with no path argument must reply with kind
 * "error".
 */
package diskspace.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.DartSide;
import host.HostDisk;
import host.HostMedia;
import java.io.File;
import java.util.Map;
import jp.co.draratro.hes.spatial.av.tool.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiskSpacePluginTest {
    private static final double MIB = 1024.0 * 1024.0;

    @Test
    public void answersDiskSizesInMibAndWantsAPath() {
        HostMedia.install();
        HostDisk.install();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(a.getFlutterEngine(), line -> {});

        DartSide.Reply total = dart.call("disk_space_plus", "getTotalDiskSpace", null);
        assertEquals(new File("/").getTotalSpace() / 4096 * 4096 / MIB, (Double) total.value, 1e-6);
        DartSide.Reply free = dart.call("disk_space_plus", "getFreeDiskSpaceForPath", Map.of("path", "/tmp"));
        assertTrue((Double) free.value > 0 && (Double) free.value <= (Double) total.value);

        DartSide.Reply missing = dart.call("disk_space_plus", "getFreeDiskSpaceForPath", Map.of());
        assertEquals("error", missing.kind);
    }
}
