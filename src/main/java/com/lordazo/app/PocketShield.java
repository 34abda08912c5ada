/*
 * Lays a full-screen cover over the activity during training so stray touches reach nothing
 * beneath it, while offering a two-second hold to unlock and a double tap to stop. The cover is
 * built on the first lock() and afterwards only shown or hidden. hide() cancels any pending unlock
 * or label reset, and release() detaches the cover so the next lock() builds a new one.
 */
package com.lordazo.app;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Full-screen cover that keeps the training running while blocking accidental touches. */
final class PocketShield {
    private final MainActivity activity;
    private final Runnable requestStop;
    /**
     * Holds the first tap of the stop button; a second tap 80 to 1300 ms later confirms.
     */
    private final PocketGate gate = new PocketGate();
    private LinearLayout cover; private Button unlock, stop; private Runnable unlockTask;
    /**
     * Restores the stop label; posted 1400 ms after an unconfirmed tap, so the prompt outlasts the
     * 1300 ms window.
     */
    private final Runnable resetLabel = () -> { if (stop != null) stop.setText(text("Detener · doble toque", "Stop · double tap")); };

    /**
     * By default stopping sends Protocol.STOP through the activity; the other constructor takes
     * any stop action.
     */
    PocketShield(MainActivity activity) { this(activity, () -> activity.sendControl(Protocol.STOP)); }
    PocketShield(MainActivity activity, Runnable requestStop) {
        this.activity = activity; this.requestStop = requestStop;
    }
    boolean locked() { return cover != null && cover.getVisibility() == View.VISIBLE; }
    private String text(String es, String en) { return "es".equals(UiText.language()) ? es : en; }

    void lock() {
        if (locked()) return;
        if (cover == null) {
            cover = new LinearLayout(activity); cover.setOrientation(LinearLayout.VERTICAL); cover.setGravity(Gravity.CENTER);
            // Clickable so the cover consumes touches instead of letting them through to views
            // beneath.
            cover.setPadding(30, 30, 30, 30); cover.setBackgroundColor(MainActivity.NAVY); cover.setClickable(true); cover.setFocusableInTouchMode(true);
            TextView title = new TextView(activity); title.setText(text("Modo bolsillo", "Pocket mode")); title.setTextSize(28); title.setTextColor(Color.WHITE); cover.addView(title);
            TextView body = new TextView(activity); body.setText(text("El ejercicio sigue en marcha. Puedes apagar la pantalla con el botón del móvil.", "Training continues. You can turn the screen off with the phone's power button."));
            body.setTextColor(0xffcfdfdc); body.setTextSize(17); body.setGravity(Gravity.CENTER); body.setPadding(5, 30, 5, 30); cover.addView(body);
            unlock = new Button(activity); unlock.setAllCaps(false); unlock.setText(text("Mantén 2 segundos para desbloquear", "Hold for 2 seconds to unlock")); cover.addView(unlock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            unlockTask = () -> { unlock.setPressed(false); hide(); };
            // Unlock fires only if the finger stays down 2000 ms; lifting, a cancel or sliding
            // outside the button removes the pending task. Returning true consumes every event, so
            // the button never gets an ordinary click.
            unlock.setOnTouchListener((v, e) -> { if (e.getAction() == MotionEvent.ACTION_DOWN) { v.setPressed(true); v.postDelayed(unlockTask, 2000); } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL || (e.getAction() == MotionEvent.ACTION_MOVE && (e.getX() < 0 || e.getY() < 0 || e.getX() > v.getWidth() || e.getY() > v.getHeight()))) { v.setPressed(false); v.removeCallbacks(unlockTask); } return true; });
            stop = new Button(activity); stop.setAllCaps(false); stop.setTextColor(0xff9b2525); LinearLayout.LayoutParams stopParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); stopParams.topMargin = 35; cover.addView(stop, stopParams);
            // A tap that does not complete a double tap shows a prompt and restarts the timer that
            // restores the label.
            stop.setOnClickListener(v -> { if (gate.tap(SystemClock.elapsedRealtime())) { gate.reset(); requestStop.run(); } else { stop.setText(text("Toca otra vez para detener", "Tap again to stop")); stop.removeCallbacks(resetLabel); stop.postDelayed(resetLabel, 1400); } });
            activity.addContentView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); SafeInsets.apply(cover);
        }
        // Each lock starts with a fresh gate and label, then raises the cover above content added
        // since.
        gate.reset(); resetLabel.run(); cover.setVisibility(View.VISIBLE); cover.bringToFront(); cover.requestFocus();
    }
    void hide() {
        gate.reset(); if (unlock != null && unlockTask != null) { unlock.removeCallbacks(unlockTask); unlock.setPressed(false); }
        // Hidden rather than removed, so the next lock() reuses the same cover.
        if (stop != null) stop.removeCallbacks(resetLabel); if (cover != null) cover.setVisibility(View.GONE);
    }
    void release() {
        // Dropping the reference makes the next lock() build and add a new cover.
        hide(); if (cover != null && cover.getParent() instanceof ViewGroup) ((ViewGroup) cover.getParent()).removeView(cover); cover = null;
    }
}
