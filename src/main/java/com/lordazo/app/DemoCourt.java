/*
 * A View that previews a demo program on a scaled court. Drawing uses a fixed 160 by 282 layout,
 * centred and scaled evenly to the view. DemoPreviewPlayback keeps the timeline, and every draw
 * asks it for the current ball and phase at elapsedRealtime. RallyMotion turns that ball and phase
 * into ball, player and ripple positions for CourtFigures. While playing, onDraw schedules the
 * next redraw itself. It pauses at the end and reports ball changes to the listener.
 */
package com.lordazo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

final class DemoCourt extends View {
    /**
     * ball is 1-based, total is the shot count, and done turns true once playback has finished.
     */
    interface OnBallChanged { void changed(int ball, int total, boolean done); }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Training plan;
    private final boolean padel;
    private final DemoPreviewPlayback playback;
    private final OnBallChanged listener;
    /**
     * Starts at -1 so the first draw always notifies the listener.
     */
    private int lastBall = -1;
    private boolean lastFinished;
    /**
     * True while onDraw keeps scheduling frames.
     */
    private boolean playing;

    DemoCourt(Context context, Training plan, boolean padel, OnBallChanged listener) {
        super(context);
        this.plan = plan;
        this.padel = padel;
        this.listener = listener;
        // Interval converted to milliseconds, so the demo's 5.0 seconds becomes 5000.
        playback = new DemoPreviewPlayback(plan.shots.size(), Math.round(plan.shotIntervalSeconds * 1000.0));
    }

    /**
     * Position to save with elapsed() and hand back later to restore(), which also stops playback.
     */
    long elapsed() {
        return playback.positionAt(SystemClock.elapsedRealtime());
    }

    void restore(long value) {
        playing = false;
        playback.restore(value);
        invalidate();
    }

    boolean finished() {
        return playback.finished(SystemClock.elapsedRealtime());
    }

    /**
     * Repeated calls with the same state do nothing. Otherwise playback starts or pauses at the
     * current time.
     */
    void animate(boolean active) {
        if (active == playing) return;
        long now = SystemClock.elapsedRealtime();
        if (active) playback.play(now);
        else playback.pause(now);
        playing = active;
        invalidate();
    }

    void inspectFirst() {
        playback.select(0);
        invalidate();
    }

