/*
 * Exercises the UM microphone's MIDI channel as Dart uses it, against a host USB stack installed
 * into the Robolectric application. start() installs that host and builds MainActivity, whose
 * Flutter engine carries the plugin; DartSide records each reply and event line it receives. Tests
 * attach a microphone through attachUmMic(), which idles the main looper so the attach is handled
 * before the test goes on. They then call methods, listen on the rx and setup event channels, and
 * poll the recorded lines with timeouts, because connecting and reading run off the test thread.
 * stop() tears the activity down after each test.
 */
package app.midi.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.draratro.spatialsound.usbdriver.UsbAudioRecorder;

import host.DartSide;
import host.HostUsb;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;
import jp.co.draratro.hes.spatial.av.tool.plugin.SpatialAvToolPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The UM microphone's MIDI as Dart uses it: spatial_av_tool_plugin/um_midi and its two event channels. */
@RunWith(RobolectricTestRunner.class)
public class UmMidiHandlerTest {
    private static final String CHANNEL = SpatialAvToolPlugin.UM_MIDI_CHANNEL;
    private static final String RX = CHANNEL + "/rx_channel";
    private static final String SETUP = CHANNEL + "/setup_channel";
    private static final byte[] SYSEX = {(byte) 0xF0, 0x43, 0x10, 0x4C, 0x00, 0x00, 0x7E, 0x00, (byte) 0xF7};
    /**
     * The text an RX event line carries for SYSEX, its bytes listed in hex; received() matches it
     * as a substring.
     */
    private static final String SYSEX_EVENT = "\"data\":<9 bytes F0 43 10 4C 00 00 7E 00 F7>";

    private Application app;
    private ActivityController<MainActivity> activity;
    private FlutterEngine engine;
    private DartSide dart;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        HostUsb.install(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        engine = activity.get().getFlutterEngine();
        dart = new DartSide(engine, line -> { });
    }

    /** Ends the session, and so the read loops of its RX ports. */
    @After
    public void stop() {
        activity.pause().stop().destroy();
    }

    private DartSide.Reply call(String method, Object... keyValues) {
        return dart.call(CHANNEL, method, DartSide.args(keyValues));
    }

    private boolean received(String text) {
        // Polls every recorded line for the text for up to 5000 ms and returns whether it turned
        // up.
        return DartSide.waitFor(() -> dart.received.stream().anyMatch(line -> line.contains(text)), 5000);
    }

