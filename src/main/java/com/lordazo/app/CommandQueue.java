/*
 * Runs GATT operations one at a time. enqueue puts each one in the queue, and pump starts it
 * through its start supplier, which returns whether the stack accepted it. The GATT callback must
 * call completed with the same key, which frees the slot and starts the next operation. The queue,
 * the running operation and the epoch are shared by all calls. A caller reads epoch() when it
 * plans work and passes that value to enqueue. disconnected must be called when the link drops.
 */
package com.lordazo.app;

import android.bluetooth.BluetoothGatt;

import java.util.ArrayDeque;
import java.util.function.BooleanSupplier;

/**
 * Runs Bluetooth operations one at a time, in order, because the stack accepts only one pending
 * GATT operation. Each operation belongs to an epoch; invalidate() starts a new one, so queued work
 * of the old epoch is dropped and its completions never run.
 */
final class CommandQueue {
    /**
     * IMMEDIATE: the stack refused to start the operation. CALLBACK: the stack's own GATT_FAILURE
     * answer. REJECTED: any other error status, sent by the machine.
     */
    enum Failure { IMMEDIATE, CALLBACK, REJECTED }

    /**
     * cleared tells whether queued work was dropped along with the failure. drained reports that
     * the queue became idle after something finished. stale reports answers that match no awaited
     * operation of the current epoch.
     */
    interface Listener {
        void failure(Failure type, int status, boolean cleared);
        void timeout(String operation);
        void drained();
        void exception(RuntimeException error);
        void stale(int status);
    }

    /**
     * The task runs later. The timeout it carries only reports and never frees the running slot.
     */
    interface Scheduler { void schedule(long delayMs, Runnable task); }

    private static final class Operation {
        final String key; final BooleanSupplier start; final Runnable completion; final long epoch;
        Operation(String key, BooleanSupplier start, Runnable completion, long epoch) {
            this.key = key; this.start = start; this.completion = completion; this.epoch = epoch;
        }
    }

    /**
     * Checked before every start and again when a timeout fires.
     */
    private final BooleanSupplier linked;
    private final Scheduler scheduler;
    private final Listener listener;
    private final long timeoutMs;
    private final ArrayDeque<Operation> queue = new ArrayDeque<>();
    private Operation running;
    /**
     * Starts at 0 and only grows. Work tagged with any other value is ignored.
     */
    private long epoch;

    CommandQueue(BooleanSupplier linked, Scheduler scheduler, Listener listener, long timeoutMs) {
        // A zero or negative timeout is rejected together with missing collaborators.
        if (linked == null || scheduler == null || listener == null || timeoutMs <= 0) {
            throw new IllegalArgumentException("Cola sin transporte o plazo válido");
        }
        this.linked = linked; this.scheduler = scheduler; this.listener = listener;
        this.timeoutMs = timeoutMs;
    }

    long epoch() { return epoch; }
    boolean idle() { return running == null && queue.isEmpty(); }

    /** True while the queue waits for the answer of this exact operation of the current epoch. */
    boolean current(String key) {
        // After invalidate() the running operation still holds the slot, but this returns false
        // because its epoch is old.
        return running != null && running.epoch == epoch && running.key.equals(key);
    }

    /** Work of an epoch other than the current one is dropped. completion may be null. */
    void enqueue(String key, BooleanSupplier start, Runnable completion, long epoch) {
        if (key == null || start == null) throw new IllegalArgumentException("Operación incompleta");
        // Stale work is dropped without any report, for example work planned before an
        // invalidate().
        if (epoch != this.epoch) return;
        queue.add(new Operation(key, start, completion, epoch));
        // finished is false, so an accepted start does not report drained. A refused or throwing
        // start sets it inside pump.
        pump(false);
    }

    /**
     * Drops queued work and the running operation's completion. The running operation is still
     * awaited, because the stack answers it before it accepts another one.
     */
    void invalidate() {
        epoch++;
        // running is kept, so the next operation starts only after the old answer arrives.
        queue.clear();
    }

    /** The link is gone: everything is dropped and nothing is reported. */
    void disconnected() {
        epoch++;
        queue.clear();
        // With running cleared, a pending timer finds running != operation and stays silent. A
        // late answer is reported as stale.
        running = null;
    }

    void completed(String key, int status) {
        Operation operation = running;
        // An answer with nothing running or with another key leaves running untouched and starts
        // nothing.
        if (operation == null || !operation.key.equals(key)) {
            listener.stale(status);
            return;
        }
        running = null;
        // An old-epoch answer skips its completion but still frees the slot, so current-epoch work
        // can start.
        if (operation.epoch != epoch) listener.stale(status);
        else if (status == BluetoothGatt.GATT_SUCCESS) run(operation.completion);
        else failed(status == BluetoothGatt.GATT_FAILURE ? Failure.CALLBACK : Failure.REJECTED,
                status, operation);
        // Passing true lets drained fire when this answer leaves the queue empty.
        pump(true);
    }

    private void pump(boolean finished) {
        while (running == null && !queue.isEmpty()) {
            // When the link is gone, queued work is discarded with no failure reports.
            if (!linked.getAsBoolean()) {
                queue.clear();
                break;
            }
            Operation operation = queue.poll();
            running = operation;
            boolean accepted;
            try {
                // A throwing start is reported and the loop goes on to the next operation instead
                // of stalling.
                accepted = operation.start.getAsBoolean();
            } catch (RuntimeException error) {
                running = null;
                finished = true;
                listener.exception(error);
                continue;
            }
            if (accepted) {
                // The identity check stops a timer from an earlier run from firing after the slot
                // moved on. A reported timeout leaves the operation running, so the queue stays
                // blocked until completed or disconnected is called.
                scheduler.schedule(timeoutMs, () -> {
                    if (running == operation && linked.getAsBoolean()) {
                        listener.timeout(operation.key);
                    }
                });
            } else {
                running = null;
                finished = true;
                // The status is -1 because the stack sent no status for a start it refused.
                failed(Failure.IMMEDIATE, -1, operation);
            }
        }
        // drained fires only when something finished in this call and both the slot and the queue
        // are empty.
        if (finished && idle()) listener.drained();
    }

    /** An operation that carries a completion has later steps depending on it: those go too. */
    private void failed(Failure type, int status, Operation operation) {
        // A failed read without a completion leaves later work queued. A failed write that carries
        // a completion drops everything after it.
        boolean cleared = operation.completion != null;
        if (cleared) queue.clear();
        listener.failure(type, status, cleared);
    }

    private void run(Runnable completion) {
        if (completion == null) return;
        try {
            completion.run();
        } catch (RuntimeException error) {
            listener.exception(error);
        }
    }
}