    void step() {
        int current = playback.ball(SystemClock.elapsedRealtime());
        // Advances one ball and wraps: on ball 11 of 12 the next is 0.
        playback.select((current + 1) % plan.shots.size());
        playing = false;
        invalidate();
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 320 by 846 view gives scale min(2.0, 3.0) = 2. The court is 320 wide and sits 141
        // pixels down.
        float scale = Math.min(getWidth() / 160.0f, getHeight() / 282.0f);
        canvas.save();
        canvas.translate((getWidth() - scale * 160) / 2, (getHeight() - scale * 282) / 2);
        canvas.scale(scale, scale);
        paint.setColor(0xff102d39);
        canvas.drawRoundRect(0, 0, 160, 282, 18, 18, paint);

        // Court occupies y 23 to 259, 236 units tall, with the net at the middle, 141.
        float width = padel ? 118 : 109;
        float left = 80 - width / 2;
        float right = 80 + width / 2;
        // Tennis service lines sit an eighth of the width in: 25.5 + 13.625 = 39.125 on the left,
        // mirrored to 120.875.
        float serviceLeft = padel ? left : left + width / 8;
        float serviceRight = 160 - serviceLeft;
        float serviceDepth = padel ? 82.01f : 63.5312f;

        paint.setColor(padel ? 0xff187fa1 : 0xff24775f);
        canvas.drawRect(left, 23, right, 259, paint);
        line(canvas, left, 23, right, 23, 0xffe5f4ee, 1);
        line(canvas, left, 259, right, 259, 0xffe5f4ee, 1);
        line(canvas, left, 23, left, 259, 0xffe5f4ee, 1);
        line(canvas, right, 23, right, 259, 0xffe5f4ee, 1);
        if (!padel) {
            line(canvas, serviceLeft, 23, serviceLeft, 259, 0xffe5f4ee, .7f);
            line(canvas, serviceRight, 23, serviceRight, 259, 0xffe5f4ee, .7f);
        }
        // Service lines sit serviceDepth above and below the net at y 141.
        line(canvas, serviceLeft, 141 - serviceDepth, serviceRight, 141 - serviceDepth, 0xffe5f4ee, 1);
        line(canvas, serviceLeft, 141 + serviceDepth, serviceRight, 141 + serviceDepth, 0xffe5f4ee, 1);
        line(canvas, 80, 141 - serviceDepth, 80, 141 + serviceDepth, 0xffe5f4ee, .8f);
        line(canvas, left - 4, 141, right + 4, 141, 0xffe5f4ee, 2);
        if (padel) {
            line(canvas, left - 3, 19, right + 3, 19, 0xff6ac9f0, 2);
            line(canvas, left - 3, 263, right + 3, 263, 0xff6ac9f0, 2);
        }

        long now = SystemClock.elapsedRealtime();
        int ball = playback.ball(now);
        boolean done = playback.finished(now);
        // Reaching the end stops the redraw loop.
        if (done && playing) {
            playback.pause(now);
            playing = false;
        }
        // Listener fires only when the ball or finished state changes, not on every frame.
        if (ball != lastBall || done != lastFinished) {
            lastBall = ball;
            lastFinished = done;
            listener.changed(ball + 1, plan.shots.size(), done);
        }
        for (Training.Shot shot : plan.shots) {
            paint.setColor(0xffb7d6ce);
            // Target fractions map into the court rectangle: targetX 0.5 on tennis gives 25.5 +
            // 54.5 = 80.
            canvas.drawCircle(left + shot.targetX * width, 23 + 236 * shot.targetY, 2.2f, paint);
        }
        Training.Shot current = plan.shots.get(ball);
        paint.setColor(0xffd9ff73);
        canvas.drawCircle(left + current.targetX * width, 23 + 236 * current.targetY, 4, paint);

        RallyMotion.Frame motion = RallyMotion.sample(plan, ball, playback.phase(now), true);
        if (motion.bounceRipple >= 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0xffedffad);
            // Ripple fades out as it grows. At 0.5 the radius is 6 and the alpha 90.
            paint.setAlpha(Math.round(180 * (1 - motion.bounceRipple)));
            float ripple = 3 + motion.bounceRipple * 6;
            float x = left + current.targetX * width;
            float y = 23 + current.targetY * 236;
            canvas.drawOval(x - ripple, y - ripple / 2, x + ripple, y + ripple / 2, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        float playerY = 23 + motion.playerY * 236;
        CourtFigures.player(canvas, left + motion.playerX * width, playerY, .52f, motion,
                RallyMotion.bodyClearance(playerY, 141, .52f, 2, true), plan.sport);
        CourtFigures.machine(canvas, left + plan.machineX * width, 23 + plan.machineY * 236, .55f);
        float rx = left + width * motion.ballX;
        float ry = 23 + motion.ballY * 236;
        if (motion.ballAlpha > 0) {
            paint.setColor(0x55071520);
            // setAlpha after setColor replaces the color's own alpha with one scaled by ballAlpha.
            paint.setAlpha(Math.round(80 * motion.ballAlpha));
            canvas.drawOval(rx - 3, ry - 1, rx + 3, ry + 1, paint);
            paint.setColor(motion.returning ? 0xffffb56b : 0xffd9ff73);
            paint.setAlpha(Math.round(255 * motion.ballAlpha));
            // Ball rises 10 units per unit of ballLift above its shadow.
            canvas.drawCircle(rx, ry - 10 * motion.ballLift, 2.8f, paint);
        }
        canvas.restore();
        // Schedules the next frame only while playing and visible, with the delay that playback
        // gives.
        if (playing && isShown()) postInvalidateDelayed(playback.nextFrameDelay(now));
    }
}
