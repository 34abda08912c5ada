/*
 * Tracks a paused or running position over a preview made of equal time slots, one per ball, using
 * caller-supplied timestamps. While playing, the position is the saved position plus time since
 * `lastStart`, capped at the total duration. `pause`, `restore` and `select` store a position and
 * stop playback. The first `min(interval, 3000)` ms of each slot are animated and the rest is
 * held.
 */
package com.lordazo.app;

final class DemoPreviewPlayback {
    private final int balls;
    private final long interval;
    private final long duration;
    private long position;
    private long lastStart;
    private boolean playing;

    DemoPreviewPlayback(int balls, long interval) {
        if (balls < 1 || interval < 1) throw new IllegalArgumentException("Invalid preview");
        this.balls = balls;
        this.interval = interval;
        // Long multiplication, because `interval` is a long; e.g. 4 balls of 2000 ms give 8000.
        duration = balls * interval;
    }

    long positionAt(long now) {
        return playing ? Math.min(duration,
                position + Math.max(0L, now - lastStart)) : position;
    }

    boolean finished(long now) {
        return positionAt(now) >= duration;
    }

    int ball(long now) {
        // The end position would divide to `balls`, so it is clamped. With 3 balls of 1000 ms,
        // position 3000 gives 3, which becomes ball 2.
        return (int) Math.min(balls - 1, positionAt(now) / interval);
    }

    float phase(long now) {
        long value = positionAt(now);
        if (value >= duration) return 1f;
        // Progress through the animated part of the slot, then held at 1. With interval 5000,
        // offset 1500 gives 0.5 and offset 4000 gives 1.
        return Math.min(1f, (float) (value % interval) /
                Math.min(interval, 3000L));
    }

    long nextFrameDelay(long now) {
        long offset = positionAt(now) % interval;
        // After the animation, wait for the next slot. With interval 5000 and offset 4000 that is
        // 1000 ms; otherwise frames come about every 33 ms.
        if (offset >= Math.min(interval, 3000L)) return interval - offset;
        return Math.min(33L, interval - offset);
    }

    void restore(long savedPosition) {
        position = Math.max(0L, Math.min(duration, savedPosition));
        playing = false;
    }

    void play(long now) {
        if (finished(now)) position = 0;
        else if (playing) return;
        lastStart = now;
        playing = true;
    }

    void pause(long now) {
        position = positionAt(now);
        playing = false;
    }

    void select(int ball) {
        playing = false;
        // Parks 55% into the chosen ball's animation. With interval 1000, ball 2 gives 2000 + 550
        // = 2550.
        position = Math.max(0, Math.min(balls - 1, ball)) * interval +
                Math.min(interval, 3000L) * 55L / 100L;
    }
}
