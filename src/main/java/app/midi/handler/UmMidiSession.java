/*
 * Runs a USB MIDI session for a Flutter plugin. It finds, connects and watches devices through a
 * MidiManager and forwards received MIDI bytes and setup events to Dart over two EventChannels.
 * Device callbacks run on a single-thread executor, where an added device triggers autoConnect →
 * connectWithRetry → attemptConnect. A successful attempt stores a DeviceConnection, bumps the
 * generation counter and emits deviceReady. Incoming packets from MidiDataReceiver, and setup
 * events sent while no Dart listener exists, are buffered in bounded queues and drained on the
 * main looper once a listener attaches. Device callbacks are registered only after both channels
 * have listeners.
 */
package app.midi.handler;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.pitch.SpatialLog;

import com.draratro.spatialsound.usbdriver.midi.MidiDevice;
import com.draratro.spatialsound.usbdriver.midi.MidiDeviceInfo;
import com.draratro.spatialsound.usbdriver.midi.MidiInputPort;
import com.draratro.spatialsound.usbdriver.midi.MidiOutputPort;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import usbmidi.MidiDeviceStatus;
import usbmidi.MidiManager;
import usbmidi.MidiReceiver;

/**
 * Constructing an instance runs initialize(). The fields below are touched from the main looper,
 * the MIDI executor and USB receiver callbacks, hence the concurrent collections and volatile
 * fields.
 */
public final class UmMidiSession {
  final Context context;

  final MethodChannel methodChannel;

  final BinaryMessenger binaryMessenger;

  EventChannel.StreamHandler rxStreamHandler;

  EventChannel.StreamHandler setupStreamHandler;

  /**
   * Stays null when the device lacks the MIDI feature or the manager cannot be obtained;
   * listDevices, connectWithRetry and resolveDeviceId check for that.
   */
  private MidiManager midiManager;

  /**
   * All EventSink calls are posted here because Flutter event sinks must be called on the platform
   * (main) thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Has a single thread, so device callbacks and the autoConnect tasks they enqueue run one at a
   * time, in submission order.
   */
  private final ExecutorService midiExecutor = Executors.newSingleThreadExecutor();

  /**
   * Keyed by deviceIdOf; an entry exists only after attemptConnect has opened ports successfully,
   * and disconnect, disconnectAll and dispose remove entries.
   */
  private final ConcurrentHashMap<String, DeviceConnection> connections =
      new ConcurrentHashMap<>();

  /**
   * Records when disconnect closed a device, so connectWithRetry can hold off a reconnect until
   * 500 ms have passed.
   */
  private final ConcurrentHashMap<String, Long> lastDisconnectTimes = new ConcurrentHashMap<>();

  /**
   * Filled only by onDeviceRemoved; resolveDeviceId uses the remembered type to find the device
   * again if it re-enumerates under another id.
   */
  private final ConcurrentHashMap<String, MidiDeviceInfo> deviceInfoCache =
      new ConcurrentHashMap<>();

  /**
   * Used only by forceReconnect, so two force reconnects never interleave; ordinary autoConnect
   * calls do not take it.
   */
  private final ReentrantLock connectionLock = new ReentrantLock();

  /**
   * Incremented after each connection is stored; connectWithRetry compares it with its starting
   * value to notice that another thread connected the device.
   */
  private volatile long generation =
      0;
  /**
   * Guarded by the synchronized tryRegisterDeviceCallback, so the callback is registered at most
   * once per session.
   */
  private boolean deviceCallbacksRegistered =
      false;

  /**
   * Zero means no packet since the session started or since the last reset; isHealthy treats that
   * as healthy.
   */
  private volatile long lastRxTimestamp = 0;

  /**
   * Milliseconds without received data before isHealthy reports a stall, e.g. 15000 ms.
   */
  public static final long STALLED_THRESHOLD_MS = 15000;

  private boolean initialized = false;
  private boolean disposed = false;

  /**
   * Holds setup events produced while no SETUP listener is attached; sendSetupEvent keeps it at 32
   * entries or fewer.
   */
  private final ConcurrentLinkedQueue<Map<String, Object>> setupEventQueue =
      new ConcurrentLinkedQueue<>();

  /**
   * Volatile so producers on other threads see listen and cancel updates; readers copy it to a
   * local before use.
   */
  volatile EventChannel.EventSink setupEventSink;

  /**
   * Holds received packets while no RX listener is attached, capped at 256 by MidiDataReceiver.
   */
  private final ConcurrentLinkedQueue<Map<String, Object>> rxEventQueue =
      new ConcurrentLinkedQueue<>();

  volatile EventChannel.EventSink rxEventSink;

  /**
   * Logged with sink and registration messages so output from separate session instances can be
   * told apart.
   */
  private final int instanceId = System.identityHashCode(this);

  /**
   * Registered with midiExecutor in tryRegisterDeviceCallback, so these methods run on that
   * executor's thread.
   */
  private final MidiManager.DeviceCallback deviceCallback =
      new MidiManager.DeviceCallback() {
        @Override
        public void onDeviceAdded(MidiDeviceInfo info) {
          super.onDeviceAdded(info);
          if (info != null) {
            // The id combines the info's id and type, so add and remove events for the same device
            // produce the same key.
            String deviceId = deviceIdOf(info);

            // An add for an id that has not been removed, or cleared by disconnectAll or dispose,
            // is ignored, so one physical device starts at most one auto-connect per appearance.
            synchronized (notifiedDeviceIds) {
              if (notifiedDeviceIds.contains(deviceId)) {
                SpatialLog.debug(TAG, "MIDI device already notified, skipping: " + deviceId);
                return;
              }
              notifiedDeviceIds.add(deviceId);
            }

            SpatialLog.debug(
                TAG,
                "MIDI device added: "
                    + info.getProperties().getString("name")
                    + " (deviceId: "
                    + deviceId
                    + ")");
            // Queued rather than run inline, so the callback returns quickly; the connect runs
            // after it on the same single executor thread.
            midiExecutor.execute(() -> autoConnect(deviceId));
          }
        }

        @Override
        public void onDeviceRemoved(MidiDeviceInfo info) {
          super.onDeviceRemoved(info);
          if (info != null) {
            String deviceId = deviceIdOf(info);
            SpatialLog.debug(TAG, "MIDI device removed: " + deviceId);

            // The info is kept after removal so resolveDeviceId can later match a re-enumerated
            // device by type.
            deviceInfoCache.put(deviceId, info);

            // Forgetting the id lets the next onDeviceAdded for this device start a fresh
            // auto-connect.
            synchronized (notifiedDeviceIds) {
              notifiedDeviceIds.remove(deviceId);
            }

            // Runs directly on the executor thread and emits deviceLost when a connection existed.
            disconnect(deviceId);
          }
        }

        @Override
        public void onDeviceStatusChanged(MidiDeviceStatus status) {
          super.onDeviceStatusChanged(status);
          if (status != null) {
            SpatialLog.debug(TAG, "MIDI device status changed");

            // No device id accompanies this event, so Dart only learns that some status changed.
            sendSetupEvent("deviceStatusChanged");
          }
        }
      };

  private final Set<String> notifiedDeviceIds = new LinkedHashSet<>();

