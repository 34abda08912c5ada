package com.lordazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Y1Machine;

@RunWith(RobolectricTestRunner.class)
public class MachineLinkTest {
    private Y1Machine machine;
    private MainActivity activity;

    @Before public void connect() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        machine = Y1Machine.nearby();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(activity, "Settings");
        Screen.tap(activity, "Find Y1");
        Screen.idle(1);
        Screen.tap(activity, Y1Machine.NAME);
        Screen.idle(5);
    }

    @Test public void connectsAndShowsTheMachine() {
        String shown = Screen.text(activity);
        assertTrue(shown, shown.contains("Ready · stopped") && shown.contains("Firmware 1.2.11")
                && shown.contains("85 %"));
    }

    @Test public void runsTheTwelveBallDemoToItsEnd() {
        Screen.tap(activity, "Try");
        Screen.tap(activity, "Preview and try");
        Screen.tap(activity, "Start 12-feed demo");
        Screen.tap(activity, "Start");
        Screen.idle(30);
        String running = Screen.text(activity);
        assertTrue(running, running.contains("Confirmed steps: ") && running.contains("Pocket mode"));
        Screen.idle(120);
        assertTrue(Screen.text(activity).contains("Demo completed"));
        assertEquals(3, machine.state());
    }
}
