package host;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformView;

import jp.co.draratro.hes.spatial.av.tool.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ThumbnailMessageCodec;
import unnamed.ToggleMessage;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric: starts MainActivity, then reads lines from standard
 * input and answers each as the Dart side would see it. Lines:
 * <pre>
 *   CHANNEL METHOD [JSON]     a method call, e.g. beat_sound init {"path":"/tmp/a.wav"}
 *   listen CHANNEL [JSON]     listen to an event channel; its events are printed as they come
 *   cancel CHANNEL            stop listening
 *   view TYPE [JSON]          create a platform view of that type
 *   wait MS                   let the app run for that many milliseconds
 *   message CHANNEL JSON      a pigeon basic message (keep-screen-on), e.g. message
 *                             dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi.toggle [{"enabled":true}]
 *   attach-usb [VID PID]      attach a USB device (hex ids; default: the UM microphone)
 *   detach-usb [NAME]         detach that USB device (default: the last attached)
 *   mic FILE                  the microphones (built-in and USB) hear that WAV file from their next start
 *   send CHANNEL METHOD [JSON] a method call that is not waited for; its reply prints as "reply METHOD: ..."
 *   speaker FILE              save what the app wrote to its audio tracks since the last save as a WAV
 *   remove-task               the user removes the app's task: running services get onTaskRemoved; the run ends
 * </pre>
 * Calls from the app to Dart are printed as "call CHANNEL METHOD ARGS". End of input ends the run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMediaExtractor.class, HostMediaPlayer.class, HostAudioTrack.class, HostMic.class, HostCamera.Encoder.class,
        HostCamera.CaptureSession.class})
public final class HostSession {
    @Test
    public void run() throws Exception {
        PrintStream out = Start.out;
        ShadowLog.stream = System.err;
        HostMedia.install();
        HostDisk.install();
        HostUsb.install(RuntimeEnvironment.getApplication());
        HostMic.install(RuntimeEnvironment.getApplication());
        HostCamera.install(RuntimeEnvironment.getApplication());
        server.ApiServer.attach(server.ResourceServer.startFromEnvironment(out), out);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FlutterEngine engine = controller.get().getFlutterEngine();
        DartSide dart = new DartSide(engine, line -> out.println("<- " + line));
        out.println("ready: MainActivity started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int nextViewId = 0;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            String[] parts = line.split("\\s+", 3);
            try {
                switch (parts[0]) {
                    case "wait":
                        DartSide.idle(Long.parseLong(parts[1]));
                        break;
                    case "listen":
                        out.println("<- " + dart.listen(parts[1], parts.length > 2 ? Json.read(parts[2]) : null));
                        break;
                    case "attach-usb":
                        out.println("<- attached " + (parts.length > 2
                                ? HostUsb.attach(RuntimeEnvironment.getApplication(), Integer.parseInt(parts[1], 16), Integer.parseInt(parts[2], 16))
                                : HostUsb.attachUmMic(RuntimeEnvironment.getApplication())).getDeviceName());
                        break;
                    case "detach-usb":
                        android.hardware.usb.UsbDevice detached = HostUsb.detach(RuntimeEnvironment.getApplication(), parts.length > 1 ? parts[1] : null);
                        out.println("<- " + (detached == null ? "no USB device attached" : "detached " + detached.getDeviceName()));
                        break;
                    case "mic":
                        HostMic.hear(new java.io.File(parts[1]));
                        out.println("<- the microphones hear " + parts[1]);
                        break;
                    case "speaker":
                        out.println("<- speaker " + HostAudioTrack.save(new java.io.File(parts[1])));
                        break;
                    case "remove-task":
                        out.println("<- task removed: " + HostTask.removeTask(RuntimeEnvironment.getApplication()));
                        in = new BufferedReader(new java.io.StringReader(""));
                        break;
                    case "cancel":
                        out.println("<- " + dart.cancel(parts[1]));
                        break;
                    case "send":
                        String[] call = line.split("\\s+", 4);
                        Object sent = call.length > 3 ? Json.read(call[3]) : null;
                        HostMedia.describeVideoFrames(sent);
                        dart.send(call[1], call[2], sent);
                        break;
                    case "message":
                        out.println("<- " + Json.write(dart.message(parts[1], new ThumbnailMessageCodec(), pigeonArguments(parts.length > 2 ? Json.read(parts[2]) : null))));
                        break;
                    case "view":
                        PlatformView view = engine.getPlatformViewsController().createView(controller.get(), parts[1], nextViewId++, parts.length > 2 ? Json.read(parts[2]) : null);
                        HostCamera.show(view.getView());
                        shadowOf(Looper.getMainLooper()).idle();
                        out.println("<- view " + (nextViewId - 1) + ": " + view.getView().getClass().getName());
                        break;
                    default:
                        if (parts.length < 2) {
                            out.println("<- usage: CHANNEL METHOD [JSON]");
                            break;
                        }
                        Object arguments = parts.length > 2 ? Json.read(parts[2]) : null;
                        HostMedia.describeVideoFrames(arguments);
                        HostMedia.describeVideoDuration(arguments);
                        out.println("<- " + dart.call(parts[0], parts[1], arguments));
                }
            } catch (Exception e) {
                out.println("<- failed: " + e);
            }
        }
        controller.pause().stop().destroy();
        out.println("done: MainActivity destroyed");
    }

    /** A pigeon argument list as the plugin's codec carries it: an {"enabled":B} object is a ToggleMessage. */
    private static Object pigeonArguments(Object json) {
        if (!(json instanceof List)) {
            return json;
        }
        List<Object> arguments = new ArrayList<>();
        for (Object item : (List<?>) json) {
            boolean toggle = item instanceof Map && ((Map<?, ?>) item).containsKey("enabled");
            arguments.add(toggle ? new ToggleMessage((Boolean) ((Map<?, ?>) item).get("enabled")) : item);
        }
        return arguments;
    }
}