  public UmMidiSession(
      Context context, MethodChannel methodChannel, BinaryMessenger binaryMessenger) {
    this.context = context;

    this.methodChannel = methodChannel;

    this.binaryMessenger = binaryMessenger;
    initialize();
  }

  /**
   * Example: an info with id 3 and type 1 gives "midi_3_1".
   */
  public String deviceIdOf(MidiDeviceInfo info) {
    return "midi_" + info.getId() + "_" + info.getType();
  }

  /**
   * Builds one map per enumerated device for Dart. It returns an empty list without a manager, and
   * a partial list if enumeration throws partway, because the exception is only logged.
   */
  public List<Map<String, Object>> listDevices() {
    if (midiManager == null) {
      return Collections.emptyList();
    }

    List<Map<String, Object>> devices = new ArrayList<>();
    try {
      Set<MidiDeviceInfo> midiDevices = midiManager.getDevices(1);

      for (MidiDeviceInfo info : midiDevices) {
        String deviceId = deviceIdOf(info);

        Map<String, Object> deviceMap = new LinkedHashMap<>();
        deviceMap.put("id", deviceId);
        String name = info.getProperties().getString("name");
        if (name == null) {
          name = "MIDI Device";
        }
        deviceMap.put("name", name);
        deviceMap.put("type", "native");
        // Lists every port the info reports, but marks a port connected only when it is the single
        // port number the connection opened and that port is still open.
        deviceMap.put("connected", connections.containsKey(deviceId));

        DeviceConnection inputConnection = connections.get(deviceId);
        List<Map<String, Object>> inputPorts = new ArrayList<>();
        for (int portId = 0; portId < info.getInputPortCount(); portId++) {
          Map<String, Object> port = new LinkedHashMap<>();
          port.put("id", portId);
          port.put(
              "connected",
              inputConnection != null && inputConnection.isInputPortConnected(portId));
          inputPorts.add(port);
        }
        deviceMap.put("inputPorts", inputPorts);

        DeviceConnection outputConnection = connections.get(deviceId);
        List<Map<String, Object>> outputPorts = new ArrayList<>();
        for (int portId = 0; portId < info.getOutputPortCount(); portId++) {
          Map<String, Object> port = new LinkedHashMap<>();
          port.put("id", portId);
          port.put(
              "connected",
              outputConnection != null && outputConnection.isOutputPortConnected(portId));
          outputPorts.add(port);
        }
        deviceMap.put("outputPorts", outputPorts);

        devices.add(deviceMap);
      }

      SpatialLog.debug(TAG, "Found " + devices.size() + " MIDI devices");
    } catch (Exception e) {
      SpatialLog.error(TAG, "Error getting devices", e);
    }

    return devices;
  }

  public void initialize() {
    // initialized is set only at the end of a successful run, so calls that returned early because
    // MIDI was missing may retry later.
    if (initialized) return;

    try {

      PackageManager pm = context.getPackageManager();
      if (!pm.hasSystemFeature("android.software.midi")) {
        SpatialLog.warn(TAG, "MIDI not supported on this device");
        return;
      }

      midiManager = MidiManager.Companion.getInstance(context);
      if (midiManager == null) {
        return;
      }

      // Device callbacks are not registered here; that waits for both EventChannel listeners so
      // early events do not all end up in the queues.
      registerEventChannels();
      initialized = true;
      SpatialLog.debug(
          TAG,
          "MIDI Session initialized (device callbacks pending EventChannel ready) [Instance: "
              + instanceId
              + "]");
    } catch (Exception e) {
      SpatialLog.error(TAG, "Error initializing MIDI session", e);
    }
  }

  /**
   * Creates the RX and SETUP stream handlers. Each onListen stores its sink, drains that channel's
   * queue on the main looper, and then tries to register device callbacks.
   */
  public void registerEventChannels() {
    rxStreamHandler =
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object args, final EventChannel.EventSink eventSink) {
            long javaTimestamp = System.currentTimeMillis();
            SpatialLog.debug(
                TAG,
                "[EVENTSINK] UM T="
                    + (javaTimestamp * 1000)
                    + " NATIVE_ON_LISTEN channel=RX eventSink=true");

            // Set before the drain is posted, so packets arriving from now on go straight to the
            // sink and are not queued.
            rxEventSink = eventSink;

            javaTimestamp = System.currentTimeMillis();
            SpatialLog.debug(
                TAG,
                "[EVENTSINK] UM T="
                    + (javaTimestamp * 1000)
                    + " NATIVE_EVENTSINK_VALID channel=RX [Instance: "
                    + instanceId
                    + "]");

            // The size is only a snapshot for logging; the posted loop empties the queue until it
            // is empty, including packets that arrive before it runs.
            final int bufferSize = rxEventQueue.size();
            if (bufferSize > 0) {
              SpatialLog.debug(TAG, "[EVENTSINK] P-8 DRAIN_RX_QUEUE channel=RX queueSize=" + bufferSize);
              mainHandler.post(
                  () -> {
                    int drained = 0;
                    while (!rxEventQueue.isEmpty()) {
                      Map<String, Object> queuedRx = rxEventQueue.poll();
                      if (queuedRx != null) {
                        eventSink.success(queuedRx);
                        drained++;
                      }
                    }
                    SpatialLog.debug(
                        TAG, "[EVENTSINK] P-8 RX_DRAIN_COMPLETE drained=" + drained);
                  });
            }

            // Succeeds only if the SETUP sink is also present, so whichever listener attaches
            // second triggers registration.
            tryRegisterDeviceCallback();
          }

