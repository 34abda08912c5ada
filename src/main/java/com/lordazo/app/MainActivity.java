/*
 * Hosts the whole demo in one activity: it builds every screen in code, finds a machine over
 * Bluetooth LE, initialises a GATT link and runs short training programs on it. Platform callbacks
 * are posted to the main handler, checked against the current gatt, and passed either to
 * CommandQueue completions or to received(), which tracks model, firmware, battery, machine state
 * and alerts. All GATT operations go through the one CommandQueue, and the link becomes ready only
 * when the queue drains the setup work without failure. SessionEngine owns run progress through
 * its Port and Listener, while TrainingService keeps links and runs alive in the background.
 */
package com.lordazo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Almost all fields are read and written on the main thread only: every Bluetooth callback below
 * re-posts its work to the main handler before touching state, so no locking is used anywhere in
 * the class.
 */
public final class MainActivity extends Activity {
    /**
     * Shared ARGB palette; button() picks navy text for LIME backgrounds and white text for every
     * other colour, so a new background colour gets white text unless that check is changed.
     */
    static final int BG = 0xfff1f6f7;
    static final int NAVY = 0xff102533;
    static final int MUTED = 0xff597079;
    static final int GREEN = 0xff075d54;
    static final int LIME = 0xffd9ff73;

    /**
     * Main-looper handler used for GATT callback hand-off, the CommandQueue scheduler,
     * SessionEngine scheduling and all periodic ticks; disconnect() wipes its whole queue only
     * while destroying.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    private BluetoothLeScanner scanner;
    /**
     * Kept so stopScan() can cancel the pending 12 s timeout of the search that created it.
     */
    private Runnable scanTimeout;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    /**
     * Set from the fff1 and fff5 characteristics in onServicesDiscovered and nulled by
     * clearGatt(); the SessionEngine port writes control commands to the first and program
     * parameters to the second.
     */
    private BluetoothGattCharacteristic control, config;

    /**
     * Found machines keyed by Bluetooth address, so repeated advertisements of one device add only
     * one button, and insertion order keeps the list in discovery order when settings() rebuilds
     * it.
     */
    private final LinkedHashMap<String, BluetoothDevice> devices = new LinkedHashMap<>();
    private AlertDialog dialog;
    /**
     * ready means services found, model verified, MTU raised and setup drained; connected means
     * the GATT link reported STATE_CONNECTED; closingLink marks a STOP-then-disconnect in
     * progress; startPending stays true from a program upload until the machine reports state 1 or
     * the run ends.
     */
    private boolean scanning, connecting, ready, connected, closingLink, startPending;
    private boolean destroying, reconnecting, servicesReady, modelVerified, initializing, initFailed;
    /**
     * Device to reconnect to after an unexpected loss; set only when initialisation succeeds in
     * onQueueDrained and cleared by disconnect() or closeSelectedLink(), which turns automatic
     * reconnection off.
     */
    private BluetoothDevice reconnectDevice;
    /**
     * 23 is the default ATT MTU; runAuthorized() allows programs up to negotiatedMtu - 3 bytes,
     * and setup only counts as ready once the MTU reaches at least 27.
     */
    private int negotiatedMtu = 23;
    // 0 unknown, 1 running, 2 paused, 3 ready and stopped
    private int machineState = 0;
    /**
     * Index of the sample exercise (0 or 1) and of the current tab (0 try, 1 full version, 2
     * settings); onCreate clamps both when restoring.
     */
    private int recipe = 0;
    private int tab = 0;
    private boolean foreground, usageRunReported;
    private boolean backgroundStopping;
    private long backgroundStopDeadline;
    /**
     * Reconnect back-off: connectionLost() doubles it after each attempt up to 30 s, giving waits
     * of 1, 2, 4, 8, 16 and then 30 s; a successful setup or a disconnect resets it to 1 s.
     */
    private long retryDelay = 1_000;
    /**
     * Time of the last GATT close; openGatt() waits until at least 650 ms have passed since then
     * before opening a new link.
     */
    private long lastGattClosedAt;
    /**
     * Incremented on every clearGatt(); delayed tasks and confirmation dialogs capture it and do
     * nothing if it has changed, so they cannot act on a later connection.
     */
    private long connectionGeneration;
    private String machineName = "Y1", machineFirmware = "", verifiedModel = "";
    /**
     * Lets TrainingService ask whether this activity still has or is building a link and ask it to
     * close that link; close() goes through closeSelectedLink so a running machine gets a STOP
     * first.
     */
    private final TrainingService.ConnectionOwner connectionOwner =
            new TrainingService.ConnectionOwner() {
                @Override public boolean connected() {
                    return gatt != null || reconnecting || connecting;
                }

                @Override public void close() {
                    closeSelectedLink();
                }
            };
    private PocketShield pocket;
    private final MachineNotice machineNotice = new MachineNotice();

    private LinearLayout content;
    private LinearLayout machineList;
    private ScrollView scroll;
    private DemoCourt court;
    private final Button[] navigationTabs = new Button[3];
    private TextView status;
    private TextView progressText;
    private LinearLayout runBar;
    private Button pause, resume, stop, pocketButton;
    private TextView connection, battery, diagnostics, firmware, previewPosition;
    private Button search, disconnect, start;
    private Button previewToggle;
    private boolean returnToPreview;
    private boolean previewRequested, resumePreviewOnReturn;
    /**
     * Preview animation position to restore when returning to the exercise view; -1 means nothing
     * saved, and detail() consumes and resets it.
     */
    private long savedPreviewPosition = -1;
    /**
     * Steps already confirmed before the current resumed run; showProgress() adds it so the
     * counter continues across pause and resume instead of restarting at zero.
     */
    private int reportedBefore;
    /**
     * The exact program the current run is allowed to upload; the configure port rejects any
     * parameter bytes that differ from its encoding.
     */
    private Training activeExpected;
    /**
     * Remaining part of a paused program; non-null marks the paused state, swaps Pause for Resume
     * and blocks new launches in canLaunch().
     */
    private Training pausedRemaining;
    /**
     * True only while pauseRun() calls requestControl, so a finished() callback raised during that
     * call keeps pausedRemaining instead of clearing it.
     */
    private boolean pausing;

    /**
     * Rolling connection log shown by the diagnostics dialog; note() trims it to the newest 9 000
     * characters once it passes 12 000.
     */
    private final StringBuilder log = new StringBuilder();
    /**
     * Queue of GATT operations: the first argument reports the link as usable while gatt is set,
     * the second schedules retries and timeouts on the main handler, and the listener turns
     * failures, timeouts, stale results and the empty-queue event back into activity state.
     */
    private final CommandQueue commands = new CommandQueue(() -> gatt != null,
            (delay, task) -> main.postDelayed(task, delay), new CommandQueue.Listener() {
                @Override public void failure(CommandQueue.Failure type, int status,
                                              boolean cleared) {
                    onQueueFailure(type, status, cleared);
                }

                @Override public void timeout(String operation) {
                    note("TIMEOUT " + operation);
                    disconnect(localize("Se agotó la espera Bluetooth. Vuelve a conectar.",
                            "Bluetooth timed out. Please reconnect."));
                }

                @Override public void drained() { onQueueDrained(); }
                @Override public void exception(RuntimeException error) {
                    note(error.toString());
                }
                @Override public void stale(int status) {
                    note("Respuesta cancelada ignorada: " + status);
                }
            }, 10_000);
    /**
     * Run engine driven by elapsed realtime; through the Port it uploads and controls only while
     * ready and connected, and through the Listener it refreshes progress, ends runs and reports
     * messages.
     */
    private final SessionEngine session = new SessionEngine(SystemClock::elapsedRealtime,
            new SessionEngine.Port() {
                @Override public boolean available() { return ready && connected; }
                @Override public int machineState() { return machineState; }

                @Override public void invalidate() {
                    commands.invalidate();
                    startPending = false;
                }

                // Validates the active program, then requires the bytes to match its encoding
                // exactly; startPending is raised before the write is queued so the start button
                // stays disabled while the upload is in flight.
                @Override public void configure(byte[] parameters, Runnable written) {
                    DemoCatalog.require(activeExpected, activeExpected);
                    if (!Arrays.equals(parameters, activeExpected.encode())) {
                        throw new IllegalArgumentException("Demo upload rejected");
                    }
                    startPending = true;
                    write(config, parameters, written, commands.epoch());
                }

                // machineNotice.startDispatched() runs only after the platform accepts a START
                // write, not when it is queued; every command then runs the engine's sent
                // callback.
                @Override public void control(int command, Runnable sent, Runnable written) {
                    write(control, Protocol.control(command), () -> {
                        if (command == Protocol.START) machineNotice.startDispatched();
                        sent.run();
                    }, written, commands.epoch());
                }

                // Requests a state read after a control command only when no other operation is
                // queued, so it never lines up behind pending work.
                @Override public void readStateAfterControl(int command) {
                    if (gatt != null && commands.idle()) {
                        read(characteristic(gatt, "fff0", "fff2"));
                    }
                }

                @Override public void schedule(long delayMs, Runnable task) {
                    main.postDelayed(task, delayMs);
                }
            }, new SessionEngine.Listener() {
                // The first WORK phase of each run records one usage count, except for the single
                // test feed launched from the padel depth dialog, which uses the name checked
                // here.
                @Override public void changed(SessionEngine.Snapshot value) {
                    if (value.phase == SessionEngine.Phase.WORK && !usageRunReported) {
                        usageRunReported = true;
                        if (activeExpected != null
                                && !activeExpected.name.equals("Demo · prueba / test")) {
                            DemoStats.training(MainActivity.this);
                        }
                    }
                    showProgress(value);
                    updateButtons();
                }

                // Stops the tick, clears the upload flag, hands background teardown to
                // queueBackgroundEnd() and releases the screen-on flag; a completed run shows its
                // dialog only if the activity is still visible when the post runs.
                @Override public void finished(String name, long duration, String reason,
                                               boolean started) {
                    main.removeCallbacks(sessionTick);
                    startPending = false;
                    queueBackgroundEnd();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Keeps the remaining program when the run ended because of a pause request
                    // from pauseRun().
                    if (!pausing) pausedRemaining = null;
                    if ("Sesión completada".equals(reason) && !destroying) {
                        main.post(() -> {
                            if (foreground) {
                                info(localize("Prueba completada", "Demo completed"),
                                        localize("La Y1 ha confirmado el final del programa. "
                                                        + "Puedes repetir la prueba o comprar "
                                                        + "la versión completa.",
                                                "Y1 confirmed the end of the program. "
                                                        + "You can repeat the demo or buy "
                                                        + "the full version."));
                            }
                        });
                    }
                }

                @Override public void message(String text) {
                    if (status != null) status.setText(UiText.t(text));
                }

                @Override public void trace(String line) { note(line); }
            });

