/*
 * Checks the screen-awake messages Dart sends on the WakelockPlusApi channels, encoded with
 * ThumbnailMessageCodec. A toggle message sets or clears FLAG_KEEP_SCREEN_ON on MainActivity's
 * window, and isEnabled reads that state back. Once the engine detaches from the activity, both
 * channels answer with an error list whose first entry is ActivityMissingException.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;
import host.DartSide;
import host.HostMedia;
import java.util.List;
import jp.co.draratro.hes.spatial.av.tool.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.IsEnabledMessage;
import unnamed.ThumbnailMessageCodec;
import unnamed.ToggleMessage;

@RunWith(RobolectricTestRunner.class)
public class ScreenAwakeTest {
    private static final String TOGGLE = WakelockPlusApi.CHANNEL_PREFIX + "toggle";
    private static final String IS_ENABLED = WakelockPlusApi.CHANNEL_PREFIX + "isEnabled";

    @Test
    public void togglesKeepScreenOnOfTheActivityWindow() {
        HostMedia.install();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(a.getFlutterEngine(), line -> {});
        ThumbnailMessageCodec codec = new ThumbnailMessageCodec();

        dart.message(TOGGLE, codec, List.of(new ToggleMessage(true)));
        // Toggling on sets the keep-screen-on bit in the window's flags.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(List.of(new IsEnabledMessage(true)), dart.message(IS_ENABLED, codec, null));

        dart.message(TOGGLE, codec, List.of(new ToggleMessage(false)));
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(List.of(new IsEnabledMessage(false)), dart.message(IS_ENABLED, codec, null));

        // After detaching, the handler has no activity to act on.
        a.getFlutterEngine().getActivityControlSurface().detachFromActivity();
        // An error reply is a list whose first element is the error code.
        List<?> error = (List<?>) dart.message(TOGGLE, codec, List.of(new ToggleMessage(true)));
        assertEquals("ActivityMissingException", error.get(0));
        assertEquals("ActivityMissingException", ((List<?>) dart.message(IS_ENABLED, codec, null)).get(0));
    }
}
