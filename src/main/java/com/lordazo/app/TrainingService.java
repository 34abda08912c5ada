/*
 * Runs a foreground service that keeps the process alive for two roles: a training Owner that
 * drives an active run and a ConnectionOwner that holds the machine link. Static fields are shared
 * by the static entry points and the one live instance. begin and holdConnection register a role
 * and then request the start. end and releaseConnection clear a role, and rolesChanged stops the
 * service once neither role is left. refresh maps the roles to notification mode 1 (training), 2
 * (connected) or 3 (waiting). Only mode 1 holds a partial wakelock, renewed in a five-minute loop.
 * The notification's button sends STOP or RELEASE back into onStartCommand.
 */
package com.lordazo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Holds the application process and a partial wakelock during active machine roles. */
public final class TrainingService extends Service {
    /**
     * A fixed id makes each promote replace the same ongoing notification.
     */
    private static final int ONGOING_ID = 301;
    /**
     * Set in onCreate and cleared when the service is stopped or closed; instance checks stop a
     * stale service from acting on the shared state.
     */
    private static TrainingService instance;
    private static Owner owner;
    private static ConnectionOwner connectionOwner;
    /**
     * True from a start request until the service is stopped or the start fails; it keeps
     * ensureStarted from starting the service twice.
     */
    private static boolean requested;
    /**
     * 0 until startForeground has run; otherwise the mode last shown.
     */
    private int notificationMode;
    private PowerManager.WakeLock wake;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While the owner is active, this re-acquires the ten-minute wakelock every five minutes, so
     * the lock lasts through training but lapses soon after the loop stops. Once the owner is gone
     * or inactive, it ends the training role.
     */
    private final Runnable keepTraining = new Runnable() {
        @Override public void run() {
            if (instance != TrainingService.this) return;
            if (owner != null && owner.active()) {
                renewWakeLock();
                handler.postDelayed(this, 5L * 60_000L);
            } else end(TrainingService.this);
        }
    };

    interface Owner {
        boolean active();
        void stop();
    }

    interface ConnectionOwner {
        boolean connected();
        void close();
    }

    /**
     * The role is set before starting so refresh can see it, and it is undone if the start fails.
     */
    static boolean holdConnection(Context context, ConnectionOwner candidate) {
        connectionOwner = candidate;
        if (ensureStarted(context)) return true;
        connectionOwner = null;
        return false;
    }

    static boolean retainingConnection(ConnectionOwner candidate) {
        return requested && connectionOwner == candidate;
    }

    /**
     * Refreshes only while this candidate still holds the role, so the notification changes
     * between connected and waiting.
     */
    static void connectionChanged(ConnectionOwner candidate) {
        if (retainingConnection(candidate) && instance != null) instance.refresh();
    }

    /**
     * Callers that are no longer the registered connection are ignored, so an old connection
     * cannot release a newer one.
     */
    static void releaseConnection(Context context, ConnectionOwner candidate) {
        if (connectionOwner != candidate) return;
        connectionOwner = null;
        rolesChanged(context);
    }

    /**
     * Replaces any earlier owner without stopping it, and undoes the assignment if the service
     * cannot start.
     */
    static boolean begin(Context context, Owner candidate) {
        owner = candidate;
        if (ensureStarted(context)) return true;
        owner = null;
        return false;
    }

    static boolean keepingAlive() { return requested && owner != null; }
    static boolean cpuHeld() { return instance != null && instance.wake != null && instance.wake.isHeld(); }

    static void end(Context context) {
        owner = null;
        rolesChanged(context);
    }

    /**
     * If a start was already requested, this only refreshes; before onCreate, instance is null and
     * onStartCommand refreshes later. Android can refuse a start with a RuntimeException; then
     * requested is reset so a later call can try again.
     */
    private static boolean ensureStarted(Context context) {
        if (requested) {
            if (instance != null) instance.refresh();
            return true;
        }
        requested = true;
        Intent intent = new Intent(context, TrainingService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException exception) { requested = false; return false; }
        return true;
    }

    /**
     * Stops only once the instance has gone foreground (mode not 0). Before that, onStartCommand
     * promotes to mode 3 and calls this again, so startForeground always runs before stopService.
     */
    private static void rolesChanged(Context context) {
        if (owner != null || connectionOwner != null) {
            if (instance != null) instance.refresh();
            return;
        }
        if (!requested) return;
        if (instance == null || instance.notificationMode == 0) return;
        instance.releaseWakeLock();
        requested = false;
        instance = null;
        context.stopService(new Intent(context, TrainingService.class));
    }

    @Override public void onCreate() { super.onCreate(); instance = this; }
    @Override public IBinder onBind(Intent intent) { return null; }

