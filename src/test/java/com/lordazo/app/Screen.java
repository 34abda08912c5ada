package com.lordazo.app;

import android.app.Activity;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.Phone;

/** What a person sees on the app's top window, and their taps. */
final class Screen {
    private Screen() {}

    static String text(Activity activity) { return Phone.text(Phone.top(activity)); }

    static void tap(Activity activity, String shown) {
        TextView target = Phone.find(Phone.top(activity), shown);
        if (target == null) throw new AssertionError("Not shown: " + shown + "\n" + text(activity));
        target.performClick();
        idle(0);
    }

    static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
