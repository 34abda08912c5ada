/*
 * Measures the gaps between successive taps, each tap marking one output, and keeps them in
 * seconds for summary statistics. The first tap after construction, pause, resume or reset only
 * sets the anchor time. Each later tap adds the gap since the anchor and moves the anchor forward.
 * A tap while paused, one whose gap falls outside 0.1–100 s, or one made after 120 intervals
 * throws and leaves all state unchanged. Saving becomes possible from nine intervals.
 */
package com.lordazo.app;

import java.util.ArrayList;
import java.util.List;

/** Records the intervals between marked outputs and their statistics. */
public final class HomeTiming {
    public static final int MIN_INTERVALS = 9;
    public static final int MAX_INTERVALS = 120;
    public static final int REQUIRED_OUTPUTS = 10;

    private final List<Double> intervals = new ArrayList<>();
    /**
     * Anchor time in epoch milliseconds; -1 means there is no anchor, so the next tap starts a new
     * run without adding an interval.
     */
    private long previous = -1;
    /**
     * Anchoring taps are counted too, so after a pause outputs can exceed intervals plus one.
     */
    private int outputs = 0;
    private boolean paused = false;

    public void tap(long epochMillis) {
        if (epochMillis < 0) throw new IllegalArgumentException("Tiempo no válido");
        if (paused) throw new IllegalStateException("Continúa la medida antes de marcar una salida");
        if (previous < 0) {
            previous = epochMillis;
            outputs++;
            return;
        }
        if (intervals.size() >= MAX_INTERVALS)
            throw new IllegalStateException("Has alcanzado 120 intervalos. Revisa o reinicia la medida.");
        // Taps 1500 ms apart give 1.5 s. The bounds are inclusive, so exactly 0.1 s and 100 s
        // pass.
        double seconds = (epochMillis - previous) / 1000.0;
        if (seconds < 0.1 || seconds > 100)
            throw new IllegalArgumentException("Intervalo fuera de 0,1 a 100 s."
                    + " Si has perdido una salida, reinicia la medida.");
        intervals.add(seconds);
        previous = epochMillis;
        outputs++;
    }

    public void pause() {
        paused = true;
        previous = -1;
    }

    public void resume() {
        paused = false;
        previous = -1;
    }

    public void reset() {
        intervals.clear();
        previous = -1;
        outputs = 0;
        paused = false;
    }

    public boolean paused() { return paused; }
    public boolean awaitingFirst() { return previous < 0; }
    public int count() { return intervals.size(); }
    public int outputs() { return outputs; }
    public boolean canSave() { return count() >= MIN_INTERVALS; }
    public double secondsSinceLast(long now) {
        return previous >= 0 ? Math.max(0, (now - previous) / 1000.0) : 0;
    }
    public double total() {
        double total = 0;
        for (double value : intervals) total += value;
        return total;
    }
    public double mean() { return count() == 0 ? 0 : total() / count(); }
    public double minimum() {
        if (count() == 0) return 0;
        double value = Double.POSITIVE_INFINITY;
        for (double interval : intervals) value = Math.min(value, interval);
        return value;
    }
    public double maximum() {
        double value = 0;
        for (double interval : intervals) value = Math.max(value, interval);
        return value;
    }
    /**
     * Population deviation, dividing by count: intervals of 1 s and 3 s give mean 2 and deviation
     * 1.
     */
    public double standardDeviation() {
        if (count() == 0) return 0;
        double average = mean();
        double sum = 0;
        for (double interval : intervals) {
            double difference = interval - average;
            sum += difference * difference;
        }
        return Math.sqrt(sum / count());
    }
}