    /**
     * Accepts only advertisements whose name, from the scan record or else the device, starts with
     * NESP or NISPLAY in any letter case; nameless results are skipped.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getScanRecord() == null ? null
                    : result.getScanRecord().getDeviceName();
            if (name == null) {
                try {
                    name = result.getDevice().getName();
                } catch (SecurityException ignored) {
                    // The permission is checked before scanning; keep the guard defensive.
                }
            }
            // Nameless results cannot be matched against the prefixes and are dropped.
            if (name == null) return;
            String upper = name.toUpperCase(Locale.ROOT);
            if (!upper.startsWith("NESP") && !upper.startsWith("NISPLAY")) return;
            BluetoothDevice device = result.getDevice();
            final String label = name;
            // Posted to the main thread, where the scanning flag and the address map are checked,
            // so results arriving after stopScan() or repeats of a known device add no button.
            main.post(() -> {
                if (!scanning || devices.containsKey(device.getAddress())) return;
                devices.put(device.getAddress(), device);
                button(label, machineList, NAVY).setOnClickListener(
                        v -> connect(device, label));
            });
        }

        @Override public void onScanFailed(int errorCode) {
            main.post(() -> {
                scanning = false;
                status.setText(UiText.t("Búsqueda Bluetooth fallida (" + errorCode + ")"));
                updateButtons();
            });
        }
    };

    /**
     * Each callback copies what it needs, posts to the main thread and ignores any BluetoothGatt
     * that is no longer the current one, so events from a link closed by clearGatt() cannot change
     * the new state.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt source, int statusCode,
                                                      int newState) {
            main.post(() -> {
                // A success status with CONNECTED starts service discovery; any other status, or a
                // DISCONNECTED state, is handled as a lost link.
                if (source != gatt) return;
                if (statusCode == BluetoothGatt.GATT_SUCCESS
                        && newState == BluetoothProfile.STATE_CONNECTED) {
                    // An automatic reconnection that completes after restoring has become
                    // impossible, for example because the service stopped holding the link, is
                    // closed at once.
                    if (reconnecting && !canRestoreConnection()) {
                        disconnect("Bluetooth sin conectar");
                        return;
                    }
                    connected = true;
                    connection.setText(UiText.t(machineName));
                    status.setText(UiText.t("Conectada · leyendo servicios…"));
                    if (!source.discoverServices()) {
                        connectionLost("No se pudieron consultar los servicios");
                        return;
                    }
                    // Automatic reconnections have no timeout from openGatt, so after connecting
                    // they get 30 s to finish setup before the link is treated as lost.
                    if (reconnecting) {
                        main.postDelayed(() -> {
                            if (source == gatt && !ready) {
                                connectionLost("La conexión no terminó. Desconecta la otra app y vuelve a buscar.");
                            }
                        }, 30_000);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                        || statusCode != BluetoothGatt.GATT_SUCCESS) {
                    // Covers a clean disconnect and every failed status; connectionLost() decides
                    // between reconnecting and a full disconnect.
                    note("Desconexión GATT " + statusCode);
                    connectionLost("Bluetooth desconectado (GATT " + statusCode
                            + "). Libera otras conexiones a la máquina y vuelve a buscar.");
                }
                updateButtons();
            });
        }

        // Setup sequence: locate the characteristics, then queue the MTU request,
        // device-information and battery reads, and state and alert reads with subscriptions; the
        // connection becomes ready only in onQueueDrained once all of these finish.
        @Override public void onServicesDiscovered(BluetoothGatt source, int statusCode) {
            main.post(() -> {
                if (source != gatt) return;
                if (statusCode != BluetoothGatt.GATT_SUCCESS) {
                    connectionLost("No se pudieron consultar los servicios");
                    return;
                }
                // Service and characteristic ids are 16-bit short forms expanded by uuid(); fff1,
                // fff5 and fff2 are required, while fff3 is optional because read() and
                // subscribe() skip null characteristics.
                control = characteristic(source, "fff0", "fff1");
                config = characteristic(source, "fff0", "fff5");
                BluetoothGattCharacteristic state =
                        characteristic(source, "fff0", "fff2");
                BluetoothGattCharacteristic alert =
                        characteristic(source, "fff0", "fff3");
                if (control == null || config == null || state == null) {
                    disconnect("La máquina no expone los servicios Y1 esperados");
                    return;
                }
                servicesReady = true;
                initializing = true;
                initFailed = false;
                status.setText(UiText.t("Conectada · comprobando modelo…"));
                // 517 is the largest ATT MTU a client can request; onMtuChanged stores the granted
                // value and completes the queued "mtu" key.
                commands.enqueue("mtu", () -> gatt != null && gatt.requestMtu(517), null,
                        commands.epoch());
                // Standard Device Information model number (2a24) and firmware revision (2a26),
                // then Battery Level (2a19); received() checks the model and disconnects on an
                // unsupported one.
                read(characteristic(source, "180a", "2a24"));
                read(characteristic(source, "180a", "2a26"));
                read(characteristic(source, "180f", "2a19"));
                read(state);
                subscribe(state);
                read(alert);
                subscribe(alert);
                updateButtons();
            });
        }

        // Legacy read callback used below API 33: the value sits in the shared characteristic
        // object and can be overwritten by a later operation, so it is cloned before posting, and
        // null becomes an empty array.
        @Override public void onCharacteristicRead(BluetoothGatt source,
                BluetoothGattCharacteristic characteristic, int statusCode) {
            byte[] value = characteristic.getValue();
            if (value != null) value = value.clone();
            byte[] copy = value;
            main.post(() -> {
                if (source != gatt) return;
                // Data is used only when the read succeeded and the queue still has this read as
                // its current operation, so late or stale results are dropped; completion is
                // reported either way so the queue can advance or fail.
                if (statusCode == BluetoothGatt.GATT_SUCCESS && commands.current(
                        characteristicKey("read", characteristic))) {
                    received(characteristic, copy == null ? new byte[0] : copy);
                }
                commands.completed(characteristicKey("read", characteristic), statusCode);
            });
        }

        // API 33 variant that gets the value as a parameter; it is still cloned before the
        // hand-off to the main thread.
        @Override public void onCharacteristicRead(BluetoothGatt source,
                BluetoothGattCharacteristic characteristic, byte[] value, int statusCode) {
            byte[] copy = value.clone();
            main.post(() -> {
                if (source != gatt) return;
                if (statusCode == BluetoothGatt.GATT_SUCCESS && commands.current(
                        characteristicKey("read", characteristic))) {
                    received(characteristic, copy);
                }
                commands.completed(characteristicKey("read", characteristic), statusCode);
            });
        }

        // Notifications are not queue operations, so they go straight to received() without any
        // completion call.
        @Override public void onCharacteristicChanged(BluetoothGatt source,
                BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null) value = value.clone();
            byte[] copy = value;
            main.post(() -> {
                if (source == gatt) received(characteristic, copy == null ? new byte[0] : copy);
            });
        }

        @Override public void onCharacteristicChanged(BluetoothGatt source,
                BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] copy = value.clone();
            main.post(() -> {
                if (source == gatt) received(characteristic, copy);
            });
        }

        // substring(4, 8) takes the short id from the full UUID, for example "fff1" from
        // "0000fff1-0000-1000-8000-00805f9b34fb".
        @Override public void onCharacteristicWrite(BluetoothGatt source,
                BluetoothGattCharacteristic characteristic, int statusCode) {
            main.post(() -> {
                if (source != gatt) return;
                note("ACK " + characteristic.getUuid().toString().substring(4, 8)
                        + " resultado " + statusCode);
                commands.completed(characteristicKey("write", characteristic), statusCode);
            });
        }

        // Descriptor writes are matched by the key built by descriptorKey(), the same one
        // subscribe() queued.
        @Override public void onDescriptorWrite(BluetoothGatt source,
                BluetoothGattDescriptor descriptor, int statusCode) {
            main.post(() -> {
                if (source == gatt) {
                    commands.completed(descriptorKey(descriptor), statusCode);
                }
            });
        }

        // The MTU is stored only on success, so a failed request leaves 23, which keeps ready
        // false in onQueueDrained because 23 is below 27.
        @Override public void onMtuChanged(BluetoothGatt source, int mtu, int statusCode) {
            main.post(() -> {
                if (source != gatt) return;
                if (statusCode == BluetoothGatt.GATT_SUCCESS) negotiatedMtu = mtu;
                note("MTU " + mtu + " resultado " + statusCode);
                commands.completed("mtu", statusCode);
            });
        }
    };

    /**
     * Polls battery every 5 s in the foreground and every 30 s otherwise; it reschedules itself
     * whether or not it read, so the loop runs from onCreate for the life of the activity.
     */
    private final Runnable batteryTick = new Runnable() {
        @Override public void run() {
            // Reads only on an idle, ready link with no run, stop or link close in progress, so
            // battery reads never compete with training commands.
            if ((foreground || TrainingService.retainingConnection(connectionOwner))
                    && ready && connected && !closingLink && !backgroundStopping
                    && !session.active() && commands.idle()) {
                read(characteristic(gatt, "180f", "2a19"));
            }
            main.postDelayed(this, foreground ? 5_000 : 30_000);
        }
    };
    /**
     * Advances the engine every 200 ms while a run is active; once the run ends the loop stops by
     * not reposting.
     */
    private final Runnable sessionTick = new Runnable() {
        @Override public void run() {
            session.tick();
            if (session.active()) main.postDelayed(this, 200);
        }
    };
    /**
     * After a run ends with the background service still alive, this waits for a confirmed state 2
     * or 3, no pending control or upload and an empty queue before releasing the service; if that
     * has not happened by the 12 s deadline, the link is closed instead.
     */
    private final Runnable backgroundStopTick = new Runnable() {
        @Override public void run() {
            if (session.active()) {
                backgroundStopping = false;
                return;
            }
            // Checked only while connected: without a link no confirmation can arrive, so the
            // service is released at once.
            if (connected && (session.awaitingControl()
                    || machineState != 2 && machineState != 3
                    || startPending || !commands.idle())) {
                if (SystemClock.elapsedRealtime() >= backgroundStopDeadline) {
                    disconnect(localize("Parada sin confirmar; conexión cerrada",
                            "Stop unconfirmed; connection closed"));
                } else {
                    main.postDelayed(this, 250);
                }
                return;
            }
            endBackground();
        }
    };

    /**
     * UiText's current language decides between the two strings; anything other than "es" gives
     * English.
     */
    private String localize(String spanish, String english) {
        return "es".equals(UiText.language()) ? spanish : english;
    }


    /**
     * Package-visible view of busy() for other classes.
     */
    boolean sessionActive() { return busy(); }

