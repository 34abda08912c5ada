/*
 * Connects the machine through Screen.connected and builds TrainingService from the intent the app
 * started. It then checks the foreground notification title while connected and during a demo run,
 * and that a CPU hold is kept only while the run lasts. Delivering the notification's Stop action
 * must bring the machine to state 3 and release the hold.
 */
package com.lordazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.Y1Machine;

@RunWith(RobolectricTestRunner.class)
public class TrainingServiceTest {
    @Test public void notifiesWhileConnectedHoldsTheCpuDuringARunAndItsStopActionStops() {
        Y1Machine machine = Y1Machine.nearby();
        MainActivity activity = Screen.connected(machine);
        ServiceController<TrainingService> service = Robolectric.buildService(TrainingService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Notification connected = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Y1 Studio · Y1 connected", connected.extras.getString(Notification.EXTRA_TITLE));

        Screen.startDemo(activity);
        Screen.idle(5);
        Notification training = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Y1 Studio · training active", training.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(TrainingService.cpuHeld());
        assertEquals("Stop Y1", training.actions[0].title.toString());

        // The Stop action's saved intent is delivered as a second start command, as Android would
        // when the action is tapped.
        service.withIntent(shadowOf(training.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        Screen.idle(3);
        // State 3 is the stopped state, and the hold must be released by then.
        assertEquals(3, machine.state());
        assertFalse(TrainingService.cpuHeld());
    }
}
