/*
 * Robolectric runs the whole activity against a stub Y1Machine. Screen connects it, taps labels
 * and advances the main looper. The tests cover pause, resume and stop of a demo, the pocket
 * cover, machine alerts, the purchase block and the padel depth gate. Machine state is 1 while
 * running, 2 after Pause, and 3 after Stop, an alert or the end of a feed.
 */
package com.lordazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.Phone;
import stubs.Y1Machine;

@RunWith(RobolectricTestRunner.class)
public class DemoRunTest {
    private Y1Machine machine;
    private MainActivity activity;

    /**
     * Each test starts from a freshly connected machine, so no state carries over between tests.
     */
    @Before public void connect() {
        machine = Y1Machine.nearby();
        activity = Screen.connected(machine);
    }

    @Test public void pausesResumesTheRemainingBallsAndStops() {
        Screen.startDemo(activity);
        Screen.idle(22);
        String running = Screen.text(activity);
        // After this idle, four of the twelve steps are confirmed.
        assertTrue(running, running.contains("Confirmed steps: 4 / 12"));
        Screen.tap(activity, "Pause");
        Screen.idle(2);
        assertEquals(2, machine.state());
        assertTrue(Screen.text(activity).contains("Demo paused"));
        Screen.tap(activity, "Resume");
        Screen.idle(7);
        // After Resume the stub has fed 8 balls, and the screen shows 5 confirmed steps.
        assertEquals(8, machine.balls());
        assertTrue(Screen.text(activity), Screen.text(activity).contains("Confirmed steps: 5 / 12"));
        Screen.tap(activity, "Stop");
        Screen.idle(2);
        assertEquals(3, machine.state());
    }

    @Test public void pocketCoverUnlocksOnAHoldAndStopsOnADoubleTap() {
        Screen.startDemo(activity);
        Screen.idle(3);
        assertTrue(Screen.text(activity).contains("Pocket mode"));
        TextView unlock = Phone.find(Phone.top(activity), "Hold for 2 seconds to unlock");
        long down = SystemClock.uptimeMillis();
        unlock.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Screen.idle(1);
        // The up event comes 1,000 ms after the down, which is too short, so the cover stays
        // locked.
        unlock.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue("a short press keeps it locked", Screen.text(activity).contains("Pocket mode"));
        // This second press has no up event and is held through idle(3), which unlocks the cover.
        // The machine keeps running in state 1.
        unlock.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Screen.idle(3);
        assertFalse(Screen.text(activity).contains("Pocket mode"));
        assertEquals(1, machine.state());

        Screen.tap(activity, "Pocket");
        Screen.tap(activity, "Stop · double tap");
        // The first tap only arms the stop, so the machine still runs.
        assertEquals(1, machine.state());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // 300 ms later the relabelled control takes the second tap and stops the machine.
        Screen.tap(activity, "Tap again to stop");
        Screen.idle(2);
        assertEquals(3, machine.state());

        Screen.tap(activity, "Settings");
        // The sport changes and changes back, and the next run locks the cover again.
        Screen.tap(activity, "Padel-Pickleball");
        Screen.tap(activity, "Tennis");
        Screen.startDemo(activity);
        Screen.idle(3);
        assertTrue("a run after a sport change locks again", Screen.text(activity).contains("Pocket mode"));
    }

    @Test public void machineAlertStopsTheRunAndAFeederWarningClearsWhenFeedingAdvances() {
        Screen.startDemo(activity);
        Screen.idle(8);
        // Alert 1 stops the run and shows the ball detection warning. A new run clears the warning
        // once feeding advances.
        machine.alert(1);
        Screen.idle(2);
        assertEquals(3, machine.state());
        assertTrue(Screen.text(activity).contains("cannot detect a ball"));
        Screen.tap(activity, "Start 12-feed demo");
        Screen.tap(activity, "Start");
        Screen.idle(8);
        assertFalse(Screen.text(activity).contains("cannot detect a ball"));
        assertTrue(Screen.text(activity).contains("Training running"));
    }

    @Test public void buyIsBlockedWhileTheMachineIsBusy() {
        Screen.startDemo(activity);
        Screen.idle(3);
        Screen.tap(activity, "Buy");
        // Buy is refused with a message while the demo is running.
        assertTrue(Screen.text(activity).contains("Stop Y1 before opening a purchase."));
    }

    @Test public void padelDepthTestFeedAndSavedDepthsGateThePadelDemo() {
        Screen.tap(activity, "Padel-Pickleball");
        Screen.tap(activity, "Settings");
        Screen.tap(activity, "Back court · flat");
        Screen.tap(activity, "Launch one test feed");
        Screen.tap(activity, "Launch");
        Screen.idle(20);
        // The test feed launches exactly one ball, and the machine ends stopped.
        assertEquals(1, machine.balls());
        assertEquals(3, machine.state());
        Screen.tap(activity, "OK");
        Screen.tap(activity, "Back court · flat");
        Screen.tap(activity, "Save this depth");
        assertTrue(Screen.text(activity).contains("Back court · flat ✓"));

        // The depth saved above gets its check mark, but the padel demo still asks for all three
        // depths.
        Screen.tap(activity, "Try");
        Screen.tap(activity, "Preview and try");
        assertTrue(Screen.text(activity).contains("Set up padel demo"));
        Screen.tap(activity, "Start 12-feed demo");
        assertTrue(Screen.text(activity).contains("Save the three depths in Settings."));
    }
}
