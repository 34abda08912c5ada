/*
 * Runs SessionEngine without Android, using a clock read from now, a Port that records each send
 * and answers at once, and a Listener that keeps finish reasons and messages. Scheduled tasks are
 * only collected, so begin() runs them by hand. Machine replies go in through machineStatus with
 * hand-built status bytes. Timeouts are tested by advancing now and calling tick().
 */
package com.lordazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class SessionEngineTest {
    /**
     * Milliseconds, read by the engine through the clock lambda. Tests add to it to pass a
     * timeout.
     */
    private long now = 1_000;
    /**
     * What machineState() reports. In these tests 1 is running, 2 paused and 3 stopped, which is
     * when begin is allowed.
     */
    private int state = 3;
    private final List<String> sent = new ArrayList<>();
    private final List<Runnable> later = new ArrayList<>();
    private final List<String> finished = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final Training demo = DemoCatalog.exercise(false, 0, DemoDefaults.flat(), "Y1");
    private final SessionEngine engine = new SessionEngine(() -> now, new SessionEngine.Port() {
        @Override public boolean available() { return true; }
        @Override public int machineState() { return state; }
        // configure and control run their callbacks immediately, so the engine's send order is
        // recorded synchronously: the program, then control 1.
        @Override public void configure(byte[] payload, Runnable onSent) { sent.add("program"); onSent.run(); }
        @Override public void control(int control, Runnable dispatched, Runnable reply) {
            sent.add("control " + control);
            dispatched.run();
            reply.run();
        }
        // Tasks are held rather than run; a test decides when they fire.
        @Override public void schedule(long delayMs, Runnable task) { later.add(task); }
        @Override public void invalidate() { }
    }, new SessionEngine.Listener() {
        @Override public void changed(SessionEngine.Snapshot snapshot) { }
        @Override public void finished(String name, long duration, String reason, boolean started) { finished.add(reason); }
        @Override public void message(String text) { messages.add(text); }
        @Override public void trace(String text) { }
    });

    private static byte[] status(long state, long index, long total, long local) {
        // The configurations field is fixed at 12, the ball count of the demo program.
        return new byte[]{0x18, (byte) state, 0x20, (byte) index, 0x28, 12, 0x30, (byte) total, 0x38, (byte) local};
    }

    private void begin() {
        engine.begin("Demo", List.of(demo), true, demo.encode());
        // Copies before clearing, so tasks that a running task schedules land in later for a later
        // step instead of changing the list being iterated.
        List<Runnable> due = new ArrayList<>(later);
        later.clear();
        due.forEach(Runnable::run);
    }

    private void running() {
        begin();
        state = 1;
        engine.machineStatus(1, status(1, 0, 0, 0));
    }

    @Test public void sendsTheProgramStartsCountsAndStopsAfterTheLastBall() {
        begin();
        assertEquals(List.of("program", "control 1"), sent);
        assertEquals(SessionEngine.Phase.PREPARING, engine.snapshot().phase);
        state = 1;
        engine.machineStatus(1, status(1, 0, 0, 0));
        assertEquals(SessionEngine.Phase.WORK, engine.snapshot().phase);
        // Twelve counted balls, with total 1 to 12 and index one behind. After the last one the
        // engine sends control 2 and waits in STOPPING.
        for (int total = 1; total <= 12; total++) engine.machineStatus(1, status(1, total - 1, total, 1));
        assertEquals(SessionEngine.Phase.STOPPING, engine.snapshot().phase);
        assertEquals("control 2", sent.get(sent.size() - 1));
        state = 3;
        // Only the machine's report of state 3 finishes the run with its reason.
        engine.machineStatus(3, status(3, 11, 12, 1));
        assertEquals(List.of("Sesión completada"), finished);
        assertFalse(engine.active());
    }

    @Test public void startsFromAPausedMachineThatStillReportsPaused() {
        state = 2;
        begin();
        // A paused report does not count as started; only state 1 moves the phase to WORK.
        engine.machineStatus(2, status(2, 0, 0, 0));
        assertEquals(SessionEngine.Phase.PREPARING, engine.snapshot().phase);
        state = 1;
        engine.machineStatus(1, status(1, 0, 0, 0));
        assertEquals(SessionEngine.Phase.WORK, engine.snapshot().phase);
    }

    @Test public void refusesToBeginWhileRunningOrWithAnotherProgram() {
        state = 1;
        assertThrows(IllegalStateException.class, () -> engine.begin("Demo", List.of(demo), true, demo.encode()));
        state = 3;
        Training other = DemoCatalog.exercise(false, 1, DemoDefaults.flat(), "Y1");
        // The encoded program must match the trainings given. Drill 1's bytes with drill 0 are
        // refused, and nothing was sent for either refused begin.
        assertThrows(IllegalArgumentException.class, () -> engine.begin("Demo", List.of(demo), true, other.encode()));
        assertTrue(sent.isEmpty());
    }

    @Test public void stopsWhenTheMachineDoesNotConfirmTheStartOrStopsCounting() {
        begin();
        // Just over 15 seconds without a running report ends the attempt with a message and a stop
        // command.
        now += 15_001;
        engine.tick();
        assertTrue(messages.contains("No llegó confirmación de la Y1. Comprueba la máquina."));
        assertEquals("control 2", sent.get(sent.size() - 1));

        // A new instance gives a fresh engine, because this one has already stopped.
        SessionEngineTest second = new SessionEngineTest();
        second.running();
        second.engine.machineStatus(1, status(1, 0, 1, 1));
        // 59 seconds after the last count the run continues, and at 61 seconds it is cancelled.
        second.now += 59_000;
        second.engine.tick();
        assertTrue(second.engine.active());
        second.now += 2_000;
        second.engine.tick();
        assertTrue(second.messages.contains("No llegó avance durante 60 segundos. Se cancela la sesión."));
    }

    @Test public void aCountOutOfOrderCancelsTheRun() {
        running();
        // A jump from total 0 to 3 cancels at once instead of waiting for more reports.
        engine.machineStatus(1, status(1, 2, 3, 1));
        assertTrue(messages.contains("Conteo no confirmado. Se cancela la sesión; revisa la máquina."));
        assertFalse(engine.active());
    }

    @Test public void aStopWaitsForTheMachineToReportStopped() {
        running();
        engine.requestControl(2, "Detenida por ti");
        assertTrue(engine.awaitingStop());
        assertEquals("Parada solicitada · esperando estado", engine.snapshot().outcome);
        // A paused report keeps the engine waiting for the stop. The stopped report ends the wait
        // and puts the requested reason in the outcome.
        engine.machineStatus(2, status(2, 0, 0, 0));
        assertTrue("paused is not stopped", engine.awaitingStop());
        engine.machineStatus(3, status(3, 0, 0, 0));
        assertFalse(engine.awaitingControl());
        assertEquals("Detenida por ti", engine.snapshot().outcome);
    }
}
