package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordazo.app.MainActivity;
import com.lordazo.app.TrainingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The start, and a stand-in for the phone: Robolectric is the Android host. It launches
 * MainActivity with the Y1 machine stand-in nearby and the update server stand-in running, does the
 * phone's part (window focus, Allow on permission requests, the services the app starts, the clock,
 * the install permission screen, the installed app's signer) and takes the user's steps:
 *
 * <pre>mvn test -Dtest=Phone -Dsteps="tap:Settings;tap:Find Y1;wait:13;tap:NESP-Y1;wait:5"</pre>
 *
 * <p>Steps: tap:TEXT, hold:TEXT, wait:SECONDS, back, rotate, notify:ACTION TITLE, y1:alert=CODE,
 * y1:drop, y1:model=NAME. After each step it prints the texts shown and writes a PNG of the screen
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-hdpi")
public final class Phone {
    /**
     * The installed app and every checked archive get this same fixed signature, so signer
     * comparisons always match here. On a phone, PackageManager reports the certificates the files
     * were really signed with.
     */
    private static final Signature SIGNER = new Signature("59312073747564696f2064656d6f");

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private ServiceController<TrainingService> service;
    private ShadowActivity.PermissionsRequest answered;
    private int commands, screens;

    /** The installed app and the archives that DemoUpdates checks carry one signer. */
    public static void trustUpdate(Context context, File apk) {
        PackageManager manager = context.getPackageManager();
        ShadowPackageManager packages = shadowOf(manager);
        packages.getInternalMutablePackageInfo(context.getPackageName()).signatures = new Signature[]{SIGNER};
        PackageInfo archive = manager.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        archive.signatures = new Signature[]{SIGNER};
        for (String name : new String[]{"y1-update.part", "y1-update.apk"}) {
            packages.setPackageArchiveInfo(new File(context.getCacheDir(), name).getAbsolutePath(), archive);
        }
    }

    /** The open dialog on top, else the activity. */
    public static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** The texts a person sees, one a line. */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) out.append(text(group.getChildAt(index)));
        }
        return out.toString();
    }

    /** The shown view with that text, the topmost first. */
    public static TextView find(View view, String shown) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && shown.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                TextView found = find(group.getChildAt(index), shown);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test public void run() throws Exception {
        Process server = UpdateServer.start(Path.of("target", "usage.log"), "target/update.apk", "2", "2.0", "24");
        try {
            trustUpdate(app, new File("target/update.apk"));
            Y1Machine machine = Y1Machine.nearby();
            controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
            settle(1);
            show("open");
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.isBlank()) continue;
                step(step.trim(), machine);
                settle(0.5);
                show(step.trim());
            }
        } finally {
            server.destroy();
        }
    }

    private void step(String step, Y1Machine machine) {
        String argument = step.substring(step.indexOf(':') + 1);
        MainActivity activity = controller.get();
        if (step.startsWith("tap:") || step.startsWith("hold:")) {
            TextView target = find(top(activity), argument);
            if (target == null) {
                System.out.println("Not shown: " + argument);
            } else if (step.startsWith("tap:")) {
                target.performClick();
            } else {
                long down = SystemClock.uptimeMillis();
                target.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
                settle(2.5);
                target.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 1, 1, 0));
            }
        } else if (step.startsWith("wait:")) {
            settle(Double.parseDouble(argument));
        } else if (step.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
            else activity.onBackPressed();
        } else if (step.equals("rotate")) {
            controller.recreate().windowFocusChanged(true);
        } else if (step.startsWith("notify:")) {
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                for (Notification.Action action : notification.actions == null
                        ? new Notification.Action[0] : notification.actions) {
                    if (argument.contentEquals(action.title) && service != null) {
                        service.withIntent(shadowOf(action.actionIntent).getSavedIntent())
                                .startCommand(0, ++commands);
                    }
                }
            }
        } else if (step.startsWith("y1:alert=")) {
            machine.alert(Integer.parseInt(step.substring(9)));
        } else if (step.equals("y1:drop")) {
            machine.drop();
        } else if (step.startsWith("y1:model=")) {
            machine.model(step.substring(9));
        } else {
            System.out.println("Unknown step: " + step);
        }
    }

    /** Waits for the app's network threads (update check and download, statistics) to end. */
    public static void network() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getName().startsWith("Y1-")) continue;
            try {
                thread.join(20_000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets time pass on the phone, 100 ms at a time, doing the phone's part in between. */
    private void settle(double seconds) {
        for (int tick = 0; tick < Math.max(1, seconds * 10); tick++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            network();
            duties();
        }
    }

    private void duties() {
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            // Every requested permission is granted and the result is handed straight back to the
            // activity. On a phone the person sees a dialog and may deny some or all of them.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] grants = new int[request.requestedPermissions.length];
            Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
            System.out.println("Phone: allowed " + Arrays.toString(request.requestedPermissions));
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // One service instance is built on the first recorded start and reused for later
            // starts until a stop is recorded. Robolectric itself only records these calls.
            if (service == null) service = Robolectric.buildService(TrainingService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++commands);
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) service.destroy();
            service = null;
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) continue;
            System.out.println("Phone: opens " + intent.getAction() + " " + intent.getData());
            if ("android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(intent.getAction())) {
                // The person allows installs from this app and comes back.
                shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                controller.pause().stop().restart().resume().windowFocusChanged(true);
            }
        }
    }

    private void show(String step) throws Exception {
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        View top = top(activity);
        System.out.println("== " + step + " ==\n" + text(top));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (top != screen) {
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File folder = new File("target/screens");
        folder.mkdirs();
        try (FileOutputStream output = new FileOutputStream(new File(folder,
                String.format("%02d-%s.png", screens++, step.replaceAll("[^A-Za-z0-9]+", "_"))))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
    }
}
