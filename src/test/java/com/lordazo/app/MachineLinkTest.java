/*
 * Robolectric tests of the Bluetooth link with a stub Y1Machine. They cover the connected status,
 * a full demo run, reconnecting by itself after a drop, and refusing a model other than Y1.
 */
package com.lordazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Y1Machine;

@RunWith(RobolectricTestRunner.class)
public class MachineLinkTest {
    private Y1Machine machine;
    private MainActivity activity;

    @Before public void connect() {
        machine = Y1Machine.nearby();
        activity = Screen.connected(machine);
    }

    @Test public void connectsAndShowsTheMachine() {
        String shown = Screen.text(activity);
        // Status, firmware and battery text all come from the stub's answers.
        assertTrue(shown, shown.contains("Ready · stopped") && shown.contains("Firmware 1.2.11")
                && shown.contains("85 %"));
    }

    @Test public void runsTheTwelveBallDemoToItsEnd() {
        Screen.startDemo(activity);
        Screen.idle(30);
        String running = Screen.text(activity);
        assertTrue(running, running.contains("Confirmed steps: ") && running.contains("Pocket mode"));
        // With 150 in all, the twelve-ball demo reaches its end, and the machine is left in state
        // 3.
        Screen.idle(120);
        assertTrue(Screen.text(activity).contains("Demo completed"));
        assertEquals(3, machine.state());
    }

    @Test public void reconnectsByItselfAfterTheLinkDrops() {
        // No tap follows the drop: reconnecting must happen by itself.
        machine.drop();
        Screen.idle(1);
        assertTrue(Screen.text(activity).contains("Waiting to reconnect"));
        Screen.idle(5);
        assertTrue(Screen.text(activity), Screen.text(activity).contains("Ready · stopped"));
    }

    @Test public void refusesAnUnsupportedModel() {
        Screen.tap(activity, "Disconnect");
        // The stub reports Y2 on the next connection, which is refused. After OK, either
        // disconnect label is accepted.
        machine.model("Y2");
        Screen.tap(activity, Y1Machine.NAME);
        Screen.idle(5);
        String shown = Screen.text(activity);
        assertTrue(shown, shown.contains("Unsupported machine model"));
        Screen.tap(activity, "OK");
        assertTrue(Screen.text(activity).contains("Y1 disconnected") || Screen.text(activity).contains("Connect Y1"));
    }
}