    private String say(String spanish, String english) {
        return "es".equals(UiText.language()) ? spanish : english;
    }

    /**
     * Starts aimed at a service that is no longer the live instance are ignored. STOP asks the
     * owner to stop and ends the role unless it is still active; RELEASE only closes the
     * connection.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (instance != this) return START_NOT_STICKY;
        final String action = intent == null ? null : intent.getAction();
        if ("STOP".equals(action)) {
            if (owner != null) owner.stop();
            if (owner == null || !owner.active()) end(this);
        } else if ("RELEASE".equals(action)) {
            if (connectionOwner != null) connectionOwner.close();
        } else if (requested) refresh();
        else stopSelf();
        // A role may be dropped before the first command arrives; promoting to mode 3 first meets
        // the startForegroundService requirement, and rolesChanged then stops the service.
        if (requested && owner == null && connectionOwner == null) {
            try {
                if (notificationMode == 0) promote(3);
                rolesChanged(this);
            } catch (RuntimeException exception) {
                closeOwners();
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    private void promote(int mode) {
        final Notification notification = notification(mode);
        // From API 29 the connected-device foreground type is given.
        if (Build.VERSION.SDK_INT >= 29) startForeground(ONGOING_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else startForeground(ONGOING_ID, notification);
        notificationMode = mode;
    }

    /**
     * An owner gives mode 1 whatever the connection state; a connection alone gives 2 or 3.
     * Returning early on no role or an unchanged mode stops the wakelock and timer being reset on
     * every call.
     */
    private void refresh() {
        final int mode = owner != null ? 1 : connectionOwner == null ? 0
                : connectionOwner.connected() ? 2 : 3;
        if (mode == 0 || mode == notificationMode) return;
        try {
            promote(mode);
            handler.removeCallbacks(keepTraining);
            // Leaving mode 1 cancels the loop above and releases the lock.
            if (mode == 1) {
                renewWakeLock();
                handler.postDelayed(keepTraining, 5L * 60_000L);
            } else releaseWakeLock();
        } catch (RuntimeException exception) {
            closeOwners();
            stopSelf();
        }
    }

    private Notification notification(int mode) {
        final boolean training = mode == 1;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("y1_training", "Y1 Studio", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        PendingIntent open = PendingIntent.getActivity(this, 40,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Separate request codes keep the STOP and RELEASE intents from overwriting each other
        // under FLAG_UPDATE_CURRENT.
        PendingIntent stop = PendingIntent.getService(this, training ? 41 : 42,
                new Intent(this, TrainingService.class).setAction(training ? "STOP" : "RELEASE"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "y1_training") : new Notification.Builder(this);
        final String title = training ? say("Y1 Studio · entrenamiento activo", "Y1 Studio · training active")
                : mode == 2 ? say("Y1 Studio · Y1 conectada", "Y1 Studio · Y1 connected")
                : say("Y1 Studio · esperando Y1", "Y1 Studio · waiting for Y1");
        final String body = training
                ? say("Continúa con la pantalla apagada. Toca para abrir.", "Continues with the screen off. Tap to open.")
                : say("Bluetooth disponible con la pantalla apagada.", "Bluetooth stays available with the screen off.");
        return builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open)
                .addAction(android.R.drawable.ic_media_pause, say(training ? "Detener Y1" : "Desconectar Y1",
                        training ? "Stop Y1" : "Disconnect Y1"), stop)
                .build();
    }

    /**
     * A lock that is not reference-counted means repeated acquires only extend the timeout, and
     * one release frees it.
     */
    private void renewWakeLock() {
        if (wake == null) {
            wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Y1Studio:training");
            wake.setReferenceCounted(false);
        }
        wake.acquire(10L * 60_000L);
    }

    private void releaseWakeLock() {
        if (wake != null && wake.isHeld()) wake.release();
    }

    /**
     * When the task is removed, an open connection is closed; only if none is open is the owner
     * asked to stop.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        if (instance == this) {
            if (connectionOwner != null) connectionOwner.close();
            else if (owner != null) owner.stop();
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The shared state is cleared before the callbacks run, so callbacks that re-enter the static
     * methods find no role to act on.
     */
    private void closeOwners() {
        if (instance != this) return;
        final Owner activeOwner = owner;
        final ConnectionOwner phoneConnection = connectionOwner;
        instance = null;
        requested = false;
        owner = null;
        connectionOwner = null;
        if (phoneConnection != null) phoneConnection.close();
        else if (activeOwner != null) activeOwner.stop();
    }

    @Override public void onDestroy() {
        // Pending keepTraining runs are removed first so none can re-acquire the lock after it is
        // released.
        handler.removeCallbacksAndMessages(null);
        releaseWakeLock();
        closeOwners();
        stopForeground(true);
        super.onDestroy();
    }
}