          @Override
          public void onCancel(Object args) {
            long javaTimestamp = System.currentTimeMillis();
            SpatialLog.debug(
                TAG, "[EVENTSINK] UM T=" + (javaTimestamp * 1000) + " NATIVE_ON_CANCEL channel=RX");
            // From now on MidiDataReceiver buffers packets again until the next onListen.
            rxEventSink = null;
            SpatialLog.debug(
                TAG,
                "[EVENTSINK] UM T=" + (System.currentTimeMillis() * 1000) + " NATIVE_EVENTSINK_NULL channel=RX");
          }
        };
    new EventChannel(binaryMessenger, RX_CHANNEL).setStreamHandler(rxStreamHandler);

    setupStreamHandler =
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object args, final EventChannel.EventSink eventSink) {
            long javaTimestamp = System.currentTimeMillis();
            SpatialLog.debug(
                TAG,
                "[EVENTSINK] UM T="
                    + (javaTimestamp * 1000)
                    + " NATIVE_ON_LISTEN channel=SETUP eventSink=true");

            setupEventSink = eventSink;

            javaTimestamp = System.currentTimeMillis();
            SpatialLog.debug(
                TAG,
                "[EVENTSINK] UM T="
                    + (javaTimestamp * 1000)
                    + " NATIVE_EVENTSINK_VALID channel=SETUP [Instance: "
                    + instanceId
                    + "]");

            final int queueSize = setupEventQueue.size();
            if (queueSize > 0) {
              SpatialLog.debug(
                  TAG, "[EVENTSINK] K7 DRAIN_QUEUE channel=SETUP queueSize=" + queueSize);

              mainHandler.post(
                  () -> {
                    int drained = 0;
                    while (!setupEventQueue.isEmpty()) {
                      Map<String, Object> queuedEvent = setupEventQueue.poll();
                      if (queuedEvent != null) {
                        eventSink.success(queuedEvent);
                        drained++;
                        SpatialLog.debug(
                            TAG,
                            "[EVENTSINK] K7 DRAINED_EVENT event="
                                + queuedEvent.get("event")
                                + " ("
                                + drained
                                + "/"
                                + queueSize
                                + ")");
                      }
                    }
                    SpatialLog.debug(TAG, "[EVENTSINK] K7 DRAIN_COMPLETE drained=" + drained);
                  });
            }

            // Same gate as the RX handler: registration happens only once both sinks are non-null.
            tryRegisterDeviceCallback();
          }

          @Override
          public void onCancel(Object args) {
            long javaTimestamp = System.currentTimeMillis();
            SpatialLog.debug(
                TAG,
                "[EVENTSINK] UM T=" + (javaTimestamp * 1000) + " NATIVE_ON_CANCEL channel=SETUP");
            setupEventSink = null;
            SpatialLog.debug(
                TAG,
                "[EVENTSINK] UM T="
                    + (System.currentTimeMillis() * 1000)
                    + " NATIVE_EVENTSINK_NULL channel=SETUP");
          }
        };
    new EventChannel(binaryMessenger, SETUP_CHANNEL).setStreamHandler(setupStreamHandler);
  }

  /**
   * A connection that lost its send port after a "closed" IOException counts as not connected,
   * even though it stays in the map.
   */
  public boolean isConnected(String deviceId) {
    DeviceConnection connection = connections.get(deviceId);
    return connection != null && connection.hasInputPort();
  }

  /**
   * Blocks the calling thread up to 5 seconds until the open callback, which was given
   * mainHandler, delivers a device. The main looper must therefore be free to run that callback
   * while another thread waits. It returns null on timeout or when the callback supplies null.
   */
  public MidiDevice openDevice(MidiDeviceInfo deviceInfo) throws InterruptedException {
    CountDownLatch latch = new CountDownLatch(1);

    AtomicReference<MidiDevice> deviceRef = new AtomicReference<>();

    midiManager.openDevice(
        deviceInfo,
        device -> {
          deviceRef.set(device);
          latch.countDown();
        },
        mainHandler);

    // await returns false on timeout; any device delivered after that is not returned to a caller.
    boolean callbackFired = latch.await(5, TimeUnit.SECONDS);
    if (callbackFired) {
      if (deviceRef.get() != null) {
        SpatialLog.debug(TAG, "[DEVICE] Device opened successfully");
      } else {
        SpatialLog.error(TAG, "[DEVICE] Device opened but MidiDevice is null");
      }
      return deviceRef.get();
    }

    SpatialLog.error(TAG, "[DEVICE] Device open timeout after 5s");
    return null;
  }

  // Device callbacks are only registered once both EventChannels have a listener.
  public synchronized void tryRegisterDeviceCallback() {
    // Both sinks are read once into locals, so the check and the log see the same values even if a
    // cancel runs concurrently.
    EventChannel.EventSink currentRxSink = rxEventSink;
    EventChannel.EventSink currentSetupSink = setupEventSink;

    if (!deviceCallbacksRegistered && currentRxSink != null && currentSetupSink != null) {
      try {
        if (midiManager != null) {
          midiManager.registerDeviceCallback(
              1,
              midiExecutor,
              deviceCallback);
        }
        // Marked registered even when midiManager is null, so later listens do not try again.
        deviceCallbacksRegistered = true;
        SpatialLog.debug(
            TAG,
            "[EVENTSINK] Device callbacks registered (both EventChannels ready) [Instance: "
                + instanceId
                + "]");
      } catch (Exception e) {
        SpatialLog.error(TAG, "Failed to register device callback", e);
      }
    }
  }

  /**
   * Wraps one opened MidiDevice with at most one send port (inputPort, TX) and one receive port
   * (outputPort, RX), each opened at a fixed port number given to the constructor.
   */
  public final class DeviceConnection {
    private final MidiDevice midiDevice;
    /**
     * Not final: openPorts fills it, and send, cleanupPorts and close clear it.
     */
    private MidiInputPort inputPort;
    private MidiOutputPort outputPort;
    private final String deviceId;
    private final int inputPortNumber;
    private final int outputPortNumber;

    public DeviceConnection(
        @NonNull MidiDevice midiDevice,
        @NonNull String deviceId,
        int inputPortNumber,
        int outputPortNumber) {
      this.midiDevice = midiDevice;
      this.deviceId = deviceId;
      this.inputPortNumber = inputPortNumber;
      this.outputPortNumber = outputPortNumber;
    }

    /**
     * The finally clears both references even when the first close throws and the second port is
     * left unclosed.
     */
    public void cleanupPorts() {
      try {
        if (inputPort != null) inputPort.close();
        if (outputPort != null) outputPort.close();
      } catch (Exception e) {
        SpatialLog.error(TAG, "[CLEANUP] Error during port cleanup: " + deviceId, e);
      } finally {
        inputPort = null;
        outputPort = null;
      }
    }

    /**
     * If a port close throws, the remaining port steps are skipped, but midiDevice.close() still
     * runs.
     */
    public void close() {
      try {
        SpatialLog.debug(
            TAG,
            "[CLOSE] Closing device ports: "
                + deviceId
                + " (input: "
                + (inputPort != null)
                + ", output: "
                + (outputPort != null)
                + ")");

        try {
          if (inputPort != null) {
            inputPort.close();
          }
          inputPort = null;
          SpatialLog.debug(TAG, "[CLOSE] Input port closed: " + deviceId);
          if (outputPort != null) {
            outputPort.close();
          }
          outputPort = null;
          SpatialLog.debug(TAG, "[CLOSE] Output port closed: " + deviceId);
        } finally {
          // The device is closed even when a port close threw; any exception from here is caught
          // and logged below, so close never throws.
          midiDevice.close();
        }
        SpatialLog.debug(TAG, "[CLOSE] Device closed successfully: " + deviceId);
      } catch (Exception e) {
        SpatialLog.error(TAG, "[CLOSE] Error closing device ports: " + deviceId, e);
      }
    }

    public String getDeviceId() {
      return deviceId;
    }

    /**
     * Returns true only when the receive port is open. A missing send port is only warned about,
     * while a missing receive port fails. Each port gets up to 3 open calls with 50 ms between
     * them; for example, null, null, then a port means two 50 ms sleeps.
     */
    public boolean openPorts() {
      try {
        SpatialLog.debug(TAG, "[PORT] Initializing device ports: " + deviceId);

        // The port count comes from the device's info, so a device reporting no input ports skips
        // this loop and inputPort stays null.
        if (midiDevice.getInfo().getInputPortCount() > 0) {
          int retryCount = 0;
          while (inputPort == null && retryCount < 3) {
            inputPort = midiDevice.openInputPort(inputPortNumber);
            if (inputPort == null) {
              retryCount++;
              if (retryCount < 3) {
                SpatialLog.warn(
                    TAG,
                    "[PORT] Input port null, retrying in 50ms (" + retryCount + "/3): " + deviceId);
                Thread.sleep(50);
              } else {
                SpatialLog.error(
                    TAG, "[PORT] Failed to open input port after 3 retries: " + deviceId);
                return false;
              }
            }
          }
          SpatialLog.debug(
              TAG, "[PORT] Input port opened (for TX) after " + retryCount + " retries: " + deviceId);
        } else {
          SpatialLog.warn(TAG, "[PORT] No input ports available: " + deviceId);
        }

        if (midiDevice.getInfo().getOutputPortCount() > 0) {
          SpatialLog.debug(TAG, "[PORT] Attempting to open output port (for RX): " + deviceId);

          int retryCount = 0;
          while (outputPort == null && retryCount < 3) {
            outputPort = midiDevice.openOutputPort(outputPortNumber);
            if (outputPort == null) {
              retryCount++;
              if (retryCount < 3) {
                SpatialLog.warn(
                    TAG, "[PORT] Output port null, retrying in 50ms (" + retryCount + "/3): " + deviceId);
                Thread.sleep(50);
              } else {
                SpatialLog.error(
                    TAG, "[PORT] Failed to open output port after 3 retries: " + deviceId);
                return false;
              }
            }
          }

          SpatialLog.debug(TAG, "[RECEIVER] Creating new MidiDataReceiver for device: " + deviceId);
          // A new receiver is created for each openPorts call, so every connection feeds packets
          // through its own MidiDataReceiver into the shared RX sink or queue.
          MidiDataReceiver receiver = new MidiDataReceiver();

          SpatialLog.debug(
              TAG, "[RECEIVER] Connecting MidiDataReceiver to output port: " + deviceId);
          if (outputPort != null) {
            outputPort.connect(receiver);
          }
          SpatialLog.debug(TAG, "[RECEIVER] MidiDataReceiver successfully connected: " + deviceId);
        } else {
          SpatialLog.warn(TAG, "[PORT] No output ports available: " + deviceId);
        }

        boolean hasInput = inputPort != null;
        boolean hasOutput = outputPort != null;

        SpatialLog.debug(
            TAG,
            "[PORT] Device ports initialized: "
                + deviceId
                + " (input: "
                + hasInput
                + ", output: "
                + hasOutput
                + ")");

        // The receive port is required because the session's main job is forwarding incoming MIDI
        // to Dart.
        if (!hasOutput) {
          SpatialLog.error(
              TAG, "[PORT] Output port is null - cannot receive MIDI data: " + deviceId);
          return false;
        }

        return true;
      } catch (Exception e) {
        // Any exception, including an interrupt during the retry sleeps, closes whatever ports
        // were opened and reports failure.
        SpatialLog.error(TAG, "[PORT] Exception opening device ports: " + deviceId, e);

        cleanupPorts();
        return false;
      }
    }

    /** True for the port number this connection opened, while it is open. */
    public boolean isInputPortConnected(int portId) {
      return portId == inputPortNumber && inputPort != null;
    }

    /**
     * Same rule as the input check, but for the receive port.
     */
    public boolean isOutputPortConnected(int portId) {
      return portId == outputPortNumber && outputPort != null;
    }

    public boolean hasInputPort() {
      return inputPort != null;
    }

    /**
     * Returns false instead of throwing for a missing port or an IOException; other runtime
     * exceptions propagate to the caller.
     */
    public boolean send(@NonNull byte[] data, @Nullable Long timestamp) {
      try {
        if (inputPort != null) {
          // A null timestamp becomes System.nanoTime(), which asks for immediate delivery in the
          // Android MIDI timestamp convention.
          long ts = (timestamp != null) ? timestamp : System.nanoTime();
          inputPort.send(data, 0, data.length, ts);
          return true;
        } else {
          SpatialLog.warn(TAG, "Input port not available for device: " + deviceId);
          return false;
        }
      } catch (IOException e) {
        String message = e.getMessage();
        // A "closed" error nulls the port, so later sends fail fast and isConnected turns false;
        // other IO errors keep the port for the next try.
        if (message != null && message.toLowerCase(Locale.ROOT).contains("closed")) {
          SpatialLog.warn(TAG, "[SEND] Port closed, marking as unavailable: " + deviceId, e);
          inputPort = null;
        } else {
          SpatialLog.error(TAG, "[SEND] Error sending MIDI data: " + deviceId, e);
        }
        return false;
      }
    }
  }

  /**
   * Receives bytes from a connection's receive port, stamps activity for the watchdog, drops
   * packets during the stabilisation window, and forwards the rest to the RX sink or buffers them.
   */
  public final class MidiDataReceiver extends MidiReceiver {
    @Override
    public void onSend(final byte[] msg, int offset, int count, long timestamp) {
      SpatialLog.debug(
          TAG,
          "[RECEIVER] onSend() called: msg="
              + (msg == null ? "NULL" : msg.length + " bytes")
              + ", offset="
              + offset
              + ", count="
              + count
              + ", timestamp="
              + timestamp);

      // Updated before the suppression check, so packets dropped during stabilisation still count
      // as activity and reset the stall counter.
      lastRxTimestamp = System.currentTimeMillis();
      unhealthyChecks = 0;

      final long suppressNow = System.currentTimeMillis();
      // Example: rxSuppressUntil set to 10,500 ms and a packet at 10,200 ms is dropped with 300 ms
      // remaining.
      if (suppressNow < rxSuppressUntil) {
        SpatialLog.debug(
            TAG,
            "[STABILIZE] Rx packet suppressed during stabilization window ("
                + (rxSuppressUntil - suppressNow)
                + "ms remaining)");
        return;
      }

      if (msg != null) {
        try {
          // An empty packet is not forwarded, and data[0] below is never read on an empty array.
          if (count == 0) {
            SpatialLog.warn(TAG, "[RECEIVER] Received zero-length MIDI data (count=0)");
            return;
          }

          // Copies just the slice, so the posted task or the queue holds its own array. An offset
          // plus count beyond msg throws and is caught below.
          final byte[] data = Arrays.copyOfRange(msg, offset, offset + count);

          // Two hex digits for the log, e.g. 0x9 renders as "9" and is padded to "09", shown as
          // 0x09.
          String firstByteHex = Integer.toString(data[0] & 0xFF, 16);
          if (firstByteHex.length() < 2) {
            firstByteHex = "0" + firstByteHex;
          }
          SpatialLog.debug(
              TAG,
              "[RECEIVER] Processing MIDI data: "
                  + data.length
                  + " bytes, first byte: 0x"
                  + firstByteHex.toUpperCase(Locale.ROOT));

          // Captured once so the null check and the posted task use the same sink, even if
          // onCancel clears the field meanwhile.
          final EventChannel.EventSink currentSink = rxEventSink;

          final long javaTimestamp = System.currentTimeMillis();
          SpatialLog.debug(
              TAG,
              "[EVENTSINK] UM T="
                  + (javaTimestamp * 1000)
                  + " NATIVE_SEND channel=RX eventSink="
                  + (currentSink != null)
                  + " dataSize="
                  + data.length);

          if (currentSink != null) {
            // Each packet map is built inside the posted task and carries the copied bytes plus
            // the device timestamp.
            mainHandler.post(
                () -> {
                  Map<String, Object> packet = new LinkedHashMap<>();
                  packet.put("data", data);
                  packet.put("timestamp", timestamp);
                  currentSink.success(packet);
                  SpatialLog.debug(
                      TAG,
                      "[EVENTSINK] UM T="
                          + (System.currentTimeMillis() * 1000)
                          + " NATIVE_SEND_SUCCESS channel=RX");
                });
          } else {
            SpatialLog.warn(
                TAG,
                "[EVENTSINK] UM T="
                    + (javaTimestamp * 1000)
                    + " NATIVE_SEND_FAILED channel=RX eventSink=NULL dataSize="
                    + data.length
                    + " [Instance: "
                    + instanceId
                    + "]");

            // Buffer until the RX channel gets a listener; drop the oldest when full.
            if (rxEventQueue.size() >= 256) {
              // Dropping one before the offer keeps the size at 256: a full queue of 256 loses its
              // oldest packet and then gains the new one.
              rxEventQueue.poll();
              SpatialLog.warn(
                  TAG,
                  "[EVENTSINK] P-8 RX_BUFFER_OVERFLOW: dropped oldest packet (buffer full at 256)");
            }
            Map<String, Object> packet = new LinkedHashMap<>();
            packet.put("data", data);
            packet.put("timestamp", timestamp);
            rxEventQueue.offer(packet);
            SpatialLog.debug(
                TAG,
                "[EVENTSINK] P-8 RX_BUFFERED dataSize="
                    + data.length
                    + " bufferSize="
                    + rxEventQueue.size());
          }
        } catch (Exception e) {
          SpatialLog.error(TAG, "[RECEIVER] Error processing MIDI data", e);
        }
      } else {
        SpatialLog.warn(TAG, "[RECEIVER] Received NULL message in onSend()");
      }
    }
  }

  /**
   * A null deviceId broadcasts to every stored connection, and a failure on one device does not
   * stop the others. An unknown id is only logged.
   */
  public void sendMidiData(
      @NonNull byte[] data,
      @Nullable String deviceId,
      @Nullable Long timestamp) {
    try {
      if (deviceId != null) {
        DeviceConnection conn = connections.get(deviceId);

        if (conn == null) {
          SpatialLog.warn(TAG, "Device not connected: " + deviceId);
          return;
        }
        if (!conn.send(data, timestamp)) {
          SpatialLog.warn(TAG, "[SEND-DATA] Failed to send MIDI data to device: " + deviceId);
        }
      } else {
        for (DeviceConnection connection : connections.values()) {
          if (!connection.send(data, timestamp)) {
            SpatialLog.warn(
                TAG, "[SEND-DATA] Failed to send MIDI data to device: " + connection.getDeviceId());
          }
        }
      }
    } catch (Exception e) {
      SpatialLog.error(TAG, "Error sending MIDI data", e);
      // Runtime exceptions from send are rethrown after logging, so callers see them; a false
      // return from send is only logged.
      throw e;
    }
  }

  /**
   * Shorthand for an event without a deviceId.
   */
  private void sendSetupEvent(@NonNull String eventType) {
    sendSetupEvent(eventType, null);
  }

  /**
   * Emits a map with "event" and an optional "deviceId". It posts to the SETUP sink when one
   * exists and otherwise queues the event for the next onListen.
   */
  public void sendSetupEvent(@NonNull String eventType, @Nullable String deviceId) {
    try {
      EventChannel.EventSink currentSink = setupEventSink;

      final long javaTimestamp = System.currentTimeMillis();
      SpatialLog.debug(
          TAG,
          "[EVENTSINK] UM T="
              + (javaTimestamp * 1000)
              + " NATIVE_SEND channel=SETUP event="
              + eventType
              + " eventSink="
              + (currentSink != null));

      final Map<String, Object> event = new LinkedHashMap<>();
      event.put("event", eventType);

      if (deviceId != null) {
        event.put("deviceId", deviceId);
      }

      // Draining inside the same posted task keeps queued events ahead of this one on the main
      // looper.
      if (currentSink != null) {
        mainHandler.post(
            () -> {
              // Deliver events queued before the sink was ready ahead of this one.
              while (!setupEventQueue.isEmpty()) {
                Map<String, Object> queuedEvent = setupEventQueue.poll();
                if (queuedEvent != null) {
                  currentSink.success(queuedEvent);
                  SpatialLog.debug(
                      TAG, "[EVENTSINK] K7 DRAIN_IN_SEND event=" + queuedEvent.get("event"));
                }
              }
              currentSink.success(event);
              SpatialLog.debug(
                  TAG,
                  "[EVENTSINK] UM T="
                      + (System.currentTimeMillis() * 1000)
                      + " NATIVE_SEND_SUCCESS channel=SETUP event="
                      + eventType);
            });
      } else {
        // Offer first, then trim: a 33rd entry causes one poll of the oldest, so the queue never
        // stays above 32.
        setupEventQueue.offer(event);

        while (setupEventQueue.size() > 32) {
          Map<String, Object> dropped = setupEventQueue.poll();
          Object droppedEvent = dropped != null ? dropped.get("event") : null;
          int currentSize = setupEventQueue.size();
          SpatialLog.warn(
              TAG,
              "[EVENTSINK] K7 QUEUE_OVERFLOW: dropped event="
                  + droppedEvent
                  + " (size="
                  + currentSize
                  + ")");
        }

        SpatialLog.warn(
            TAG,
            "[EVENTSINK] K7 QUEUED_EVENT channel=SETUP eventSink=NULL event="
                + eventType
                + " deviceId="
                + deviceId
                + " queueSize="
                + setupEventQueue.size());
      }
    } catch (Exception e) {
      SpatialLog.error(TAG, "Error sending setup change", e);
    }
  }

  /**
   * Makes one connection try while holding USB ownership for deviceId; ownership is released in
   * finally on every path. Returns true only after the connection is stored. If port setup fails,
   * the device is closed and reopened once from a fresh enumeration after 200 ms. A
   * DeviceClosedException, or an exception whose message contains "device is closed", is rethrown;
   * other exceptions return false.
   */
  public boolean attemptConnect(
      MidiDeviceInfo deviceInfo, String deviceId, int attempt, int inPort, int outPort)
      throws DeviceClosedException, InterruptedException {

    // Ownership is requested per deviceId under this tag; when no ownership is returned, the
    // attempt fails without touching the device.
    String ownerTag = "MidiManager";
    UsbOwnershipManager.Ownership ownership =
        UsbOwnershipManager.INSTANCE.requestOwnership(deviceId, ownerTag, 5000L);

    if (ownership == null) {
      SpatialLog.warn(
          TAG,
          "[CONNECT] Failed to acquire USB device ownership (attempt "
              + attempt
              + ", current owner: "
              + UsbOwnershipManager.INSTANCE.getCurrentOwner(deviceId)
              + ")");
      return false;
    }

    try {

      // openDevice can block up to 5 seconds on each call, and the retry path below may call it
      // twice.
      MidiDevice midiDevice = openDevice(deviceInfo);
      if (midiDevice == null) {
        SpatialLog.error(TAG, "[CONNECT] Device open returned null (attempt " + attempt + ")");
        return false;
      }

      MidiDeviceInfo devInfo = midiDevice.getInfo();
      // A device with zero input ports is rejected here, even though openPorts would accept a
      // device without a send port.
      if (devInfo == null || devInfo.getInputPortCount() == 0) {
        SpatialLog.warn(
            TAG,
            "[CONNECT] Device opened but invalid state (attempt "
                + attempt
                + "): info="
                + (devInfo != null)
                + ", inputPorts="
                + (devInfo != null ? devInfo.getInputPortCount() : 0));
        midiDevice.close();
        return false;
      }

      DeviceConnection connection = new DeviceConnection(midiDevice, deviceId, inPort, outPort);

      if (!connection.openPorts()) {
        SpatialLog.error(
            TAG,
            "[CONNECT] Port initialization failed (attempt "
                + attempt
                + ")");

        // The first handle is closed before reopening, so the retry starts from a fresh open of
        // the device.
        midiDevice.close();

        SpatialLog.debug(
            TAG, "[CONNECT] Retrying with fresh device handle (attempt " + attempt + ")");
        Thread.sleep(200);

        // Re-enumerates so the reopen uses current info. If the id is gone, it falls back to the
        // info passed in.
        Set<MidiDeviceInfo> freshDevices = midiManager.getDevices(1);
        List<MidiDeviceInfo> matching = new ArrayList<>();
        for (MidiDeviceInfo d : freshDevices) {
          if (deviceIdOf(d).equals(deviceId)) {
            matching.add(d);
          }
        }
        MidiDeviceInfo freshDeviceInfo = matching.isEmpty() ? null : matching.get(0);
        if (freshDeviceInfo == null) {
          freshDeviceInfo = deviceInfo;
        }

        MidiDevice freshDevice = openDevice(freshDeviceInfo);
        if (freshDevice == null) {
          SpatialLog.error(
              TAG, "[CONNECT] Fresh device open returned null (attempt " + attempt + ")");
          return false;
        }

        devInfo = freshDevice.getInfo();
        if (devInfo == null || devInfo.getInputPortCount() == 0) {
          SpatialLog.warn(
              TAG, "[CONNECT] Fresh device invalid state (attempt " + attempt + ")");
          freshDevice.close();
          return false;
        }

        connection = new DeviceConnection(freshDevice, deviceId, inPort, outPort);

        if (!connection.openPorts()) {
          SpatialLog.error(
              TAG,
              "[CONNECT] Fresh handle port init also failed (attempt " + attempt + ")");
          freshDevice.close();
          // Thrown inside the try, so the catch below sees a DeviceClosedException and rethrows it
          // rather than returning false.
          throw new DeviceClosedException(
              "Fresh handle port init failed for " + deviceId + " — escalating to Level 2");
        }
      }

      // Stored before the generation bump, so a reader that sees the new generation also finds the
      // connection in the map.
      connections.put(deviceId, connection);
      generation++;

      // Emitted only after the connection is stored, so Dart can use the device as soon as it
      // receives this event.
      sendSetupEvent("deviceReady", deviceId);

      // Received packets in the next 500 ms are dropped by MidiDataReceiver.
      rxSuppressUntil = System.currentTimeMillis() + STABILIZE_DELAY_MS;
      SpatialLog.debug(
          TAG, "[STABILIZE] Rx suppression active for " + STABILIZE_DELAY_MS + "ms after deviceReady: " + deviceId);

      return true;

    } catch (Exception e) {
      SpatialLog.error(TAG, "[CONNECT] Exception during attempt " + attempt, e);

      String message = e.getMessage();
      // The message check lets "device is closed" failures from lower layers escalate like
      // DeviceClosedException; anything else lets connectWithRetry try again.
      if (e instanceof DeviceClosedException
          || (message != null && message.toLowerCase(Locale.ROOT).contains("device is closed"))) {
        SpatialLog.warn(
            TAG, "[CONNECT] Device is closed error detected, rethrowing for Level 2 escalation");
        throw e;
      }

      return false;

    } finally {
      // Runs on success, failure and rethrow alike, so ownership is returned before the next
      // retry.
      UsbOwnershipManager.INSTANCE.releaseOwnership(deviceId, ownership, false);
    }
  }

  /**
   * Runs on midiExecutor for each newly added device using port 0 for both directions. Any
   * failure, including an unenumerated device, is reported to Dart as deviceFound.
   */
  public void autoConnect(String deviceId) {
    try {
      SpatialLog.debug(TAG, "[AUTO-CONNECT] Starting native auto-connect for: " + deviceId);
      connectWithRetry(deviceId, INPUT_PORT, OUTPUT_PORT);
      SpatialLog.info(TAG, "[AUTO-CONNECT] Success for: " + deviceId);
    } catch (Exception e) {
      SpatialLog.warn(
          TAG,
          "[AUTO-CONNECT] Failed, sending deviceFound for Dart fallback: "
              + deviceId
              + " — "
              + e.getMessage());
      // Dart receives deviceFound only on failure; on success it has already received deviceReady
      // from attemptConnect.
      sendSetupEvent("deviceFound", deviceId);
    }
  }

  /**
   * isHealthy warns only when the consecutive count equals one of these exactly, e.g. at 5, but
   * not at 6 to 14.
   */
  private static final int STALLED_ESCALATION_5 = 5;
  private static final int STALLED_ESCALATION_15 = 15;
  private static final int STALLED_ESCALATION_30 = 30;

  /**
   * Counts consecutive unhealthy results; reset by any received packet and by disconnectAll.
   */
  private volatile int unhealthyChecks = 0;

  /**
   * Example: with a connection and the last packet 16,000 ms ago, diff is 16,000 and not below
   * 15,000, so this returns false and the counter grows. Without connections, or before any
   * packet, it returns true and the counter is unchanged.
   */
  public boolean isHealthy() {
    if (connections.isEmpty()) {
      SpatialLog.debug(TAG, "[WATCHDOG] No devices connected - healthy");
      return true;
    }

    if (lastRxTimestamp == 0) {
      SpatialLog.debug(TAG, "[WATCHDOG] No Rx data received yet - healthy");
      return true;
    }

    long diff = System.currentTimeMillis() - lastRxTimestamp;
    boolean healthy = diff < STALLED_THRESHOLD_MS;

    if (healthy) {
      SpatialLog.debug(TAG, "[WATCHDOG] Last Rx: " + diff + "ms ago - healthy");
    } else {
      unhealthyChecks++;
      SpatialLog.debug(
          TAG,
          "[WATCHDOG] Last Rx: "
              + diff
              + "ms ago - UNHEALTHY (consecutive="
              + unhealthyChecks
              + ")");

      switch (unhealthyChecks) {
        case STALLED_ESCALATION_5:
          SpatialLog.warn(
              TAG, "[WATCHDOG] USB bus contention detected: 5 consecutive unhealthy checks");
          break;
        case STALLED_ESCALATION_15:
          SpatialLog.warn(
              TAG,
              "[WATCHDOG] USB bus contention sustained: 15 consecutive unhealthy checks");
          break;
        case STALLED_ESCALATION_30:
          SpatialLog.warn(
              TAG,
              "[WATCHDOG] USB bus contention critical: 30 consecutive unhealthy checks");
          break;
      }
    }

    return healthy;
  }

  /**
   * Returns without error if deviceId is already connected or if another thread connects it during
   * the retries. Makes up to 7 attempts. Throws a plain Exception when the manager is missing or the
   * device is not enumerated, and a DeviceClosedException after all attempts fail.
   */
  public void connectWithRetry(
      String deviceId, int inputPort, int outputPort) throws Exception {
    if (midiManager == null) {
      throw new Exception("MIDI manager not initialized");
    }

    // An existing connection ends the call with no event, so a duplicate auto-connect produces no
    // second deviceReady.
    if (connections.containsKey(deviceId)) {
      SpatialLog.warn(TAG, "[RECONNECT] Device already connected, skipping: " + deviceId);
      return;
    }

    // Example: a disconnect 120 ms ago makes this sleep 380 ms. The record is removed afterwards
    // either way, so the cooldown applies once per disconnect.
    Long lastDisconnectTime = lastDisconnectTimes.get(deviceId);
    if (lastDisconnectTime != null) {
      long timeSinceDisconnect = System.currentTimeMillis() - lastDisconnectTime;
      if (timeSinceDisconnect < 500) {
        long waitTime = 500 - timeSinceDisconnect;
        SpatialLog.debug(
            TAG, "[RECONNECT] Waiting " + waitTime + "ms before reconnecting to: " + deviceId);
        Thread.sleep(waitTime);
      }

      lastDisconnectTimes.remove(deviceId);
    }

    SpatialLog.debug(TAG, "[CONNECT] Starting connection with retry: " + deviceId);

    // The first enumerated info whose derived id matches is used; when nothing matches, the call
    // fails before any attempt.
    Set<MidiDeviceInfo> devices = midiManager.getDevices(1);
    List<MidiDeviceInfo> deviceList = new ArrayList<>();
    for (MidiDeviceInfo dev : devices) {
      if (deviceIdOf(dev).equals(deviceId)) {
        deviceList.add(dev);
      }
    }
    if (deviceList.isEmpty()) {
      SpatialLog.error(TAG, "[CONNECT] Device not found: " + deviceId);
      throw new Exception("Device not found: " + deviceId);
    }

    MidiDeviceInfo deviceInfo = deviceList.get(0);

    final int maxRetries = 7;

    // Snapshot for the early-exit check; the check also requires this device in the map, so a
    // connect of a different device does not stop the retries.
    long startGeneration = generation;

    for (int attempt = 1; attempt <= maxRetries; attempt++) {
      // Another thread's connect counts only when it connected this device.
      if (generation != startGeneration && connections.containsKey(deviceId)) {
        SpatialLog.debug(
            TAG,
            "[CONNECT] Generation changed ("
                + startGeneration
                + "→"
                + generation
                + "), aborting retries early — another thread connected");
        return;
      }

      SpatialLog.debug(TAG, "[CONNECT] Attempt " + attempt + "/" + maxRetries + ": " + deviceId);

      // From the third attempt on, the info is re-read each time, so a device that re-enumerated
      // under the same id gets a current handle.
      if (attempt >= 3) {
        SpatialLog.debug(TAG, "[RETRY] Re-querying device info for: " + deviceId);
        Set<MidiDeviceInfo> reQueryDevices = midiManager.getDevices(1);
        List<MidiDeviceInfo> reQueryList = new ArrayList<>();
        for (MidiDeviceInfo dev : reQueryDevices) {
          if (deviceIdOf(dev).equals(deviceId)) {
            reQueryList.add(dev);
          }
        }
        if (!reQueryList.isEmpty()) {
          deviceInfo = reQueryList.get(0);
          SpatialLog.debug(TAG, "[RETRY] Using updated device info for: " + deviceId);
        } else {
          SpatialLog.warn(
              TAG, "[RETRY] Device not found in re-query, using original info: " + deviceId);
        }
      }

      if (attemptConnect(deviceInfo, deviceId, attempt, inputPort, outputPort)) {
        SpatialLog.info(TAG, "[CONNECT] SUCCESS on attempt " + attempt + ": " + deviceId);
        return;
      }

      if (attempt < maxRetries) {
        // Waits are 300, 600, 1200, 2400, then 3000 and 3000 ms after attempts 1 to 6, 10,500 ms
        // in total, with no wait after attempt 7.
        long delay = Math.min(300L * (1 << (attempt - 1)), 3000L);
        SpatialLog.warn(TAG, "[RETRY] Attempt " + attempt + " failed, waiting " + delay + "ms before next attempt");
        Thread.sleep(delay);
      }
    }

    SpatialLog.error(TAG, "[CONNECT] FAILED after " + maxRetries + " attempts: " + deviceId);
    // The message contains "device is closed" and "failed to connect after", which forceReconnect
    // and attemptConnect's callers match on.
    throw new DeviceClosedException(
        "device is closed: failed to connect after " + maxRetries + " attempts");
  }

  /**
   * Removing the entry first means other threads stop finding the connection before its ports
   * close. An unknown id is only logged and sends no event.
   */
  public void disconnect(String deviceId) {
    SpatialLog.debug(TAG, "[DISCONNECT] Attempting to disconnect device: " + deviceId);

    DeviceConnection conn = connections.remove(deviceId);
    if (conn != null) {
      try {
        SpatialLog.debug(TAG, "[DISCONNECT] Device found in connected list, closing: " + deviceId);
        conn.close();
        // Recorded only for devices that were connected; connectWithRetry reads it to enforce the
        // 500 ms cooldown.
        lastDisconnectTimes.put(deviceId, System.currentTimeMillis());
        sendSetupEvent("deviceLost", deviceId);
        SpatialLog.debug(TAG, "[DISCONNECT] Device disconnected successfully: " + deviceId);
      } catch (Exception e) {
        SpatialLog.error(TAG, "[DISCONNECT] Error closing device: " + deviceId, e);
      }
    } else {
      SpatialLog.warn(TAG, "[DISCONNECT] Device not found in connected list: " + deviceId);
    }
  }

  /**
   * Port numbers used by autoConnect for the send and receive ports respectively.
   */
  private static final int INPUT_PORT = 0;
  private static final int OUTPUT_PORT = 0;

  private static final String TAG = "UmMidiSession";
  private static final String RX_CHANNEL = "spatial_av_tool_plugin/um_midi/rx_channel";

  private static final String SETUP_CHANNEL = "spatial_av_tool_plugin/um_midi/setup_channel";

  /**
   * Length of the window after deviceReady or disconnectAll during which received packets are
   * discarded.
   */
  private static final long STABILIZE_DELAY_MS = 500L;

  /**
   * Absolute wall-clock time in ms; zero means no window is active.
   */
  private volatile long rxSuppressUntil = 0;

  /**
   * Closes every connection but keeps the manager, sinks and device callback registration. Unlike
   * disconnect, it emits no deviceLost events and records no disconnect times. It also resets the
   * queues, caches, watchdog state and the notified-id set.
   */
  public void disconnectAll() {
    try {
      SpatialLog.debug(TAG, "[DISCONNECT_ALL] Disconnecting " + connections.size() + " devices");

      // The map is copied and cleared before any close, so lookups during the closes already find
      // no connection.
      List<DeviceConnection> connectionsList = new ArrayList<>(connections.values());

      connections.clear();

      for (DeviceConnection conn : connectionsList) {
        try {
          conn.close();
        } catch (Exception e) {
          SpatialLog.error(TAG, "[DISCONNECT_ALL] Error closing device", e);
        }
      }

      SpatialLog.debug(TAG, "[DISCONNECT_ALL] All devices disconnected (session remains active)");

      // Clearing this lets later add events for already present devices trigger auto-connect
      // again.
      synchronized (notifiedDeviceIds) {
        notifiedDeviceIds.clear();
      }
      setupEventQueue.clear();
      SpatialLog.debug(TAG, "[DISCONNECT_ALL] K7 QUEUE_CLEARED");
      rxEventQueue.clear();
      SpatialLog.debug(TAG, "[DISCONNECT_ALL] P-8 RX_BUFFER_CLEARED");
      lastDisconnectTimes.clear();
      deviceInfoCache.clear();
      // Packets arriving in the next 500 ms are dropped, and the watchdog treats the session as
      // not yet having received data.
      rxSuppressUntil = System.currentTimeMillis() + STABILIZE_DELAY_MS;
      SpatialLog.debug(TAG, "[STABILIZE] Rx suppression active for " + STABILIZE_DELAY_MS + "ms after disconnectAll()");
      lastRxTimestamp = 0;
      unhealthyChecks = 0;

      // The 200 ms pause happens after state is reset; an interrupt here is caught and logged.
      Thread.sleep(200);
      SpatialLog.debug(TAG, "[DISCONNECT_ALL] State reset complete");

    } catch (Exception e) {
      SpatialLog.error(TAG, "[DISCONNECT_ALL] Error during disconnect all", e);
    }
  }

  /**
   * Serialised by connectionLock. It disconnects, pauses 200 ms, resolves a possibly changed id
   * and reconnects. Failures whose messages mention a closed device or exhausted attempts surface
   * as DeviceClosedException; other exceptions are rethrown unchanged.
   */
  public void forceReconnect(String deviceId, int inputPort, int outputPort) throws Exception {
    connectionLock.lock();
    try {
      SpatialLog.info(TAG, "[FORCE-RECONNECT] Level 1: Starting force reconnect: " + deviceId);

      // Emits deviceLost when the device was connected; the 200 ms sleep after it gives the device
      // time before reopening.
      disconnect(deviceId);
      Thread.sleep(200);

      lastRxTimestamp = 0;
      SpatialLog.debug(TAG, "[FORCE-RECONNECT] Rx timestamp reset");

      // Called after disconnect, so the id is no longer in the map and the cached info from a
      // removal can redirect the reconnect.
      String actualDeviceId = resolveDeviceId(deviceId);

      try {
        connectWithRetry(actualDeviceId, inputPort, outputPort);
        SpatialLog.info(
            TAG, "[FORCE-RECONNECT] Level 1: Force reconnect completed: " + actualDeviceId);
      } catch (DeviceClosedException e) {
        SpatialLog.warn(
            TAG, "[FORCE-RECONNECT] Level 1 failed with DeviceClosedException, escalating to Level 2");
        throw e;
      } catch (Exception e) {

        // Exceptions from deeper layers are matched by message so they escalate the same way as
        // DeviceClosedException; "Device not found" does not match and is rethrown as is.
        String message = e.getMessage();
        if (message != null
            && (message.toLowerCase(Locale.ROOT).contains("device is closed")
                || message.toLowerCase(Locale.ROOT).contains("failed to connect after"))) {
          SpatialLog.warn(
              TAG, "[FORCE-RECONNECT] Level 1 failed (" + e.getMessage() + "), escalating to Level 2");
          throw new DeviceClosedException("Device is closed after Level 1 reconnect: " + e.getMessage());
        }
        throw e;
      }
    } finally {
      connectionLock.unlock();
    }
  }

  // A removed device may come back under a new id; pick the first unconnected one of the same type.
  public @NonNull String resolveDeviceId(String deviceId) {
    // An id that is still connected is returned as is.
    if (connections.containsKey(deviceId)) {
      return deviceId;
    }

    // Only ids seen in onDeviceRemoved have cached info; other ids are returned unchanged.
    MidiDeviceInfo cachedInfo = deviceInfoCache.get(deviceId);
    if (cachedInfo == null) {
      SpatialLog.debug(
          TAG, "[RESOLVE-DEVICE-ID] No cached info for " + deviceId + ", using as-is");
      return deviceId;
    }

    try {

      if (midiManager != null) {
        Set<MidiDeviceInfo> freshDevices = midiManager.getDevices(1);
        if (freshDevices != null) {

          // Matching is by type alone, so with several unconnected devices of one type the first
          // in enumeration order is chosen.
          int targetType = cachedInfo.getType();

          List<MidiDeviceInfo> candidates = new ArrayList<>();
          for (MidiDeviceInfo fd : freshDevices) {
            if (fd.getType() == targetType) {
              candidates.add(fd);
            }
          }

          List<String> candidateIds = new ArrayList<>();
          for (MidiDeviceInfo fd : candidates) {
            candidateIds.add(deviceIdOf(fd));
          }
          String newDeviceId = null;
          for (String candidateId : candidateIds) {
            if (!connections.containsKey(candidateId)) {
              newDeviceId = candidateId;
              break;
            }
          }

          // When the first free candidate is the same id, or none is free, the original id is
          // returned below.
          if (newDeviceId != null && !newDeviceId.equals(deviceId)) {
            SpatialLog.info(
                TAG,
                "[RESOLVE-DEVICE-ID] Re-enumeration detected: " + deviceId + " -> " + newDeviceId);
            return newDeviceId;
          }
        }
      }
    } catch (Exception e) {
      SpatialLog.warn(
          TAG,
          "[RESOLVE-DEVICE-ID] Failed to enumerate devices, using original: " + deviceId,
          e);
    }

    return deviceId;
  }

  /**
   * Lets callers detect that at least one connection was stored since an earlier read.
   */
  public long getGeneration() {
    return generation;
  }

  /**
   * The disposed flag makes repeat calls return immediately. Connections are closed without
   * deviceLost events, and the callback is unregistered before the sinks are cleared.
   */
  public void dispose() {
    if (disposed) return;
    disposed = true;

    try {

      List<DeviceConnection> connectionsList = new ArrayList<>(connections.values());
      connections.clear();

      for (DeviceConnection conn : connectionsList) {
        try {
          conn.close();
        } catch (Exception e) {
          SpatialLog.error(TAG, "Error closing device during dispose", e);
        }
      }

      if (midiManager != null) {
        // Unregistered before the executor shuts down, so device callbacks stop arriving first.
        midiManager.unregisterDeviceCallback(deviceCallback);
      }

      rxEventSink = null;
      setupEventSink = null;

      setupEventQueue.clear();
      rxEventQueue.clear();
      deviceInfoCache.clear();

      synchronized (notifiedDeviceIds) {
        notifiedDeviceIds.clear();
      }

      // After shutdown the executor accepts no new autoConnect tasks; tasks already queued may
      // still run.
      midiExecutor.shutdown();

      SpatialLog.debug(TAG, "MIDI session disposed");
    } catch (Exception e) {
      SpatialLog.error(TAG, "Error disposing MIDI session", e);
    }
  }
}