    private boolean padel() { return prefs.getBoolean("padel", false); }
    /**
     * Busy covers a live run, a pending control reply, a pending upload, background teardown, and
     * a machine reporting running (1) or paused (2) even without a local run; purchases, sport and
     * language changes, and disconnecting are refused while it holds.
     */
    private boolean busy() {
        return session.active() || session.awaitingControl() || startPending || backgroundStopping
                || machineState == 1
                || machineState == 2;
    }
    /**
     * Converts density-independent units to pixels, rounded; at density 2.0, dp(18) is 36 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private GradientDrawable rounded(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(18));
        return d;
    }
    private LinearLayout column() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }
    private TextView text(String value, int sp, int color) {
        TextView v = new TextView(this);
        v.setText(UiText.t(value));
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setPadding(0, dp(4), 0, dp(4));
        return v;
    }
    /**
     * Creates a full-width button with an 8 dp top margin, already added to parent, and returns it
     * so callers can attach listeners or change layout params.
     */
    private Button button(String value, LinearLayout parent, int color) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setText(UiText.t(value));
        b.setTextSize(15);
        b.setTextColor(color == LIME ? NAVY : Color.WHITE);
        b.setStateListAnimator(null);
        b.setBackground(StudioVisuals.buttonBackground(this, color, 14, 0));
        b.setPadding(dp(12), dp(8), dp(12), dp(8));
        b.setMinHeight(dp(50));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(8), 0, 0);
        parent.addView(b, p);
        return b;
    }
    private LinearLayout card() {
        LinearLayout v = column();
        v.setPadding(dp(16), dp(12), dp(16), dp(16));
        v.setBackground(StudioVisuals.shape(this, Color.WHITE, 18, StudioVisuals.LINE));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(12), 0, 0);
        content.addView(v, p);
        return v;
    }
    private void title(LinearLayout parent, String value) {
        TextView view = text(value, 21, NAVY);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        parent.addView(view);
    }

    private void para(LinearLayout parent, String value) {
        parent.addView(text(value, 15, MUTED));
    }

    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed, and replaces any open dialog, so
     * at most one tracked dialog exists at a time.
     */
    void info(String title, String message) {
        if (isFinishing() || isDestroyed()) return;
        closeDialog();
        dialog = new LanguageDialog.Builder(this).setTitle(UiText.t(title))
                .setMessage(UiText.t(message)).setPositiveButton("OK", null).show();
    }

    /**
     * Language comes from saved preferences, falling back to Spanish only when the device language
     * is Spanish; restored tab and recipe are clamped to 0-2 and 0-1.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("demo", MODE_PRIVATE);
        String defaultLanguage = Locale.getDefault().getLanguage().equals("es")
                ? "es" : "en";
        UiText.setLanguage(prefs.getString("language", defaultLanguage));
        Y1MachineArt.init(this);
        getWindow().setStatusBarColor(NAVY);
        getWindow().setNavigationBarColor(NAVY);
        // Preview state is restored only on recreation; returnToPreview is honoured only when the
        // restored tab is settings.
        if (saved != null) {
            tab = Math.max(0, Math.min(2, saved.getInt("tab")));
            recipe = Math.max(0, Math.min(1, saved.getInt("recipe")));
            returnToPreview = tab == 2 && saved.getBoolean("returnToPreview");
            savedPreviewPosition = saved.getLong("previewMs", -1);
            resumePreviewOnReturn = saved.getBoolean("previewPlaying");
        }
        buildUi();
        // detail() needs the views built by buildUi(), so the preview screen is reopened only
        // after the build.
        if (saved != null && tab == 0 && saved.getBoolean("inPreview")) detail();
        // A device without Bluetooth leaves adapter null, which beginScan() and
        // canRestoreConnection() check.
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
        main.postDelayed(batteryTick, 5_000);
    }

    /**
     * Rebuilds the entire view tree and all view fields; selectSport() and language() call it
     * again so every label picks up the new sport or language.
     */
    private void buildUi() {
        SafeInsets.window(getWindow());
        LinearLayout root = column();
        root.setBackgroundColor(BG);
        setContentView(root);
        SafeInsets.apply(root);

        LinearLayout hero = new LinearLayout(this);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(dp(14), dp(8), dp(14), dp(8));
        hero.setBackgroundColor(NAVY);
        root.addView(hero);
        ImageView mark = new ImageView(this);
        mark.setImageBitmap(Y1MachineArt.image(this));
        mark.setContentDescription("Y1");
        hero.addView(mark, new LinearLayout.LayoutParams(dp(30), dp(42)));
        LinearLayout titles = column();
        titles.setGravity(Gravity.CENTER_VERTICAL);
        titles.setMinimumHeight(dp(48));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tp.setMargins(dp(10), 0, dp(6), 0);
        hero.addView(titles, tp);
        TextView app = text("Y1 STUDIO · DEMO", 16, Color.WHITE);
        app.setPadding(0, 0, 0, dp(3));
        app.setTypeface(null, Typeface.BOLD);
        titles.addView(app);
        // The sport badge reads preferences each time, so a rebuild after selectSport() shows the
        // new sport without further wiring.
        String sportName = padel()
                ? localize("Pádel-Pickleball", "Padel-Pickleball")
                : localize("Tenis", "Tennis");
        TextView sport = text(sportName, 13, padel() ? Color.WHITE : NAVY);
        sport.setPadding(dp(9), dp(1), dp(9), dp(1));
        sport.setTypeface(null, Typeface.BOLD);
        sport.setBackground(StudioVisuals.shape(this, padel() ? 0xff1565c0 : 0xffff9800,
                10, 0));
        titles.addView(sport, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        titles.setContentDescription(localize("Deporte: ", "Sport: ") + sportName
                + localize(". Cambiar deporte", ". Change sport"));
        titles.setFocusable(true);
        titles.setOnClickListener(v -> openSettings());
        Button compactBuy = button(localize("Comprar", "Buy"), hero, GREEN);
        compactBuy.setOnClickListener(v -> purchase());
        compactBuy.setTextSize(13);
        compactBuy.setMinWidth(0);
        compactBuy.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout statusLine = new LinearLayout(this);
        statusLine.setGravity(Gravity.CENTER_VERTICAL);
        statusLine.setMinimumHeight(dp(48));
        statusLine.setPadding(dp(16), dp(2), dp(16), dp(2));
        root.addView(statusLine);
        // After a rebuild while connected, the status line shows the stored machine name rather
        // than the disconnected text.
        connection = text(connected ? machineName : localize("Y1 sin conectar", "Y1 disconnected"), 14, GREEN);
        statusLine.addView(connection, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        battery = text(localize("Batería —", "Battery —"), 12, MUTED);
        statusLine.addView(battery);
        statusLine.setOnClickListener(v -> openSettings());
        status = text(localize("Prueba sin registro ni caducidad", "Try without an account or expiry"), 13, MUTED);
        status.setPadding(dp(16), dp(2), dp(16), dp(2));
        root.addView(status);

        scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1));
        content = column();
        content.setPadding(dp(14), 0, dp(14), dp(18));
        scroll.addView(content);
        runBar = column();
        runBar.setPadding(dp(12), 0, dp(12), dp(8));
        runBar.setBackgroundColor(Color.WHITE);
        root.addView(runBar);
        progressText = text("", 14, NAVY);
        runBar.addView(progressText);
        // This local shadows the command queue field by name; it holds only the four run-bar
        // buttons, which the loop below lays out with equal weights.
        LinearLayout commands = new LinearLayout(this);
        runBar.addView(commands);
        pause = button(localize("Pausar", "Pause"), commands, GREEN);
        resume = button(localize("Reanudar", "Resume"), commands, GREEN);
        stop = button(localize("Detener", "Stop"), commands, 0xffa53438);
        pocketButton = button(localize("Bolsillo", "Pocket"), commands, NAVY);
        for (int index = 0; index < commands.getChildCount(); index++) {
            View child = commands.getChildAt(index);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            cp.setMargins(dp(2), 0, dp(2), 0);
            child.setLayoutParams(cp);
            ((Button) child).setTextSize(12);
        }
        pause.setOnClickListener(v -> pauseRun());
        resume.setOnClickListener(v -> resumeRun());
        stop.setOnClickListener(v -> sendControl(Protocol.STOP));
        pocketButton.setOnClickListener(v -> pocketMode());

        LinearLayout nav = new LinearLayout(this);
        nav.setBackgroundColor(Color.WHITE);
        nav.setPadding(dp(6), 0, dp(6), dp(6));
        root.addView(nav);
        String[] labels = {localize("Probar", "Try"), localize("Versión completa", "Full version"),
                localize("Configuración", "Settings")};
        // Settings is opened through openSettings() so a preview on screen saves its position; the
        // other tabs drop any saved preview position.
        for (int index = 0; index < labels.length; index++) {
            final int value = index;
            Button nt = button(labels[index], nav, index == tab ? GREEN : NAVY);
            navigationTabs[index] = nt;
            nt.setTextSize(12);
            nt.setMinWidth(0);
            nt.setPadding(dp(2), dp(5), dp(2), dp(4));
            nt.setGravity(Gravity.CENTER);
            nt.setCompoundDrawablePadding(dp(3));
            LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            tabParams.setMargins(dp(3), dp(4), dp(3), 0);
            nt.setLayoutParams(tabParams);
            nt.setOnClickListener(v -> {
                if (value == 2) {
                    openSettings();
                } else {
                    returnToPreview = false;
                    savedPreviewPosition = -1;
                    tab = value;
                    show();
                }
            });
        }
        // Placeholder views so updateButtons() and received() have objects to update before the
        // settings tab creates the real ones.
        firmware = text("Firmware —", 14, MUTED);
        diagnostics = text("", 12, MUTED);
        machineList = column();
        search = new Button(this);
        disconnect = new Button(this);
        start = new Button(this);
        show();
    }

    /**
     * Selected tab gets navy text on a lime ripple and the others muted text on white, with icons
     * tinted to match.
     */
    private void refreshNavigation() {
        int[] icons = {StudioVisuals.COURT, StudioVisuals.LICENSE, StudioVisuals.SETTINGS};
        for (int index = 0; index < navigationTabs.length; index++) {
            boolean selected = index == tab;
            int color = selected ? NAVY : MUTED;
            Button button = navigationTabs[index];
            button.setSelected(selected);
            button.setTextColor(color);
            button.setBackground(StudioVisuals.ripple(this,
                    selected ? LIME : Color.WHITE, 13, 0));
            button.setCompoundDrawablesWithIntrinsicBounds(null,
                    StudioVisuals.icon(this, icons[index], color, 19), null, null);
        }
    }

    /**
     * Stops any preview animation before clearing the content, then forgets the court so
     * updateButtons() and openSettings() treat the preview as closed.
     */
    private void show() {
        if (content == null) return;
        refreshNavigation();
        if (court != null) court.animate(false);
        content.removeAllViews();
        court = null;
        scroll.scrollTo(0, 0);
        if (tab == 0) home();
        else if (tab == 1) fullVersion();
        else settings();
        updateButtons();
    }

    /**
     * Starts from the flat defaults and, for padel, overlays the saved speed and angle of each of
     * the three depths; DemoCatalog.validate() checks the result before any program is built.
     */
    private int[][] depths() {
        int[][] values = DemoDefaults.flat();
        if (padel()) {
            for (int index = 0; index < 3; index++) {
                values[index][0] = prefs.getInt("padelSpeed" + index, values[index][0]);
                values[index][1] = prefs.getInt("padelAngle" + index, values[index][1]);
            }
        }
        DemoCatalog.validate(values);
        return values;
    }

    /**
     * True only when all three padel depths were saved from the depth dialog.
     */
    private boolean padelReady() {
        for (int index = 0; index < 3; index++) {
            if (!prefs.getBoolean("padelConfirmed" + index, false)) return false;
        }
        return true;
    }

    /**
     * Uses the model verified on this connection, or "Y1" when no model has been verified yet.
     */
    private Training chosen() {
        return DemoCatalog.exercise(padel(), recipe, depths(),
                verifiedModel.isEmpty() ? "Y1" : verifiedModel);
    }

    private void home() {
        LinearLayout card = card();
        title(card, localize("Comprueba cómo entrena tu Y1", "Try training with your Y1"));
        para(card, localize("Dos ejercicios de muestra. 12 pasos de lanzamiento por prueba y parada automática. Puedes repetirlos.",
                "Two sample exercises. 12 feed steps per demo, then an automatic stop. Repeat whenever you like."));
        // Without a ready link the first action jumps to the settings tab, where the search button
        // lives.
        if (!ready) {
            button(localize("1 · Conectar mi Y1", "1 · Connect my Y1"), card, GREEN).setOnClickListener(v -> {
                tab = 2;
                show();
            });
        }

        for (int index = 0; index < 2; index++) {
            LinearLayout exercise = card();
            title(exercise, index == 0 ? localize("Peloteo al centro", "Centre rally")
                    : padel() ? localize("Fondo, transición y volea", "Defence, transition and volley")
                    : localize("Del fondo a la red", "Baseline to net"));
            para(exercise, index == 0
                    ? localize("12 bolas planas centradas para comprobar la conexión y el ritmo.",
                            "12 centred flat feeds to try the connection and rhythm.")
                    : padel()
                    ? localize("Alterna ambos lados: defensa desde el fondo, bola de transición y volea. Recupera la posición de pareja.",
                            "Alternate both sides: back-court defence, a transition ball, then a volley. Recover your doubles position.")
                    : localize("Alterna derecha y revés en fondo, media pista y volea.",
                            "Alternate forehand and backhand at the baseline, mid-court and net."));
            final int value = index;
            button(localize("Ver y probar", "Preview and try"), exercise, GREEN).setOnClickListener(v -> {
                recipe = value;
                detail();
            });
        }
        if (!DemoStats.chosen(this)) {
            LinearLayout statsCard = card();
            title(statsCard, localize("Ayúdanos a mejorar la demo", "Help improve the demo"));
            para(statsCard, localize("¿Compartir un recuento de uso sin tu nombre? Solo un identificador aleatorio de instalación, la versión y si abres la demo o inicias un ejercicio. Sin cuentas, licencias, ubicación ni datos de tu máquina. Es opcional.",
                    "Share a usage count without your name? Only a random installation ID, version and whether you open the demo or start a drill. No accounts, licences, location or machine data. Optional."));
            button(localize("Compartir estadísticas", "Share usage statistics"), statsCard, GREEN)
                    .setOnClickListener(v -> {
                        DemoStats.choose(this, true);
                        show();
                    });
            button(localize("Ahora no", "Not now"), statsCard, NAVY)
                    .setOnClickListener(v -> {
                        DemoStats.choose(this, false);
                        show();
                    });
        }

        LinearLayout upgrade = card();
        para(upgrade, localize("¿Te encaja? La versión completa añade ejercicios, creación a medida, rivales y relojes.",
                "Like it? The full version adds more drills, custom exercises, rivals and watches."));
        button(localize("Comprar versión completa", "Buy full version"), upgrade, NAVY).setOnClickListener(v -> purchase());
    }

    /**
     * Builds the preview screen for the chosen exercise; it sets court, so later openSettings()
     * calls save and later return to this animation position.
     */
    private void detail() {
        returnToPreview = false;
        if (court != null) court.animate(false);
        content.removeAllViews();
        scroll.scrollTo(0, 0);
        LinearLayout card = card();
        title(card, recipe == 0 ? localize("Peloteo al centro", "Centre rally")
                : padel() ? localize("Fondo, transición y volea", "Defence, transition and volley")
                : localize("Del fondo a la red", "Baseline to net"));
        Training preview = chosen();
        // The court's callback updates the ball counter and, when the animation ends, flips the
        // toggle to its replay label.
        court = new DemoCourt(this, preview, padel(), (number, total, finished) -> {
            previewPosition.setText(localize("Bola ", "Ball ") + number + " / " + total);
            if (finished) {
                previewRequested = false;
                updatePreviewToggle();
            }
        });
        court.setContentDescription(localize(
                "Trayectoria de la bola y devolución del jugador",
                "Incoming ball and player return"));
        card.addView(court, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(240)));

        previewPosition = text(localize("Bola 1 de ", "Ball 1 of ") + preview.shots.size(), 15, NAVY);
        card.addView(previewPosition);
        LinearLayout playback = new LinearLayout(this);
        card.addView(playback);
        previewToggle = previewAction(playback, "");
        previewToggle.setOnClickListener(v -> {
            previewRequested = !previewRequested;
            court.animate(previewRequested);
            updatePreviewToggle();
        });
        Button next = previewAction(playback,
                localize("Siguiente bola", "Next ball"));
        next.setOnClickListener(v -> {
            previewRequested = false;
            court.step();
            updatePreviewToggle();
        });
        // Autoplay follows the system motion setting; a restored position resumes playing only if
        // it was playing before and has not reached the end.
        previewRequested = StudioVisuals.motionEnabled(this);
        if (savedPreviewPosition >= 0) {
            court.restore(savedPreviewPosition);
            previewRequested = previewRequested && resumePreviewOnReturn && !court.finished();
            savedPreviewPosition = -1;
        } else if (!previewRequested) court.inspectFirst();
        updatePreviewToggle();
        court.animate(previewRequested);
        para(card, localize("12 bolas · planas · ritmo de referencia de 5 s. La animación es ilustrativa; no mide dónde caerá la pelota.", "12 flat feeds · 5 s reference rhythm. The animation illustrates the drill; it does not measure the landing point."));

        if (padel() && !padelReady()) {
            para(card, localize("Primero ajusta las tres profundidades de la demo a tu pista de pádel.",
                    "First set the demo's three feed depths for your padel court."));
            button(localize("Ajustar demo para pádel", "Set up padel demo"), card, GREEN)
                    .setOnClickListener(v -> openPreviewSettings());
        }
        start = button(localize("Iniciar prueba de 12 bolas", "Start 12-feed demo"), card, GREEN);
        start.setOnClickListener(v -> {
            if (ready) confirmDemo();
            else openPreviewSettings();
        });
        button(localize("Volver a los ejercicios", "Back to exercises"), card, NAVY).setOnClickListener(v -> show());
        updateButtons();
    }

    private Button previewAction(LinearLayout row, String value) {
        Button b = button(value, row, NAVY);
        b.setMinWidth(0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(dp(2), dp(4), dp(2), 0);
        b.setLayoutParams(p);
        return b;
    }

    /**
     * The toggle is hidden when motion is disabled; otherwise it shows pause while playing, and
     * replay or play depending on whether the animation finished.
     */
    private void updatePreviewToggle() {
        if (court == null || previewToggle == null) return;
        previewToggle.setVisibility(StudioVisuals.motionEnabled(this)
                ? View.VISIBLE : View.GONE);
        previewToggle.setText(previewRequested
                ? localize("Pausar animación", "Pause animation")
                : localize(court.finished() ? "Repetir animación" : "Ver animación",
                court.finished() ? "Replay animation" : "Play animation"));
    }

    /**
     * From the preview, settings opens with a way back to the same exercise and position; from
     * elsewhere, leaving another tab drops any saved position.
     */
    private void openSettings() {
        if (court != null) openPreviewSettings();
        else {
            if (tab != 2) {
                returnToPreview = false;
                savedPreviewPosition = -1;
            }
            tab = 2;
            show();
        }
    }

    /**
     * Must be called only while court is non-null, since it reads the animation's elapsed time.
     */
    private void openPreviewSettings() {
        savedPreviewPosition = court.elapsed();
        resumePreviewOnReturn = previewRequested;
        returnToPreview = true;
        tab = 2;
        show();
    }

    /**
     * show() resets the content to the try tab and detail() then rebuilds the preview, consuming
     * savedPreviewPosition.
     */
    private void backToPreview() {
        tab = 0;
        show();
        detail();
    }

    private void fullVersion() {
        LinearLayout card = card();
        title(card, localize("Más opciones para entrenar", "More ways to train"));
        para(card, localize("La versión completa permite elegir ejercicios, crear los tuyos, jugar retos contra rivales y enviar ejercicios a Wear OS o Garmin. No hay suscripción.",
                "Choose more drills, create your own, play rival challenges and send exercises to Wear OS or Garmin. No subscription."));
        for (String exercise : padel()
                ? new String[]{localize("Defensa con globo", "Defensive lob"),
                localize("Chiquita y subida a la red", "Chiquita and approach"),
                localize("Colocación para bandeja", "Bandeja positioning"),
                localize("Bloqueo de volea", "Volley block")}
                : new String[]{localize("Revés profundo", "Deep backhand"),
                localize("Derecha y aproximación", "Forehand and approach"),
                localize("Voleas a ambos lados", "Volleys to both sides"),
                localize("Defensa y recuperación", "Defence and recovery")}) {
            para(card, "✓ " + exercise);
        }
        para(card, localize("Estos son ejemplos de la versión completa; no se ejecutan en la demo.",
                "These are examples from the full version; they do not run in the demo."));
        button(localize("Comprar versión completa", "Buy full version"), card, GREEN).setOnClickListener(v -> purchase());
        button(localize("Ya tengo una licencia", "I already have a licence"), card, NAVY)
                .setOnClickListener(v -> openUrl(DemoCatalog.DOWNLOAD));
    }

    /**
     * Refused during a run or a stop in progress; otherwise shows a scrollable dialog of purchase
     * links, each opened through openUrl().
     */
    private void purchase() {
        if (busy()) {
            info(localize("Termina la prueba", "Finish the demo"),
                    localize("Detén la Y1 antes de abrir una compra.",
                            "Stop Y1 before opening a purchase."));
            return;
        }
        LinearLayout l = column();
        l.setPadding(dp(20), dp(6), dp(20), dp(18));
        para(l, localize("Instalarás la APK completa y activarás tu licencia. Esta demo seguirá siendo una aplicación independiente.",
                "Install the full APK and activate your licence. This demo remains a separate application."));
        button(localize("PayPal / Revolut · contactar por Telegram", "PayPal / Revolut · contact on Telegram"), l, GREEN)
                .setOnClickListener(v -> openUrl("https://t.me/+exampleInvite"));
        para(l, localize("Compra asistida. Acordamos el pago y te entregamos la licencia por privado tras comprobarlo. No publiques justificantes ni licencias en el grupo.",
                "Assisted purchase. Arrange payment and receive your licence privately after verification. Do not post payment receipts or licences in the group."));
        button(localize("USDC · comprar en la web", "USDC · buy on the website"), l, NAVY)
                .setOnClickListener(v -> openUrl(DemoCatalog.BUY));
        button(localize("Ya tengo licencia · descargar app completa", "Already licensed · download full app"), l, NAVY)
                .setOnClickListener(v -> openUrl(DemoCatalog.DOWNLOAD));
        ScrollView scroller = new ScrollView(this);
        scroller.addView(l);
        closeDialog();
        dialog = new LanguageDialog.Builder(this).setTitle(localize("Comprar versión completa", "Buy full version")).setView(scroller)
                .setNegativeButton(localize("Cerrar", "Close"), null).show();
    }

    /**
     * Links are ignored while busy; when no app can open the link, its text is shown in a dialog
     * instead.
     */
    private void openUrl(String value) {
        if (busy()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
        } catch (ActivityNotFoundException error) {
            info(localize("Abrir enlace", "Open link"), value);
        }
    }

    /**
     * Recreates the firmware, search, disconnect and machine-list views, replacing the
     * placeholders, and lists machines already found by the last search so they stay selectable.
     */
    private void settings() {
        if (returnToPreview) {
            button(localize("Volver al ejercicio", "Back to exercise"), content, NAVY).setOnClickListener(v -> backToPreview());
        }
        LinearLayout device = card();
        title(device, localize("Conexión Y1", "Y1 connection"));
        para(device, localize("Cierra cualquier otra app conectada a la máquina. El móvil controla la Y1 por Bluetooth.",
                "Close any other app connected to the machine. This phone controls Y1 over Bluetooth."));
        // machineFirmware is empty when disconnected, shown as a dash.
        firmware = text("Firmware " + (machineFirmware.isEmpty() ? "—" : machineFirmware), 14, MUTED);
        device.addView(firmware);
        search = button(localize("Buscar Y1", "Find Y1"), device, GREEN);
        search.setOnClickListener(v -> beginScan());
        disconnect = button(localize("Desconectar", "Disconnect"), device, NAVY);
        disconnect.setOnClickListener(v -> {
            if (!busy()) disconnect();
        });
        machineList = column();
        device.addView(machineList);
        for (Map.Entry<String, BluetoothDevice> found : devices.entrySet()) {
            BluetoothDevice bluetooth = found.getValue();
            String name = "Y1";
            try {
                name = bluetooth.getName();
            } catch (SecurityException ignored) {
                // Display a generic machine name if the platform hides the local name.
            }
            if (name == null) name = "Y1";
            final String label = name;
            button(name, machineList, NAVY).setOnClickListener(v -> connect(bluetooth, label));
        }
        button(localize("Ver diagnóstico de conexión", "View connection log"), device, NAVY)
                .setOnClickListener(v -> info(
                        localize("Registro de conexión", "Connection log"), log.toString()));

        LinearLayout sportCard = card();
        title(sportCard, localize("Deporte", "Sport"));
        para(sportCard, localize("Se conserva al cerrar la app.",
                "Saved when you close the app."));
        button(localize("Tenis", "Tennis") + (padel() ? "" : " ✓"), sportCard,
                0xffaa5b00).setOnClickListener(v -> selectSport(false));
        button(localize("Pádel-Pickleball", "Padel-Pickleball") + (padel() ? " ✓" : ""),
                sportCard, 0xff1565c0).setOnClickListener(v -> selectSport(true));

        if (padel()) {
            LinearLayout padelCard = card();
            title(padelCard, localize("Ajustar la app para PÁDEL", "Set up the app for PADEL"));
            para(padelCard, localize("Pon la Y1 centrada en la línea de fondo. Ajusta las tres profundidades planas de esta demo. Solo se guardan en esta app: no se cambia la máquina ni su firmware.",
                    "Place Y1 at the centre of the baseline. Set the demo's three flat feed depths. Settings stay in this app; the machine and its firmware are unchanged."));
            for (int index = 0; index < 3; index++) {
                final int depth = index;
                boolean confirmed = prefs.getBoolean("padelConfirmed" + index, false);
                button(depthName(index) + (confirmed ? " ✓" : ""), padelCard, GREEN).setOnClickListener(
                        v -> depthDialog(depth));
            }
        }

        LinearLayout language = card();
        title(language, localize("Idioma / Language", "Language / Idioma"));
        button("Español", language, GREEN).setOnClickListener(v -> language("es"));
        button("English", language, NAVY).setOnClickListener(v -> language("en"));

        LinearLayout updateCard = card();
        title(updateCard, localize("Actualizaciones de la demo", "Demo updates"));
        try {
            para(updateCard, localize("Versión instalada: ", "Installed version: ")
                    + DemoUpdates.installed(this).versionName);
        } catch (Exception ignored) {
            // The installed version line is optional.
        }
        para(updateCard, localize("Busca nuevas versiones al abrir la demo. Solo instala actualizaciones de esta demo con su misma firma; conserva tus ajustes. Android pide confirmar la instalación.",
                "Checks for new versions when you open the demo. Only updates this demo with the same signature and keeps your settings. Android asks you to confirm installation."));
        button(localize("Buscar actualización de la demo", "Check for demo updates"),
                updateCard, GREEN)
                .setOnClickListener(v -> DemoUpdates.check(this, true));
        // The install button appears only when a downloaded file exists and the update preferences
        // still mark it pending.
        if (UpdateProvider.file(this).isFile()
                && DemoUpdates.prefs(this).contains("pending")) {
            button(localize("Instalar actualización descargada", "Install downloaded update"),
                    updateCard, NAVY)
                    .setOnClickListener(v -> DemoUpdates.install(this));
        }

        LinearLayout statistics = card();
        title(statistics, localize("Estadísticas opcionales", "Optional statistics"));
        para(statistics, localize("Enviamos un identificador aleatorio de instalación y un recuento diario de apertura o inicio de ejercicio. Sin nombres, cuentas, licencias ni datos de la máquina. No es necesario para usar la demo. Desactivarlo detiene los envíos futuros.",
                "Sends a random installation ID and a daily count of opening the app or starting a drill. No account, licence or machine data. Not required to use the demo. Switching off stops future reports."));
        button(DemoStats.enabled(this)
                ? localize("Dejar de compartir estadísticas",
                "Stop sharing statistics")
                : localize("Compartir estadísticas de uso",
                "Share usage statistics"), statistics, NAVY)
                .setOnClickListener(v -> {
                    DemoStats.choose(this, !DemoStats.enabled(this));
                    show();
                });
    }

    /**
     * Refused while busy; the choice is written with commit() before the rebuild so the new UI
     * reads the saved value, and the pocket overlay is dropped so pocketMode() later creates a new
     * one.
     */
    private void selectSport(boolean enabled) {
        if (busy()) {
            info(localize("Detén la prueba", "Stop the demo"),
                    localize("Detén primero la Y1 para cambiar de deporte.",
                            "Stop Y1 before changing sport."));
            return;
        }
        prefs.edit().putBoolean("padel", enabled).commit();
        if (pocket != null) pocket.release();
        pocket = null;
        buildUi();
    }

    /**
     * Same pattern as selectSport(): persist with commit(), switch UiText, drop the pocket overlay
     * and rebuild.
     */
    private void language(String value) {
        if (busy()) return;
        prefs.edit().putString("language", value).commit();
        UiText.setLanguage(value);
        if (pocket != null) {
            pocket.release();
            pocket = null;
        }
        buildUi();
    }

    private String depthName(int index) {
        return index == 0 ? localize("Fondo · plana", "Back court · flat")
                : index == 1 ? localize("Transición · plana", "Transition · flat")
                : localize("Volea · plana", "Volley · flat");
    }

    /**
     * Opens the tuning dialog for one padel depth; unsaved draft values from an earlier test feed
     * take priority over the saved ones so the user continues where they stopped.
     */
    private void depthDialog(int depth) {
        if (busy()) return;
        int[][] current = depths();
        current[depth][0] = prefs.getInt("padelDraftSpeed" + depth, current[depth][0]);
        current[depth][1] = prefs.getInt("padelDraftAngle" + depth, current[depth][1]);
        LinearLayout l = column();
        l.setPadding(dp(20), dp(6), dp(20), dp(12));
        para(l, localize("Prueba una bola, observa su trayectoria y ajusta. Guarda cuando te encaje. No necesitas marcar coordenadas.",
                "Test one feed, observe its flight and adjust. Save when it suits you. No court coordinates are required."));
        TextView speedLabel = text("", 17, NAVY);
        TextView angleLabel = text("", 17, NAVY);
        l.addView(speedLabel);
        SeekBar speed = new SeekBar(this);
        // Power bar: progress 0 to 8 maps to power 1 to 9, so a stored power of 4 shows as
        // progress 3.
        speed.setMax(8);
        speed.setProgress(current[depth][0] - 1);
        l.addView(speed);
        l.addView(angleLabel);
        SeekBar angle = new SeekBar(this);
        // Elevation bar in steps of 5: progress 0 to 11 maps to 5 to 60, so a stored 30 shows as
        // progress 5 and progress 5 reads back as (5 + 1) * 5 = 30.
        angle.setMax(11);
        angle.setProgress(current[depth][1] / 5 - 1);
        l.addView(angle);
        Runnable refresh = () -> {
            speedLabel.setText(localize("Potencia: ", "Power: ") + (speed.getProgress() + 1));
            angleLabel.setText(localize("Altura: ", "Elevation: ")
                    + ((angle.getProgress() + 1) * 5));
        };
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) { refresh.run(); }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        };
        speed.setOnSeekBarChangeListener(listener);
        angle.setOnSeekBarChangeListener(listener);
        refresh.run();
        AlertDialog measure = new LanguageDialog.Builder(this).setTitle(depthName(depth)).setView(l)
                .setNegativeButton(localize("Cancelar", "Cancel"), null).create();
        // A test feed saves the current bars as drafts, closes the tuning dialog and asks for
        // confirmation; canLaunch() is checked again on confirm because the link or run state may
        // change while the dialog is open.
        Button test = button(localize("Lanzar una bola de prueba", "Launch one test feed"), l, GREEN);
        test.setOnClickListener(v -> {
            if (!canLaunch()) return;
            int testSpeed = speed.getProgress() + 1;
            int testAngle = (angle.getProgress() + 1) * 5;
            prefs.edit().putInt("padelDraftSpeed" + depth, testSpeed)
                    .putInt("padelDraftAngle" + depth, testAngle).commit();
            measure.dismiss();
            new LanguageDialog.Builder(this)
                    .setTitle(localize("Lanzar prueba", "Launch test"))
                    .setMessage(localize("Se pondrán en marcha los motores para una única prueba.",
                            "The motors will start for one test feed."))
                    .setNegativeButton(localize("Cancelar", "Cancel"), null)
                    .setPositiveButton(localize("Lanzar", "Launch"), (d, w) -> {
                        if (!canLaunch()) return;
                        reportedBefore = 0;
                        runAuthorized(DemoCatalog.trial(depth, testSpeed, testAngle,
                                verifiedModel));
                    })
                    .show();
        });
        // Power, elevation and the confirmed flag are committed together; on failure the dialog
        // stays open, and on success the screen is rebuilt to show the tick.
        button(localize("Guardar esta profundidad", "Save this depth"), l, NAVY).setOnClickListener(v -> {
            if (busy()) return;
            boolean saved = prefs.edit().putInt("padelSpeed" + depth, speed.getProgress() + 1)
                    .putInt("padelAngle" + depth, (angle.getProgress() + 1) * 5)
                    .putBoolean("padelConfirmed" + depth, true).commit();
            if (!saved) {
                info(localize("No se pudo guardar", "Could not save"),
                        localize("Vuelve a intentarlo.", "Please try again."));
                return;
            }
            measure.dismiss();
            show();
        });
        closeDialog();
        dialog = measure;
        measure.show();
    }

    /**
     * Shows the blocking reason and returns false when the link is not ready or a run, stop or
     * pause is still holding the machine.
     */
    private boolean canLaunch() {
        if (!ready || !connected) {
            info(localize("Conecta tu Y1", "Connect Y1"),
                    localize("Abre Configuración y conecta la máquina.",
                            "Open Settings and connect the machine."));
            return false;
        }
        if (!session.canBegin() || busy() || pausedRemaining != null) {
            info(localize("Termina la prueba anterior", "Finish the previous demo"),
                    localize("Pulsa Detener antes de iniciar otra prueba.",
                            "Press Stop before starting another demo."));
            return false;
        }
        return true;
    }

    /**
     * The program is built when the dialog opens; if the link was cleared or replaced before Start
     * is pressed, the captured generation no longer matches and nothing is sent.
     */
    private void confirmDemo() {
        if (!canLaunch()) return;
        if (padel() && !padelReady()) {
            info(localize("Ajusta la demo para pádel", "Set up the padel demo"),
                    localize("Guarda las tres profundidades desde Configuración.",
                            "Save the three depths in Settings."));
            return;
        }
        Training selected = chosen();
        long expectedGeneration = connectionGeneration;
        new LanguageDialog.Builder(this)
                .setTitle(localize("Iniciar prueba", "Start demo"))
                .setMessage(localize("Se iniciarán los motores. La prueba termina tras 12 "
                                + "pasos confirmados por la Y1. Son ciclos del alimentador; "
                                + "la app no cuenta impactos físicos de pelotas.",
                        "The motors will start. The demo ends after 12 steps confirmed "
                                + "by Y1. These are feeder cycles; the app does not count "
                                + "physical ball impacts."))
                .setNegativeButton(localize("Cancelar", "Cancel"), null)
                .setPositiveButton(localize("Iniciar", "Start"), (dialog, which) -> {
                    if (expectedGeneration == connectionGeneration && canLaunch()) {
                        reportedBefore = 0;
                        runAuthorized(selected);
                    }
                })
                .show();
    }

    /**
     * Starts a run: checks the program and its size, records it as the only uploadable program,
     * starts the background service, then begins the session with it.
     */
    private void runAuthorized(Training selected) {
        if (closingLink || !session.canBegin() || startPending || backgroundStopping) return;
        DemoCatalog.require(selected, selected);
        // One ATT write carries at most MTU - 3 bytes, with 512 as the attribute limit: MTU 23
        // allows 20 bytes, MTU 185 allows 182, and MTU 517 allows min(512, 514) = 512.
        if (selected.encode().length > Math.min(512, negotiatedMtu - 3)) {
            info(localize("Vuelve a conectar", "Reconnect"),
                    localize("La conexión no admite el tamaño del programa de prueba.",
                            "The connection cannot fit this demo program."));
            return;
        }
        // A copy is stored so configure() compares uploads against this snapshot, and any
        // reference the caller keeps cannot change it.
        activeExpected = selected.copy();
        pausedRemaining = null;
        pausing = false;
        usageRunReported = false;
        // The service must accept the run before any command is sent; its owner reports active
        // while a run or background stop lasts and stops the machine on request.
        if (!TrainingService.begin(this, new TrainingService.Owner() {
            @Override public boolean active() {
                return session.active() || backgroundStopping;
            }

            @Override public void stop() {
                sendControl(Protocol.STOP);
            }
        })) {
            info(localize("No se pudo iniciar", "Could not start"),
                    localize("Android no permitió mantener la conexión activa.",
                            "Android did not allow the connection to stay active."));
            return;
        }
        // Any exception from session.begin cancels the session and releases the service, then
        // shows the error text.
        try {
            session.begin(selected.name, Collections.singletonList(activeExpected),
                    true, activeExpected.encode());
            if (session.active()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                main.removeCallbacks(sessionTick);
                main.postDelayed(sessionTick, 200);
                pocketMode();
            } else {
                endBackground();
            }
        } catch (RuntimeException failure) {
            session.cancel("Inicio cancelado");
            endBackground();
            info(localize("No se pudo iniciar", "Could not start"), failure.getMessage());
        }
    }

    /**
     * Pauses only a run the machine reports as running; when every step is already confirmed there
     * is nothing to resume, so it stops instead.
     */
    private void pauseRun() {
        if (!session.active() || machineState != 1) return;
        int confirmed = session.snapshot().progress;
        if (confirmed >= activeExpected.shots.size()) {
            sendControl(Protocol.STOP);
            return;
        }
        Training remaining = DemoCatalog.remaining(activeExpected, confirmed);
        // Example: with 5 of 12 steps confirmed, reportedBefore grows by 5, so after resuming the
        // counter shows 5 + progress out of 5 + the remaining count.
        reportedBefore += confirmed;
        pausedRemaining = remaining;
        pausing = true;
        session.requestControl(Protocol.PAUSE, "Pausada por ti");
        pausing = false;
        updateButtons();
    }

    /**
     * Resuming needs a saved remainder, a machine reporting paused, no background stop and no
     * active run; it launches a fresh copy of the remainder through the usual start path.
     */
    private void resumeRun() {
        if (pausedRemaining == null || machineState != 2
                || backgroundStopping || session.active()) return;
        runAuthorized(pausedRemaining.copy());
    }

    /**
     * Ignored without a ready link; PAUSE goes through pauseRun(), and every other command value
     * is sent to the engine as a STOP, clearing any paused remainder.
     */
    void sendControl(int command) {
        if (!ready || !connected) return;
        if (command == Protocol.PAUSE) {
            pauseRun();
            return;
        }
        pausedRemaining = null;
        pausing = false;
        session.requestControl(Protocol.STOP, "Detenida por ti");
        updateButtons();
    }

    /**
     * Shows the pocket overlay only during an active run, creating it on first use.
     */
    void pocketMode() {
        if (!session.active()) return;
        if (pocket == null) pocket = new PocketShield(this);
        pocket.lock();
    }

    /**
     * During WORK the counter adds reportedBefore to both figures; before WORK it shows a waiting
     * text, and a saved pause remainder overrides both.
     */
    private void showProgress(SessionEngine.Snapshot value) {
        if (progressText == null) return;
        String text = UiText.t(value.outcome);
        if (value.active()) {
            text = value.phase == SessionEngine.Phase.WORK
                    ? localize("Pasos confirmados: ", "Confirmed steps: ")
                    + (reportedBefore + value.progress) + " / "
                    + (reportedBefore + value.count)
                    : localize("Esperando confirmación de Y1…", "Waiting for Y1 confirmation…");
        }
        if (pausedRemaining != null) text = localize("Prueba en pausa", "Demo paused");
        progressText.setText(text);
    }

    /**
     * Recomputes every enabled and visible state from current flags; the search null check makes
     * it a no-op before buildUi() has run.
     */
    private void updateButtons() {
        if (search == null) return;
        search.setEnabled(!connecting && !connected && !scanning);
        search.setVisibility(connected ? View.GONE : View.VISIBLE);
        disconnect.setEnabled(!busy());
        disconnect.setVisibility(connected ? View.VISIBLE : View.GONE);
        if (court != null) {
            start.setText(localize(ready ? "Iniciar prueba de 12 bolas" : "Conectar Y1",
                    ready ? "Start 12-feed demo" : "Connect Y1"));
            // The start button stays enabled while not ready because it then opens settings to
            // connect; when ready it needs a startable session, no pending upload or background
            // stop, and a machine not paused.
            boolean startAllowed = session.canBegin() && !startPending && !backgroundStopping
                    && machineState != 2;
            start.setEnabled(!ready || startAllowed);
        }
        pause.setEnabled(ready && session.active()
                && machineState == 1);
        pause.setVisibility(pausedRemaining == null ? View.VISIBLE : View.GONE);
        resume.setVisibility(pausedRemaining == null ? View.GONE : View.VISIBLE);
        resume.setEnabled(session.canBegin() && machineState == 2
                && !backgroundStopping);
        stop.setEnabled(ready);
        pocketButton.setEnabled(session.active());
        // The run bar also appears when the machine reports running or paused without a local run,
        // so the user can still stop it.
        runBar.setVisibility(session.active() || backgroundStopping || pausedRemaining != null
                || (connected && (machineState == 1
                || machineState == 2)) ? View.VISIBLE : View.GONE);
        for (int index = 0; index < machineList.getChildCount(); index++) {
            machineList.getChildAt(index).setEnabled(!connecting);
        }
    }

    /**
     * Each entry is prefixed with elapsed realtime in milliseconds; trimming keeps the newest 9
     * 000 characters once the log passes 12 000.
     */
    private void note(String value) {
        log.append(SystemClock.elapsedRealtime()).append(" ms · ")
                .append(UiText.t(value)).append('\n');
        if (log.length() > 12_000) log.delete(0, log.length() - 9_000);
        if (diagnostics != null) diagnostics.setText(log.toString());
    }

    /**
     * Expands a 16-bit id onto the Bluetooth base UUID, for example "2902" to
     * "00002902-0000-1000-8000-00805f9b34fb".
     */
    private static UUID uuid(String value) {
        return UUID.fromString("0000" + value + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * API 31 and later need scan and connect permissions; older releases need fine location for
     * BLE scans. Any missing one triggers a request for the whole set with code 7 and returns
     * false.
     */
    private boolean permissions() {
        String[] required = Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : required) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(required, 7);
                return false;
            }
        }
        return true;
    }

    /**
     * An empty grants array, as when the request is cancelled, counts as denied; a full grant
     * restarts the search.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode != 7) return;
        boolean granted = grants.length > 0;
        for (int grant : grants) granted &= grant == PackageManager.PERMISSION_GRANTED;
        if (granted) beginScan();
        else status.setText(UiText.t("Permiso necesario para buscar y conectar la Y1"));
    }

    /**
     * Starts a 12 s low-latency scan after checking that no link is active, Bluetooth is on,
     * permissions are granted and, below API 31, a location provider is enabled.
     */
    void beginScan() {
        if (connecting || connected || closingLink) return;
        if (adapter == null || !permissions()) return;
        if (!adapter.isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return;
        }
        // Below API 31 BLE scans return no results while location services are off, so the user is
        // sent to the location settings instead.
        if (Build.VERSION.SDK_INT < 31) {
            LocationManager locations = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean available = locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (!available) {
                new LanguageDialog.Builder(this)
                        .setMessage("Android 7 necesita la ubicación activada para encontrar dispositivos "
                                + "Bluetooth. La app no solicita ni guarda tu posición.")
                        .setPositiveButton("Abrir ajustes", (window, which) ->
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                        .setNegativeButton("Cancelar", null)
                        .show();
                return;
            }
        }
        // Any earlier search is stopped and its results and buttons cleared first, so the list
        // shows only this search.
        stopScan();
        devices.clear();
        machineList.removeAllViews();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return;
        scanning = true;
        status.setText(UiText.t("Buscando tu máquina durante 12 segundos…"));
        updateButtons();
        try {
            scanner.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            // The timeout is stored in scanTimeout so stopScan() can cancel it; when it fires it
            // reports whether any machine was found.
            main.postDelayed(scanTimeout = () -> {
                if (scanning) {
                    stopScan();
                    status.setText(UiText.t(devices.isEmpty()
                            ? "No se encontró una Y1. Comprueba que está encendida y libre de otra conexión."
                            : "Selecciona tu máquina"));
                }
            }, 12_000);
        } catch (SecurityException | IllegalStateException error) {
            scanning = false;
            status.setText(UiText.t("No se pudo iniciar la búsqueda"));
            note(error.toString());
            updateButtons();
        }
    }

    private void stopScan() {
        // A stopped search cancels its 12 s timer, so it cannot end a later search early.
        main.removeCallbacks(scanTimeout);
        if (scanning && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException ignored) {
                // BLE scanning may already be stopped by the framework.
            }
        }
        scanning = false;
        updateButtons();
    }

    /**
     * Refused while a link or run is active; disconnect() first resets all link state before the
     * new manual connection is opened.
     */
    private void connect(BluetoothDevice bluetooth, String label) {
        if (connecting || connected || closingLink || session.active()) return;
        stopScan();
        disconnect();
        machineName = label;
        if (!TrainingService.holdConnection(this, connectionOwner)) {
            note("LINK service unavailable");
        }
        note("Conexión solicitada por el usuario");
        openGatt(bluetooth, false, 0);
    }

    private boolean allowAutomaticConnection() {
        return true;
    }

    /**
     * Automatic reconnection needs a remembered device, the service still holding the link, no
     * activity teardown or link close, and Bluetooth enabled; a SecurityException from the adapter
     * counts as no.
     */
    private boolean canRestoreConnection() {
        if (destroying || closingLink || reconnectDevice == null
                || !TrainingService.retainingConnection(connectionOwner)) return false;
        try {
            return adapter != null && adapter.isEnabled()
                    && allowAutomaticConnection();
        } catch (SecurityException error) {
            return false;
        }
    }

    /**
     * Opens a GATT link after at least the given delay and at least 650 ms after the last close;
     * the captured generation and flags make the delayed task exit if the attempt was cancelled
     * meanwhile.
     */
    private void openGatt(BluetoothDevice bluetooth, boolean automatic, long delay) {
        connecting = true;
        long generation = connectionGeneration;
        connection.setText(UiText.t(machineName));
        if (!automatic) {
            status.setText(UiText.t("Conectando…"));
        } else {
            String waiting = UiText.t("Esperando volver a conectar con Y1…");
            status.setText(UiText.t(machineNotice.present()
                    ? noticeMessage() + " " + waiting : waiting));
        }
        updateButtons();
        // Example: with no extra delay and a close 200 ms ago, it waits max(0, 650 - 200) = 450
        // ms; a reconnect delay of 4 000 ms wins over the gap.
        long closeInterval = Math.max(delay, 650 - (SystemClock.elapsedRealtime() - lastGattClosedAt));
        main.postDelayed(() -> {
            if (generation != connectionGeneration || !connecting || destroying
                    || closingLink) return;
            // automatic is passed to connectGatt as autoConnect, letting the platform wait for the
            // device to reappear; this check covers restoring having become impossible during the
            // delay.
            if (automatic && !canRestoreConnection()) {
                disconnect("Bluetooth sin conectar");
                return;
            }
            try {
                gatt = bluetooth.connectGatt(this, automatic, callback,
                        BluetoothDevice.TRANSPORT_LE);
            } catch (RuntimeException error) {
                note(error.toString());
            }
            BluetoothGatt opened = gatt;
            if (opened == null) {
                connectionLost("No se pudo abrir la conexión Bluetooth. Vuelve a buscar la Y1.");
                return;
            }
            // A manual attempt that has not reached ready within 30 s on the same link is closed;
            // automatic attempts get their timeout once connected instead.
            if (!automatic) {
                main.postDelayed(() -> {
                    if (generation == connectionGeneration && gatt == opened && !ready) {
                        disconnect("La conexión no terminó. Desconecta la otra app y vuelve a buscar.");
                    }
                }, 30_000);
            }
            updateButtons();
        }, closeInterval);
    }

    /**
     * Handles an unexpected loss: a running machine gets a warning message, then either everything
     * is torn down or the link is cleared and reopened with the current back-off delay.
     */
    private void connectionLost(String message) {
        if (session.active() || session.awaitingControl()
                || machineState == 1) {
            message = "Conexión perdida. Si la Y1 sigue en marcha, deténla desde la máquina.";
        }
        // Without a way to restore, the loss becomes a full disconnect that also releases the
        // service.
        if (!canRestoreConnection()) {
            disconnect(message);
            return;
        }
        // clearGatt(..., true) ends the run and records the loss in machineNotice while keeping
        // reconnectDevice; restoration is then checked again before retrying.
        clearGatt(message, true);
        if (!canRestoreConnection()) {
            reconnectDevice = null;
            reconnecting = false;
            retryDelay = 1_000;
            TrainingService.releaseConnection(this, connectionOwner);
            return;
        }
        reconnecting = true;
        long delay = retryDelay;
        // The wait used now is the old value; the next one doubles, capped at 30 s.
        retryDelay = Math.min(retryDelay * 2, 30_000);
        note("LINK retry");
        openGatt(reconnectDevice, true, delay);
    }

    private void disconnect() { disconnect(null); }

    /**
     * Full teardown: forgets the reconnect device and back-off, clears the link, releases the
     * service hold and ends any link close; during activity teardown it also drops every pending
     * handler task.
     */
    private void disconnect(String message) {
        reconnectDevice = null;
        reconnecting = false;
        retryDelay = 1_000;
        clearGatt(message, false);
        TrainingService.releaseConnection(this, connectionOwner);
        closingLink = false;
        if (start != null) updateButtons();
        if (destroying) main.removeCallbacksAndMessages(null);
    }

    /**
     * Resets all link state and closes the old GATT. The generation bump, made first, invalidates
     * pending delayed tasks, and nulling gatt before the queue and run are cleared makes any late
     * callback for the old link ignored.
     */
    private void clearGatt(String message, boolean detectedLoss) {
        connectionGeneration++;
        connecting = false;
        ready = false;
        servicesReady = false;
        modelVerified = false;
        verifiedModel = "";
        initializing = false;
        initFailed = false;
        startPending = false;
        negotiatedMtu = 23;
        connected = false;
        machineState = 0;
        machineFirmware = "";
        if (detectedLoss) machineNotice.linkLost();
        else machineNotice.reset();
        // disconnect() then close() are each attempted even if the other throws; the close time
        // feeds the 650 ms gap in openGatt.
        BluetoothGatt previous = gatt;
        gatt = null;
        control = null;
        config = null;
        commands.disconnected();
        finishRun(message == null ? "Conexión cerrada" : message);
        endBackground();
        TrainingService.connectionChanged(connectionOwner);
        if (previous != null) {
            lastGattClosedAt = SystemClock.elapsedRealtime();
            try {
                previous.disconnect();
            } catch (RuntimeException ignored) {
                // Best-effort transport close.
            }
            try {
                previous.close();
            } catch (RuntimeException ignored) {
                // Best-effort GATT cleanup.
            }
        }
        if (message != null) note(message);
        if (connection != null) {
            connection.setText(UiText.t("Conectar Y1"));
            status.setText(UiText.t(message == null ? "Bluetooth sin conectar" : message));
            battery.setText(UiText.t("Batería —"));
            firmware.setText(UiText.t("Firmware —"));
            updateButtons();
        }
    }

    /**
     * Returns null when the service or characteristic is absent, which read() and subscribe()
     * accept.
     */
    private BluetoothGattCharacteristic characteristic(BluetoothGatt source,
                                                       String serviceId,
                                                       String characteristicId) {
        BluetoothGattService service = source.getService(uuid(serviceId));
        return service == null ? null : service.getCharacteristic(uuid(characteristicId));
    }

    /**
     * Builds the key the queue uses to match a completion to its request, for example
     * "read:0000fff2-0000-1000-8000-00805f9b34fb"; a null characteristic yields "missing".
     */
    private static String characteristicKey(String operation,
                                            BluetoothGattCharacteristic characteristic) {
        return operation + ":" + (characteristic == null ? "missing"
                : characteristic.getUuid().toString());
    }

    /**
     * Includes both the characteristic and descriptor UUIDs, so CCCD writes on different
     * characteristics get different keys.
     */
    private static String descriptorKey(BluetoothGattDescriptor descriptor) {
        return "descriptor:" + descriptor.getCharacteristic().getUuid()
                + ":" + descriptor.getUuid();
    }

    /**
     * During setup every failure marks setup failed. Outside setup, a failure the queue did not
     * clear is only logged. A cleared failure, or a setup failure not of IMMEDIATE type,
     * invalidates the queue and fails the transport with a message for its type.
     */
    private void onQueueFailure(CommandQueue.Failure type, int status, boolean cleared) {
        if (initializing) initFailed = true;
        else if (!cleared) {
            if (type != CommandQueue.Failure.IMMEDIATE) note("READ result " + status);
            return;
        }
        // An IMMEDIATE failure during setup that the queue did not clear only marks setup failed;
        // onQueueDrained later reports the incomplete connection.
        if (type == CommandQueue.Failure.IMMEDIATE && !cleared) return;
        commands.invalidate();
        startPending = false;
        String message = type == CommandQueue.Failure.IMMEDIATE
                ? "No se pudo enviar la orden"
                : type == CommandQueue.Failure.CALLBACK ? "No se pudo completar la orden"
                : "La máquina rechazó una operación (" + status + ")";
        note(message);
        this.status.setText(UiText.t(message));
        session.transportFailed(message);
    }

    /**
     * Queues a read only for characteristics that exist and support reading; the queued action
     * returns false when the link is gone.
     */
    private void read(BluetoothGattCharacteristic value) {
        if (value == null || (value.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_READ) == 0) return;
        commands.enqueue(characteristicKey("read", value),
                () -> gatt != null && gatt.readCharacteristic(value), null, commands.epoch());
    }

    /**
     * Needs the NOTIFY property and the 2902 client configuration descriptor. Local routing is
     * enabled with setCharacteristicNotification and the peer with a descriptor write.
     */
    private void subscribe(BluetoothGattCharacteristic value) {
        if (value == null || (value.getProperties()
                & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) return;
        BluetoothGattDescriptor descriptor = value.getDescriptor(uuid("2902"));
        if (descriptor == null) return;
        commands.enqueue(descriptorKey(descriptor), () -> {
            if (gatt == null || !gatt.setCharacteristicNotification(value, true)) return false;
            // API 33 writeDescriptor takes the value and returns a status code; older releases
            // need the value set on the descriptor and return a boolean.
            if (Build.VERSION.SDK_INT >= 33) {
                return gatt.writeDescriptor(descriptor,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        == BluetoothGatt.GATT_SUCCESS;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(descriptor);
        }, null, commands.epoch());
    }

    private void write(BluetoothGattCharacteristic target, byte[] data, Runnable written, long epoch) {
        write(target, data, () -> {}, written, epoch);
    }

    /**
     * The data is cloned at queue time so a caller changing its array later cannot alter what is
     * sent; sent runs only when the platform accepts the write, while written is handed to the
     * queue for completion.
     */
    private void write(BluetoothGattCharacteristic target, byte[] data, Runnable sent,
                       Runnable written, long epoch) {
        byte[] copy = data.clone();
        commands.enqueue(characteristicKey("write", target), () -> {
            if (gatt == null || target == null) return false;
            note("TX " + target.getUuid().toString().substring(4, 8)
                    + " " + Protocol.hex(copy));
            boolean accepted;
            if (Build.VERSION.SDK_INT >= 33) {
                accepted = gatt.writeCharacteristic(target, copy,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                target.setValue(copy);
                accepted = gatt.writeCharacteristic(target);
            }
            if (accepted) sent.run();
            return accepted;
        }, written, epoch);
    }

    /**
     * Routes each value by its short id; any RuntimeException while parsing is logged rather than
     * ending the connection, and button states are refreshed afterwards.
     */
    private void received(BluetoothGattCharacteristic source, byte[] value) {
        String id = source.getUuid().toString().substring(4, 8);
        note("RX " + id + " " + Protocol.hex(value));
        try {
            if (id.equals("2a26")) {
                machineFirmware = new String(value, StandardCharsets.UTF_8).trim();
                firmware.setText(UiText.t("Firmware " + machineFirmware));
            } else if (id.equals("2a24")) {
                String model = MachineIdentity.name(value);
                modelVerified = MachineIdentity.supported(value);
                if (!modelVerified) {
                    String reason = MachineIdentity.problem(value);
                    disconnect(reason);
                    info("Modelo de máquina no compatible", reason);
                    return;
                }
                verifiedModel = model;
                note("Modelo verificado: " + verifiedModel);
                // During setup initializing is true, so this stays false until onQueueDrained;
                // later reads of the model can set ready directly.
                ready = servicesReady && modelVerified && negotiatedMtu >= 27
                        && !initializing && !initFailed;
            } else if (id.equals("2a19") && value.length > 0) {
                // Up to four bytes are read little-endian: [0x55] gives 85 and "85 %", while
                // [0x2C, 0x01] gives 300 and the "not available" text because it exceeds 100.
                long level = 0;
                for (int index = 0; index < Math.min(4, value.length); index++) {
                    level |= ((long) (value[index] & 0xff)) << (index * 8);
                }
                battery.setText(UiText.t(level <= 100
                        ? "Batería " + level + " %" : "Batería no disponible"));
            } else if (id.equals("fff2")) {
                // State messages are parsed into numbered scalar fields; field 3 carries the
                // machine state, and messages without it are ignored.
                Map<Integer, Long> fields = Protocol.scalarFields(value);
                Long state = fields.get(3);
                if (state != null) {
                    receivedState(state, fields, value);
                }
            } else if (id.equals("fff3")) machineAlert(value);
        } catch (RuntimeException error) {
            note("Mensaje no interpretado: " + error.getMessage());
        }
        updateButtons();
    }

    /**
     * Stores the reported state, updates the notice and the engine, and finishes a pending link
     * close once the machine reports stopped and no stop reply is awaited.
     */
    private void receivedState(long state, Map<Integer, Long> fields, byte[] value) {
        // Only 1, 2 and 3 are kept; any other value, for example 7, becomes 0, unknown.
        machineState = state >= 1 && state <= 3 ? (int) state : 0;
        if (machineState == 1) startPending = false;
        boolean previousNotice = machineNotice.present();
        machineNotice.observeStatus(fields);
        if (previousNotice && !machineNotice.present()) note("NOTICE cleared by feed");
        session.machineStatus(machineState, value);
        if (closingLink && machineState == 3 && !session.awaitingStop()) {
            disconnect();
            return;
        }
        showMachineStatus();
    }

    /**
     * Unconfirmed notices are prefixed with a translated label so the user can tell them apart.
     */
    private String noticeMessage() {
        return machineNotice.confirmed() ? machineNotice.message()
                : UiText.t("Último aviso sin confirmar") + ": "
                + machineNotice.message();
    }

    /**
     * A pending control reply outranks the reported state, and any present notice is shown before
     * the state text.
     */
    private void showMachineStatus() {
        String message;
        if (session.awaitingControl()) {
            message = session.snapshot().outcome;
        } else if (machineState == 1) {
            message = "Entrenamiento en marcha";
        } else if (machineState == 2) {
            message = "Entrenamiento en pausa";
        } else if (machineState == 3) {
            message = "Preparada · detenida";
        } else {
            message = "Estado de la Y1 sin confirmar";
        }
        status.setText(UiText.t(machineNotice.present()
                ? noticeMessage() + " " + UiText.t(message) : message));
    }

    /**
     * A rejected value may still clear an earlier notice, which refreshes the status; an accepted
     * notice is logged and stops an active run or pending start.
     */
    private void machineAlert(byte[] value) {
        boolean wasPresent = machineNotice.present();
        if (!machineNotice.accept(value)) {
            if (wasPresent && !machineNotice.present()) showMachineStatus();
            return;
        }
        String cause = machineNotice.message();
        note(machineNotice.diagnostic());
        if (session.active() || startPending) {
            session.requestControl(Protocol.STOP, machineNotice.feeder()
                    ? "Aviso del alimentador" : cause);
        }
        showMachineStatus();
    }

    /**
     * Runs when the queue empties; during setup it settles ready, and on success remembers the
     * device for reconnection, resets the back-off and tells the service.
     */
    private void onQueueDrained() {
        if (initializing) {
            initializing = false;
            ready = servicesReady && modelVerified && negotiatedMtu >= 27 && !initFailed;
            connecting = false;
            if (!ready) {
                status.setText(localize(
                        "Conexión incompleta. Consulta el diagnóstico.",
                        "Connection incomplete. View the connection log."));
            } else {
                reconnecting = false;
                reconnectDevice = gatt.getDevice();
                retryDelay = 1_000;
                TrainingService.connectionChanged(connectionOwner);
                showMachineStatus();
            }
        }
        updateButtons();
    }

    /**
     * Cancels the session, clears the upload flag and screen-on flag, and leaves service release
     * to queueBackgroundEnd().
     */
    private void finishRun(String message) {
        main.removeCallbacks(sessionTick);
        session.cancel(message);
        startPending = false;
        queueBackgroundEnd();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateButtons();
    }

    /**
     * Ends any background stop wait, releases the service and hides the pocket overlay.
     */
    private void endBackground() {
        backgroundStopping = false;
        main.removeCallbacks(backgroundStopTick);
        TrainingService.end(this);
        if (pocket != null) pocket.hide();
        updateButtons();
    }

    /**
     * If the service is not keeping the app alive only the overlay is hidden; otherwise
     * backgroundStopTick polls every 250 ms for up to 12 s before release.
     */
    private void queueBackgroundEnd() {
        if (!TrainingService.keepingAlive()) {
            if (pocket != null) pocket.hide();
            return;
        }
        backgroundStopping = true;
        backgroundStopDeadline = SystemClock.elapsedRealtime() + 12_000;
        main.removeCallbacks(backgroundStopTick);
        main.postDelayed(backgroundStopTick, 250);
    }

    /**
     * Saves the tab, recipe and preview position; with the preview open the live animation time
     * and play state are stored, otherwise the values kept for returning.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", tab);
        outState.putInt("recipe", recipe);
        outState.putBoolean("inPreview", court != null);
        outState.putBoolean("returnToPreview", returnToPreview);
        outState.putLong("previewMs", court != null ? court.elapsed() : savedPreviewPosition);
        outState.putBoolean("previewPlaying", court != null ? previewRequested : resumePreviewOnReturn);
    }

    /**
     * Each start records an opening and checks for updates, and re-shows the pocket overlay for an
     * active run.
     */
    @Override protected void onStart() {
        super.onStart();
        foreground = true;
        DemoStats.opened(this);
        DemoUpdates.opened(this);
        if (session.active()) pocketMode();
    }

    /**
     * If no service is keeping the run alive, the engine is told it moved to the background.
     */
    @Override protected void onStop() {
        foreground = false;
        if (court != null) court.animate(false);
        if (session.active() && !TrainingService.keepingAlive()) session.background();
        super.onStop();
    }

    /**
     * Preview playback resumes only if it was requested and motion is still enabled.
     */
    @Override protected void onResume() {
        super.onResume();
        if (court != null) {
            previewRequested = previewRequested && StudioVisuals.motionEnabled(this);
            court.animate(previewRequested);
            updatePreviewToggle();
        }
    }


    /**
     * A locked pocket overlay swallows Back, a busy machine shows the overlay instead of leaving,
     * and otherwise Back walks from settings to preview to the try tab before closing.
     */
    @Override public void onBackPressed() {
        if (pocket != null && pocket.locked()) return;
        if (busy()) {
            pocketMode();
            return;
        }
        if (returnToPreview) {
            backToPreview();
            return;
        }
        if (court != null || tab != 0) {
            tab = 0;
            show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Closes the link without leaving a machine running: if it is connected and not confirmed
     * stopped, STOP is requested and receivedState() disconnects on state 3, with a 12 s fallback
     * for the same gatt.
     */
    private void closeSelectedLink() {
        if (closingLink) return;
        closingLink = true;
        reconnectDevice = null;
        BluetoothGatt current = gatt;
        if (ready && connected && current != null
                && (machineState != 3 || session.active()
                || session.awaitingControl())) {
            session.requestControl(Protocol.STOP, "Conexión cerrada");
            main.postDelayed(() -> {
                if (gatt == current) disconnect();
            }, 12_000);
        } else disconnect();
    }

    /**
     * destroying is set first so the disconnect in closeSelectedLink() drops pending handler tasks
     * and blocks reconnection attempts.
     */
    @Override protected void onDestroy() {
        destroying = true;
        closeDialog();
        if (court != null) court.animate(false);
        if (pocket != null) pocket.release();
        stopScan();
        closeSelectedLink();
        super.onDestroy();
    }
}
