/*
 * Checks a release endpoint for a newer build, downloads it, verifies it and hands it to the
 * Android package installer. `opened` schedules an automatic check, at most once a minute, while
 * the activity is focused and no session is active. `check` fetches release JSON on a worker
 * thread and decides on the main thread through `main`. `download` streams the file to a cache
 * part file, runs `validate`, moves it to `UpdateProvider.file` and stores the metadata under
 * "pending". `install` validates that stored file again before launching the installer. The shared
 * `busy` flag keeps a check, a download and an install from overlapping.
 */
package com.lordazo.app;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class DemoUpdates {
    /**
     * Set to true by `check` and `download`, and cleared on the main thread in their posted
     * callbacks.
     */
    static volatile boolean busy;
    /**
     * The `elapsedRealtime` of the last automatic check; 0 means none yet. It is only touched on
     * the main looper.
     */
    static long lastCheck;
    static final Handler main = new Handler(Looper.getMainLooper());

    static String say(String es, String en) {
        // Spanish text is shown only when the UI language is "es"; every other language gets
        // English.
        return "es".equals(UiText.language()) ? es : en;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("y1-updates", Context.MODE_PRIVATE);
    }

    static boolean foreground(MainActivity activity) {
        return !activity.isFinishing() && !activity.isDestroyed()
                && activity.hasWindowFocus() && !activity.sessionActive();
    }

    static long code(PackageInfo info) {
        // API 28 and later report the full long version code; older versions report the int field.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    static PackageInfo installed(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
    }

    static String digest(byte[] data) throws Exception {
        StringBuilder result = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(data)) {
            // Masking with 0xff stops sign extension, so byte -1 becomes "ff", not "ffffffff".
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }

    static Set<String> signers(PackageInfo info) throws Exception {
        Set<String> result = new HashSet<>();
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            // Failing on no signatures means two empty sets can never be reported as a signer
            // match.
            throw new SecurityException();
        }
        for (Signature signature : info.signatures) result.add(digest(signature.toByteArray()));
        return result;
    }

    static void validate(Context context, File file, JSONObject metadata) throws Exception {
        // Size is checked before hashing. Files over MAX_BYTES are rejected even when the metadata
        // agrees.
        if (file.length() != metadata.getLong("size") || file.length() > UpdatePolicy.MAX_BYTES) {
            throw new SecurityException();
        }
        // Hashed in 8 KB chunks, so the whole file is never held in memory.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder actual = new StringBuilder();
        for (byte item : digest.digest()) {
            actual.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        // Compared exactly, so the metadata hash must be lowercase hex to match.
        if (!actual.toString().equals(metadata.getString("sha256"))) throw new SecurityException();

        PackageInfo current = installed(context);
        PackageInfo archive = context.getPackageManager()
                .getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // `getPackageArchiveInfo` gives null for a file it cannot parse. A build needing a newer
        // SDK than the device is rejected here too.
        if (archive == null || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new SecurityException();
        }
        // Receives both package names, both version codes, the advertised code and whether the
        // signer digest sets are equal. Any exception it throws aborts validation.
        UpdatePolicy.archive(context.getPackageName(), code(current),
                metadata.getLong("versionCode"), archive.packageName,
                code(archive), signers(current).equals(signers(archive)));
    }

    static HttpURLConnection connect(String value) throws Exception {
        URL url = new URL(value);
        URL expected = new URL("https://updates.example");
        // Only HTTPS requests to the update host are allowed.
        if (!"https".equals(url.getProtocol()) || !expected.getHost().equals(url.getHost())
                || url.getPort() != expected.getPort()) throw new SecurityException();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    static JSONObject fetch() throws Exception {
        HttpURLConnection connection = connect(
                "https://updates.example/api/demo/release");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException();
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // A release reply over 12000 bytes, or any status other than 200, throws
                    // before parsing.
                    if (output.size() + read > 12000) throw new IOException();
                    output.write(buffer, 0, read);
                }
            }
            return new JSONObject(new String(output.toByteArray(), "UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The 700 ms delay lets window focus settle before `foreground` is tested.
     */
    static void opened(MainActivity activity) {
        if (activity.sessionActive()) return;
        main.postDelayed(() -> {
            if (!foreground(activity) || busy) return;
            if (!prefs(activity).getString("pending", "").isEmpty()
                    && prefs(activity).getBoolean("resumeInstaller", false)) {
                // Cleared before the permission test, so returning from settings resumes the
                // install only once.
                prefs(activity).edit().putBoolean("resumeInstaller", false).apply();
                if (Build.VERSION.SDK_INT < 26
                        || activity.getPackageManager().canRequestPackageInstalls()) {
                    install(activity);
                }
                return;
            }
            long now = SystemClock.elapsedRealtime();
            // For example, lastCheck 100000 and now 150000 give 50000, which is not over 60000, so
            // no check runs.
            if (lastCheck == 0 || now - lastCheck > 60000) {
                lastCheck = now;
                check(activity, false);
            }
        }, 700);
    }

    /**
     * The network call runs on a worker, and the reply is handled on the main thread, where `busy`
     * is released before any other step.
     */
    static void check(MainActivity activity, boolean manual) {
        if (busy || activity.sessionActive()) return;
        busy = true;
        new Thread(() -> {
            JSONObject release = null;
            Exception failure = null;
            try {
                release = fetch();
            } catch (Exception error) {
                failure = error;
            }
            final Exception finalFailure = failure;
            final JSONObject finalRelease = release;
            main.post(() -> {
                busy = false;
                if (!foreground(activity)) return;
                if (finalFailure != null) {
                    if (manual) message(activity, say(
                            "No se pudo comprobar. Revisa internet y vuelve a intentarlo.",
                            "Could not check. Check your internet connection and try again."));
                    return;
                }
                try {
                    if (!finalRelease.optBoolean("available")
                            || finalRelease.getLong("versionCode") <= code(installed(activity))) {
                        // When nothing newer is offered, any stored pending download is dropped.
                        prefs(activity).edit().remove("pending").apply();
                        if (manual) message(activity, say(
                                "Ya tienes la última versión.", "You have the latest version."));
                    } else if (!UpdatePolicy.newer(code(installed(activity)),
                            finalRelease.getLong("versionCode"), finalRelease.getInt("minSdk"),
                            Build.VERSION.SDK_INT, finalRelease.getLong("size"),
                            finalRelease.getString("sha256"))) {
                        if (manual) message(activity, say(
                                "La nueva versión no es compatible con este móvil.",
                                "The new version is not compatible with this phone."));
                    } else {
                        // `busy` was cleared at the start of this callback, so `download` is not
                        // refused by its own guard.
                        download(activity, finalRelease);
                    }
                } catch (Exception error) {
                    if (manual) message(activity, say(
                            "No se pudo leer la actualización.", "Could not read the update."));
                }
            });
        }, "Y1-Update-Check").start();
    }

    static void message(MainActivity activity, String text) {
        new LanguageDialog.Builder(activity)
                .setTitle(say("Actualizaciones", "Updates"))
                .setMessage(text).setPositiveButton(say("Entendido", "OK"), null).show();
    }

    static void download(MainActivity activity, JSONObject metadata) {
        if (busy || !foreground(activity)) return;
        busy = true;
        AtomicBoolean canceled = new AtomicBoolean(false);
        // The dialog cannot be dismissed except by "Later", which only sets the flag; the worker
        // stops at its next buffer.
        AlertDialog dialog = new LanguageDialog.Builder(activity)
                .setTitle(say("Nueva versión de Y1 Studio Demo", "New Y1 Studio Demo version"))
                .setMessage(say("Descargando ", "Downloading ") + metadata.optString("versionName")
                        + say(". Después, Android te pedirá instalarla.",
                        ". Android will then ask you to install it."))
                .setNegativeButton(say("Más tarde", "Later"), (ignored, value) -> canceled.set(true))
                .setCancelable(false).show();
        new Thread(() -> {
            boolean ready = false;
            // Data goes to a cache part file and replaces the served file only after validation.
            File partial = new File(activity.getCacheDir(), "y1-update.part");
            File output = UpdateProvider.file(activity);
            try {
                HttpURLConnection connection = connect(metadata.getString("url"));
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException();
                    }
                    try (InputStream input = connection.getInputStream();
                         OutputStream file = new FileOutputStream(partial)) {
                        byte[] buffer = new byte[8192];
                        long total = 0;
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            total += read;
                            // canceled is polled per buffer. The download also stops past the
                            // declared size or MAX_BYTES.
                            if (canceled.get() || total > metadata.getLong("size")
                                    || total > UpdatePolicy.MAX_BYTES) throw new IOException();
                            file.write(buffer, 0, read);
                        }
                    }
                } finally {
                    connection.disconnect();
                }
                validate(activity, partial, metadata);
                // The step chain is: not canceled, old file removed, rename, and a synchronous
                // save of the metadata. If any step fails, an exception is thrown and the part
                // file is deleted.
                if (!canceled.get() && (!output.exists() || output.delete())
                        && partial.renameTo(output)
                        && prefs(activity).edit().putString("pending",
                        metadata.toString()).commit()) {
                    ready = true;
                } else {
                    throw new IOException();
                }
            } catch (Exception error) {
                partial.delete();
            }
            final boolean finalReady = ready;
            main.post(() -> {
                busy = false;
                // Dismissing the dialog of a destroyed activity is skipped.
                if (!activity.isDestroyed()) dialog.dismiss();
                // After "Later", the user sees neither the installer nor a failure message.
                if (canceled.get()) return;
                // A short pause after dismissal, then focus is checked again before prompting.
                main.postDelayed(() -> {
                    if (!foreground(activity)) return;
                    if (finalReady) install(activity);
                    else message(activity, say(
                            "No se pudo descargar o verificar la actualización. Tu versión actual sigue funcionando.",
                            "Could not download or verify the update. Your current version still works."));
                }, 300);
            });
        }, "Y1-Update-Download").start();
    }

    static void install(MainActivity activity) {
        if (activity.sessionActive() || busy) return;
        try {
            // An empty or missing "pending" value fails to parse and ends in the error message
            // below.
            JSONObject metadata = new JSONObject(prefs(activity).getString("pending", ""));
            validate(activity, UpdateProvider.file(activity), metadata);
            // From API 26 an app needs user permission to install packages. Setting
            // `resumeInstaller` lets `opened` retry once the user returns from settings.
            if (Build.VERSION.SDK_INT >= 26
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                new LanguageDialog.Builder(activity)
                        .setTitle(say("Permitir esta actualización", "Allow this update"))
                        .setMessage(say(
                                "Android pide permitir instalaciones desde Y1 Studio. Activa «Permitir desde esta fuente» y vuelve a la app para instalar.",
                                "Android requires permission to install from Y1 Studio. Enable Allow from this source, then return to install."))
                        .setPositiveButton(say("Abrir ajustes", "Open settings"), (ignored, value) -> {
                            prefs(activity).edit().putBoolean("resumeInstaller", true).apply();
                            activity.startActivity(new Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        })
                        .setNegativeButton(say("Más tarde", "Later"), null).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(UpdateProvider.uri(activity),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI is also carried in ClipData so the read-permission grant covers it.
            intent.setClipData(ClipData.newRawUri("Y1 Studio Demo update",
                    UpdateProvider.uri(activity)));
            activity.startActivity(intent);
        } catch (Exception error) {
            message(activity, say(
                    "No se pudo abrir el instalador. Busca de nuevo la actualización.",
                    "Could not open the installer. Check for updates again."));
        }
    }
}
