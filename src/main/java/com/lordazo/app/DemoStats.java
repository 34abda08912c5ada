/*
 * Sends opt-in usage events to a remote endpoint once the user has agreed, with the agreement
 * stored in private preferences. `opened` and `training` call `send`, which skips the request when
 * nothing new is due. An open event goes out once per UTC day and app version, and a training
 * event once per UTC day. The POST runs on its own thread, guarded by the static `busy` flag under
 * the class lock. Sent markers are written only when the server replies `recorded: true` and the
 * commit succeeds.
 */
package com.lordazo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

final class DemoStats {
    /**
     * Set inside the synchronized `send` and cleared in the worker under the same class lock, so
     * only one request is in flight.
     */
    private static boolean busy;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("demo-stats", Context.MODE_PRIVATE);
    }

    /**
     * True once the user has answered either way; `enabled` gives the answer and defaults to
     * false.
     */
    static boolean chosen(Context context) { return prefs(context).contains("enabled"); }
    static boolean enabled(Context context) { return prefs(context).getBoolean("enabled", false); }

    static void choose(Context context, boolean selected) {
        // `commit` writes synchronously, so the `opened` call that follows already reads the new
        // value.
        prefs(context).edit().putBoolean("enabled", selected).commit();
        if (selected) opened(context);
    }

    static String day() {
        // Uses the `ROOT` locale and UTC, so the yyyy-MM-dd key is the same on every device and
        // compares as a plain string.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    static void opened(Context context) {
        if (enabled(context)) send(context.getApplicationContext());
    }

    static void training(Context context) {
        if (!enabled(context)) return;
        // Marks the day before sending. If `send` returns early because a request is busy, the
        // follow-up in the worker's `finally` still finds the mark.
        prefs(context).edit().putString("pendingTraining", day()).commit();
        send(context.getApplicationContext());
    }

    private static synchronized void send(Context context) {
        if (busy || !enabled(context)) return;
        SharedPreferences prefs = prefs(context);
        String today = day();
        // True only when training was marked today and has not been sent yet today.
        boolean training = today.equals(prefs.getString("pendingTraining", ""))
                && !today.equals(prefs.getString("sentTraining", ""));
        String version;
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ignored) { return; }
        // Nothing new to report today for this version.
        if (!training && today.equals(prefs.getString("sentOpen", ""))
                && version.equals(prefs.getString("sentVersion", ""))) return;
        String id = prefs.getString("installation", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            // A random installation id is created once. If it cannot be stored, nothing is sent,
            // so an unsaved id never leaves the device.
            if (!prefs.edit().putString("installation", id).commit()) return;
        }
        busy = true;
        String installation = id;
        new Thread(() -> {
            boolean recorded = false;
            try {
                // Rechecked on the worker in case the user opted out after the request was queued.
                if (!enabled(context)) return;
                byte[] body = new JSONObject().put("installation", installation)
                        .put("version", version).put("event",
                                training ? "training" : "open").toString()
                        .getBytes("UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        "https://updates.example/api/demo/usage").openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(body.length);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body);
                    }
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream input = connection.getInputStream()) {
                            ByteArrayOutputStream response = new ByteArrayOutputStream();
                            byte[] buffer = new byte[256];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // A reply over 1024 bytes aborts the read, and the event counts as
                                // not recorded.
                                if (response.size() + read > 1024) throw new IOException();
                                response.write(buffer, 0, read);
                            }
                            recorded = new JSONObject(response.toString("UTF-8"))
                                    .optBoolean("recorded");
                        }
                        if (recorded) {
                            SharedPreferences.Editor done = prefs.edit()
                                    .putString("sentOpen", today)
                                    .putString("sentVersion", version);
                            if (training) done.putString("sentTraining", today);
                            // Even a server-confirmed event counts as unrecorded if the markers
                            // fail to save.
                            recorded = done.commit();
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
                recorded = false;
            } finally {
                // Cleared under the class lock that `send` synchronizes on, so the recursive
                // `send` below can start a new request.
                synchronized (DemoStats.class) { busy = false; }
                // A training event recorded after this open event still has to be sent.
                if (recorded && !training
                        && today.equals(prefs.getString("pendingTraining", ""))) send(context);
            }
        }, "Y1-Demo-Statistics").start();
    }
}
