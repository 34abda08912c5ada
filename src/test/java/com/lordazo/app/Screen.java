/*
 * Reads and taps what the top window shows, through Phone's view walkers, and moves Robolectric's
 * main looper forward so that posted work runs. Every tap idles afterwards, so the next read sees
 * the result. connected and startDemo chain these taps into the flows other tests reuse, and watch
 * draws frames so drawing-driven animation advances.
 */
package com.lordazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.Phone;
import stubs.Y1Machine;

/** What a person sees on the app's top window, and their taps. */
final class Screen {
    private Screen() {}

    static String text(Activity activity) { return Phone.text(Phone.top(activity)); }

    static void tap(Activity activity, String shown) {
        TextView target = Phone.find(Phone.top(activity), shown);
        // Fails with the full screen text, so the missing label can be compared with what was
        // shown.
        if (target == null) throw new AssertionError("Not shown: " + shown + "\n" + text(activity));
        target.performClick();
        idle(0);
    }

    static void idle(long seconds) {
        // Runs tasks due within the given seconds, then anything that became due, such as work
        // posted while those tasks ran. With 0 only the second call matters.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** Lets a person watch the screen: it is drawn ten times a second, as a phone would. */
    static void watch(Activity activity, int seconds) {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size. Bitmap.createBitmap throws on zero width or
        // height, so the activity must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Ten frames per second: watch(activity, 6) draws 60 frames with 100 ms of looper time
        // before each.
        for (int frame = 0; frame < seconds * 10; frame++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            screen.draw(canvas);
        }
    }

    /** Opens the app with the machine nearby and connects it from Settings. */
    static MainActivity connected(Y1Machine machine) {
        // Both permissions are granted before the activity starts, so Find Y1 can scan without
        // waiting on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Settings");
        tap(activity, "Find Y1");
        // One second of looper time lets the scan list the machine, and five after the tap let the
        // connection finish.
        idle(1);
        tap(activity, Y1Machine.NAME);
        idle(5);
        return activity;
    }

    /** Starts the 12-ball demo from the Try tab and confirms it. */
    static void startDemo(Activity activity) {
        tap(activity, "Try");
        tap(activity, "Preview and try");
        tap(activity, "Start 12-feed demo");
        tap(activity, "Start");
    }
}
