/*
 * Drives CommandQueue with a link flag the test can switch, a scheduler that only collects timers,
 * and a listener that logs each callback as text. Each test then asserts the exact order of
 * events.
 */
package com.lordazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CommandQueueTest {
    private final List<String> events = new ArrayList<>();
    /**
     * Timers never run on their own. A test fires them by hand to imitate a timeout.
     */
    private final List<Runnable> timers = new ArrayList<>();
    private boolean linked = true;
    private final CommandQueue queue = new CommandQueue(() -> linked,
            (delay, task) -> timers.add(task), new CommandQueue.Listener() {
                @Override public void failure(CommandQueue.Failure type, int status, boolean cleared) {
                    events.add("failure " + type + " " + status + " " + cleared);
                }
                @Override public void timeout(String operation) { events.add("timeout " + operation); }
                @Override public void drained() { events.add("drained"); }
                @Override public void exception(RuntimeException error) { events.add("exception"); }
                @Override public void stale(int status) { events.add("stale " + status); }
            }, 10_000);

    private void add(String key, boolean accepted, boolean completion) {
        // The start logs itself and returns the chosen answer. The epoch is read at enqueue time,
        // so this work always belongs to the current epoch.
        queue.enqueue(key, () -> { events.add("start " + key); return accepted; },
                completion ? () -> events.add("done " + key) : null, queue.epoch());
    }

    @Test public void runsOneOperationAtATimeInOrder() {
        add("a", true, true);
        add("b", true, false);
        // b waits in the queue while a holds the single slot.
        assertEquals(List.of("start a"), events);
        assertTrue(queue.current("a"));
        assertFalse(queue.current("b"));
        queue.completed("a", 0);
        queue.completed("b", 0);
        // b has no completion, so it logs no done. drained appears once, after the last answer.
        assertEquals(List.of("start a", "done a", "start b", "drained"), events);
        assertTrue(queue.idle());
    }

    @Test public void newEpochDropsQueuedWorkButWaitsForTheRunningAnswer() {
        add("a", true, true);
        add("b", true, true);
        long old = queue.epoch();
        queue.invalidate();
        queue.enqueue("late", () -> true, null, old);
        add("c", true, true);
        assertEquals(List.of("start a"), events);
        assertFalse(queue.current("a"));
        // x matches nothing running. a answers after the epoch change, so its done is skipped, and
        // only then does c start.
        queue.completed("x", 0);
        queue.completed("a", 0);
        queue.completed("c", 0);
        assertEquals(List.of("start a", "stale 0", "stale 0", "start c", "done c", "drained"), events);
    }

    @Test public void failuresClearOnlyWorkThatDependsOnThem() {
        add("read", true, false);
        add("write", true, true);
        add("after", true, true);
        // 133 is not GATT_FAILURE (257), so it counts as REJECTED. read carries no completion, so
        // write still starts. write carries one, so after is dropped.
        queue.completed("read", 133);
        queue.completed("write", 257);
        assertEquals(List.of("start read", "failure REJECTED 133 false", "start write",
                "failure CALLBACK 257 true", "drained"), events);
        events.clear();
        add("refused", false, false);
        add("next", true, false);
        // A refused start reports its failure and drained at once. next starts afterwards and
        // reports no drained while it runs.
        assertEquals(List.of("start refused", "failure IMMEDIATE -1 false", "drained",
                "start next"), events);
    }

    @Test public void reportsATimeoutOnceAndSurvivesAThrowingStart() {
        queue.enqueue("boom", () -> { throw new IllegalStateException(); }, null, queue.epoch());
        add("slow", true, false);
        // The first round of timers reports the timeout for slow. After completion the same timer
        // runs again and finds slow gone, so no second timeout is logged.
        timers.forEach(Runnable::run);
        queue.completed("slow", 0);
        timers.forEach(Runnable::run);
        assertEquals(List.of("exception", "drained", "start slow", "timeout slow", "drained"), events);
    }
}