    private List<String> events(String channel) {
        List<String> lines = new ArrayList<>();
        for (String line : dart.received) {
            if (line.startsWith("event " + channel + ": ")) {
                // Event lines read "event <channel>: <payload>"; "event " is 6 characters and ": "
                // is 2, hence the offset of the channel's length plus 8.
                lines.add(line.substring(channel.length() + 8));
            }
        }
        return lines;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> device(String id) {
        // getDevices answers with a list of maps keyed by "id"; a device that is not listed gives
        // null.
        for (Map<String, Object> device : (List<Map<String, Object>>) call("getDevices").value) {
            if (id.equals(device.get("id"))) {
                return device;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> ports(boolean port0, boolean port1) {
        // The expected port list in the form getDevices reports it: ids 0 and 1 with the given
        // connected flags.
        return List.of(Map.of("id", 0, "connected", port0), Map.of("id", 1, "connected", port1));
    }

    private UsbDevice attachUmMic() {
        UsbDevice device = HostUsb.attachUmMic(app);
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    @Test
    public void connectOpensTheAskedPortsAndForceReconnectKeepsThem() {
        attachUmMic();
        // Only input port 1 and output port 1 are asked for, so port 0 of each stays unconnected.
        List<Map<String, Object>> asked = List.of(Map.of("type", "input", "id", 1), Map.of("type", "output", "id", 1));

        assertEquals("success null", call("connectToDevice", "id", "midi_1_1", "ports", asked).toString());
        Map<String, Object> device = device("midi_1_1");
        assertEquals("USB microphone", device.get("name"));
        assertEquals(true, device.get("connected"));
        assertEquals(ports(false, true), device.get("inputPorts"));
        assertEquals(ports(false, true), device.get("outputPorts"));

        // forceReconnect must reopen the ports that were asked for, not all of them.
        assertEquals("success null", call("forceReconnect", "deviceId", "midi_1_1").toString());
        assertEquals(ports(false, true), device("midi_1_1").get("inputPorts"));
        assertEquals(ports(false, true), device("midi_1_1").get("outputPorts"));

        assertEquals("success null", call("disconnectDevice", "id", "midi_1_1").toString());
        assertEquals(false, device("midi_1_1").get("connected"));
        // Disconnecting clears the connected flag of every input port too.
        assertEquals(ports(false, false), device("midi_1_1").get("inputPorts"));
    }

    @Test
    public void attachAutoConnectsAndASentSysExComesBackOnRx() {
        // Listening before the attach lets the automatic connect's deviceReady event reach Dart
        // directly.
        dart.listen(SETUP, null);
        dart.listen(RX, null);
        UsbDevice mic = attachUmMic();
        assertTrue(received("{\"event\":\"deviceReady\",\"deviceId\":\"midi_1_1\"}"));
        // The 600 ms pause after deviceReady matters because a packet sent straight after a
        // connect is dropped, as the queueing test shows.
        DartSide.idle(600);

        // A small timestamp reaches the app as an Integer.
        assertEquals("success null", call("sendData", "data", SYSEX, "deviceId", "midi_1_1", "timestamp", 12).toString());
        assertTrue(received(SYSEX_EVENT));
        assertEquals("success true", call("checkRxHealth").toString());

        HostUsb.detach(app, mic.getDeviceName());
        assertTrue(received("{\"event\":\"deviceLost\",\"deviceId\":\"midi_1_1\"}"));
        // Once the device is lost, getDevices lists nothing.
        assertEquals("success []", call("getDevices").toString());
    }

    @Test
    public void aFailedAutoConnectLeavesTheDeviceToDart() {
        UsbDevice mic = attachUmMic();
        // Permission is revoked right after the attach, so the automatic connect fails and the
        // device is reported as found rather than ready.
        shadowOf((UsbManager) app.getSystemService(UsbManager.class)).revokePermission(mic, app.getPackageName());
        dart.listen(SETUP, null);
        dart.listen(RX, null);

        // Allows up to 20000 ms for the failed automatic connect to end in a deviceFound event on
        // the setup channel.
        assertTrue(DartSide.waitFor(() -> events(SETUP).contains("{\"event\":\"deviceFound\",\"deviceId\":\"midi_1_1\"}"), 20000));
        assertEquals(false, device("midi_1_1").get("connected"));
    }

    @Test
    public void eventsWithoutListenerAreQueuedAndPacketsRightAfterConnectDropped() {
        attachUmMic();
        assertEquals("success null", call("connectToDevice", "id", "midi_1_1").toString());
        byte[] early = {(byte) 0xF0, 0x01, (byte) 0xF7};
        // early is sent at once after the connect; the single RX event asserted below shows it was
        // dropped.
        assertEquals("success null", call("sendData", "data", early).toString());
        DartSide.idle(600);
        assertEquals("success null", call("sendData", "data", SYSEX).toString());
        // Both events arrive while no listener is attached; they are held and delivered once Dart
        // listens.
        DartSide.idle(300);

        dart.listen(SETUP, null);
        assertTrue(received("deviceReady"));
        dart.listen(RX, null);
        assertTrue(received(SYSEX_EVENT));
        DartSide.idle(300);
        // Only SYSEX came through on RX; the early packet never did.
        assertEquals(1, events(RX).size());
        // The first queued setup event is the deviceReady from the connect.
        assertEquals(List.of("{\"event\":\"deviceReady\",\"deviceId\":\"midi_1_1\"}"),
                events(SETUP).subList(0, 1));
    }

    @Test
    public void aRetryGoesOnWhenAnotherDeviceConnects() {
        UsbDevice first = attachUmMic();
        attachUmMic();
        UsbManager usbManager = (UsbManager) app.getSystemService(UsbManager.class);
        shadowOf(usbManager).revokePermission(first, app.getPackageName());
        // The first device's connect keeps failing until its permission comes back; meanwhile the
        // second one connects.
        boolean[] answered = new boolean[1];
        // Dispatched straight to the Dart executor with its own reply callback, so the test does
        // not block while the first device's connect keeps failing.
        engine.getDartExecutor().dispatchFromDart(CHANNEL, StandardMethodCodec.INSTANCE.encodeMethodCall(
                new MethodCall("connectToDevice", DartSide.args("id", "midi_1_1"))), reply -> answered[0] = true);

        assertEquals("success null", call("connectToDevice", "id", "midi_2_1").toString());
        // midi_2_1 has connected while midi_1_1's call is still unanswered.
        assertFalse(answered[0]);
        // Re-adding the device with permission granted lets the pending connect succeed within the
        // 10000 ms wait.
        shadowOf(usbManager).addOrUpdateUsbDevice(first, true);
        assertTrue(DartSide.waitFor(() -> answered[0], 10000));
        assertEquals(true, device("midi_1_1").get("connected"));
    }

    @Test
    public void activateOpensTheUsbMicrophoneAndDeactivateClosesIt() {
        attachUmMic();
        UsbAudioRecorder driver = UsbAudioRecorder.getInstance(app);

        assertEquals("success true", call("activate").toString());
        // activate answers true and the driver's p() then holds two entries; after deactivate it
        // is polled until empty, for up to 2000 ms.
        assertEquals(2, driver.p().length);
        assertEquals("success true", call("deactivate").toString());
        assertTrue(DartSide.waitFor(() -> driver.p().length == 0, 2000));
    }

    @Test
    public void callsWithoutTheirArgumentsAreRefused() {
        assertEquals("error INVALID_ARGS: id is required", call("connectToDevice").toString());
        assertEquals("error INVALID_ARGS: id is required", call("disconnectDevice").toString());
        assertEquals("error INVALID_ARGS: data is required and non-empty", call("sendData").toString());
        assertEquals("error INVALID_ARGS: data is required and non-empty", call("sendData", "data", new byte[0]).toString());
        assertEquals("error INVALID_ARGS: deviceId is required", call("forceReconnect").toString());
        // An id that no attached device has fails with ERROR, naming that id.
        assertEquals("error ERROR: Failed to connect to device: Device not found: midi_7_1",
                call("connectToDevice", "id", "midi_7_1").toString());
        // A method the handler does not know answers notImplemented.
        assertEquals("notImplemented", call("listDevices").toString());
    }
}
