/*
 * Lets the window draw under the system bars, then pads chosen views by the bar and cutout insets.
 * The padding is worked out again on every insets dispatch.
 */
package com.lordazo.app;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

/** Keeps the app's own views clear of the system bars and the display cutout. */
final class SafeInsets {
    private SafeInsets() {}

    /** The app lays out under the bars it colours; apply() pads its views clear of them. */
    static void window(Window window) {
        // API 30 and later use setDecorFitsSystemWindows. Older versions get the same layout
        // through the deprecated visibility flags.
        if (Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false);
        else window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /** Pads the view by the insets on every dispatch, on top of its own padding. */
    static void apply(View view) {
        // The padding is captured once so that repeated dispatches don't add up. With a base top
        // of 8 and a top bar of 24, the top padding stays 32 on every dispatch instead of growing
        // to 56.
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setOnApplyWindowInsetsListener((target, insets) -> {
            int l, t, r, b;
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                l = bars.left; t = bars.top; r = bars.right; b = bars.bottom;
            } else {
                l = insets.getSystemWindowInsetLeft(); t = insets.getSystemWindowInsetTop();
                r = insets.getSystemWindowInsetRight(); b = insets.getSystemWindowInsetBottom();
                // Cutout insets exist only from API 28. Each side takes the larger value, so a bar
                // of 24 beside a cutout of 80 gives 80.
                if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                    l = Math.max(l, insets.getDisplayCutout().getSafeInsetLeft());
                    t = Math.max(t, insets.getDisplayCutout().getSafeInsetTop());
                    r = Math.max(r, insets.getDisplayCutout().getSafeInsetRight());
                    b = Math.max(b, insets.getDisplayCutout().getSafeInsetBottom());
                }
            }
            target.setPadding(left + l, top + t, right + r, bottom + b);
            // The insets are returned unchanged, so they are not consumed here.
            return insets;
        });
        // Asks for a dispatch now, so the padding applies without waiting for the next layout
        // change.
        view.requestApplyInsets();
    }
}
