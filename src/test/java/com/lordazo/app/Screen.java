package com.lordazo.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** What a person sees on the activity's window, and their taps. */
final class Screen {
    private Screen() {}

    static String text(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), out);
        }
    }

    static TextView find(View view, String shown) {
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

    static String text(Activity activity) { return text(activity.getWindow().getDecorView()); }

    /** The open dialog on top, else the activity. */
    static View top(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    static void tap(Activity activity, String shown) {
        TextView target = find(top(activity), shown);
        if (target == null) throw new AssertionError("Not shown: " + shown + "\n" + text(top(activity)));
        target.performClick();
        idle(0);
    }

    static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }
}
