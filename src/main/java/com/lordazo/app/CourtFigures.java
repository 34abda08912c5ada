/*
 * Draws a small player figure on an Android Canvas in local units. Each call saves the canvas,
 * moves the origin to (cx, cy), scales it evenly, draws shadow, legs, torso, arms, head and a
 * racket or paddle, then restores the canvas. The first pair of overloads draws one fixed pose.
 * The others place joints from a RallyMotion.Frame and add a running bob and stride. All calls
 * share one static Paint, so each part sets the style, width and color it needs. The sport string
 * selects a pickleball paddle, a padel bat or, for any other value, a strung racket.
 */
package com.lordazo.app;

import android.graphics.Canvas;
import android.graphics.Paint;

final class CourtFigures {
    /**
     * Style, color, width, cap and join on this Paint persist from one draw to the next and from
     * one call to the next, so every step sets what it relies on instead of assuming defaults.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Fixed-pose figure with the strung racket used for "tennis" and any unrecognised sport.
     */
    static void player(Canvas canvas, float cx, float cy, float scale) { player(canvas, cx, cy, scale, "tennis"); }

    /**
     * Local layout before scaling: feet end near y 13, the head centre is at (-1, -16) and the
     * racket head is centred at (22, -22), up and to the right.
     */
    static void player(Canvas canvas, float cx, float cy, float scale, String sport) {
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x33000000);
        canvas.drawOval(-13f, 11f, 17f, 17f, paint);
        // Round caps and joins give the stroked limb lines rounded ends.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(4f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xffc7d9e4);
        canvas.drawLine(-3, 4, -9, 13, paint);
        canvas.drawLine(3, 4, 10, 12, paint);
        paint.setColor(StudioVisuals.LIME);
        paint.setStrokeWidth(5f);
        canvas.drawLine(-1, -9, 0, 3, paint);
        paint.setStrokeWidth(3f);
        canvas.drawLine(-2, -7, -10, -3, paint);
        canvas.drawLine(2, -7, 10, -5, paint);
        canvas.drawLine(10, -5, 17, -12, paint);
        paint.setColor(0xffd0e0e8);
        paint.setStrokeWidth(1.6f);
        canvas.drawLine(16, -11, 20, -17, paint);
        canvas.save();
        // Rotates 35 degrees about the racket head's own centre, so the head tilts in place above
        // the handle line ending at (20, -17).
        canvas.rotate(35f, 22f, -22f);
        if ("pickleball".equals(sport)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff70dde1);
            canvas.drawRoundRect(16, -30, 28, -15, 3, 3, paint);
        } else {
            // Outline uses the handle color and the 1.6 width still set on the paint; in the padel
            // case that same color then fills the face.
            canvas.drawOval(16, -30, 28, -14, paint);
            paint.setStrokeWidth(.5f);
            if ("padel".equals(sport)) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(17, -29, 27, -15, paint);
                paint.setColor(0xff176554);
                // Columns x 19, 22, 25 and rows y -26, -22, -18 give nine holes.
                for (int x = 19; x <= 25; x += 3) for (int y = -26; y <= -18; y += 4) canvas.drawCircle(x, y, .6f, paint);
                paint.setStyle(Paint.Style.STROKE);
            } else {
                // Three vertical and three horizontal strings on the same x and y grid as the
                // padel holes.
                for (int x = 19; x <= 25; x += 3) canvas.drawLine(x, -28, x, -16, paint);
                for (int y = -26; y <= -18; y += 4) canvas.drawLine(18, y, 26, y, paint);
            }
        }
        canvas.restore();
        // canvas.restore() undoes only the rotation, not paint settings, so the fill style is set
        // again here.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xfff0c8a4);
        canvas.drawCircle(-1, -16, 4.4f, paint);
        paint.setColor(0xff173530);
        // Wedge from 180 degrees sweeping 180 covers the upper half of the head.
        canvas.drawArc(-5.5f, -21, 3.5f, -12, 180, 180, true, paint);
        canvas.restore();
    }

    /**
     * Defaults bodyClearance to 0 and the sport to "tennis" through the next overload.
     */
    static void player(Canvas canvas, float cx, float cy, float scale, RallyMotion.Frame frame) {
        player(canvas, cx, cy, scale, frame, 0f);
    }

    static void player(Canvas canvas, float cx, float cy, float scale, RallyMotion.Frame frame, float bodyClearance) {
        player(canvas, cx, cy, scale, frame, bodyClearance, "tennis");
    }

    /**
     * bodyClearance shifts the shadow, legs, torso, shoulders, elbows and head down by the same
     * amount. Hand points and the racket use the pose coordinates unchanged.
     */
    static void player(Canvas canvas, float cx, float cy, float scale, RallyMotion.Frame frame, float bodyClearance, String sport) {
        RallyMotion.StrokePose pose = frame.pose;
        // With runCycle 0.25 the gait is pi/2 and sin is 1, so stride is 4.3 and lift is 1.2. With
        // runCycle 0.5 both are 0. When not running, all three values are 0.
        double gait = frame.running ? frame.runCycle * Math.PI * 2.0 : 0.0;
        float stride = frame.running ? (float) Math.sin(gait) * 4.3f : 0f;
        float lift = frame.running ? Math.abs((float) Math.sin(gait)) * 1.2f : 0f;
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(scale, scale);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x44061215);
        // Shadow is drawn before the lift translation so it stays on the ground while the body
        // rises.
        canvas.drawOval(pose.bodyX - 13f, bodyClearance + 19f, pose.bodyX + 13f, bodyClearance + 25f, paint);
        canvas.translate(0f, -lift);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(4.1f);
        paint.setColor(0xffdceaf0);
        // Backhand frames widen the stance from 4 to 6 units each side.
        float shortFoot = frame.backhand ? 6f : 4f;
        // Stride moves both feet outward when positive and inward when negative. Forehand with
        // stride 4.3 puts the feet at bodyX - 8.3 and bodyX + 8.3.
        canvas.drawLine(pose.bodyX - 2f, bodyClearance + 7f, pose.bodyX - shortFoot - stride, bodyClearance + 21f, paint);
        canvas.drawLine(pose.bodyX + 2f, bodyClearance + 7f, pose.bodyX + shortFoot + stride, bodyClearance + 22f, paint);
        paint.setStrokeWidth(3f);
        paint.setColor(0xff102932);
        // Shoes are 4-unit strokes pointing outward from each foot end.
        canvas.drawLine(pose.bodyX - shortFoot - stride, bodyClearance + 21f, pose.bodyX - shortFoot - stride - 4f, bodyClearance + 21f, paint);
        canvas.drawLine(pose.bodyX + shortFoot + stride, bodyClearance + 22f, pose.bodyX + shortFoot + stride + 4f, bodyClearance + 22f, paint);

        paint.setColor(StudioVisuals.LIME);
        paint.setStrokeWidth(6f);
        canvas.drawLine(pose.bodyX, bodyClearance - 5f, pose.bodyX, bodyClearance + 7f, paint);
        paint.setStrokeWidth(4f);
        canvas.drawLine(pose.otherShoulderX, pose.otherShoulderY + bodyClearance, pose.shoulderX, pose.shoulderY + bodyClearance, paint);

        paint.setStrokeWidth(3f);
        paint.setColor(0xffb7e47c);
        canvas.drawLine(pose.otherShoulderX, pose.otherShoulderY + bodyClearance, pose.otherElbowX, pose.otherElbowY + bodyClearance, paint);
        // Forearm ends at the pose hand point, which bodyClearance does not shift.
        canvas.drawLine(pose.otherElbowX, pose.otherElbowY + bodyClearance, pose.otherHandX, pose.otherHandY, paint);
        paint.setColor(0xffe2ff91);
        canvas.drawLine(pose.shoulderX, pose.shoulderY + bodyClearance, pose.elbowX, pose.elbowY + bodyClearance, paint);
        canvas.drawLine(pose.elbowX, pose.elbowY + bodyClearance, pose.handX, pose.handY, paint);
        paint.setColor(0xfff0c8a4);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(pose.handX, pose.handY, 1.9f, paint);
        canvas.drawCircle(pose.otherHandX, pose.otherHandY, 1.7f, paint);

        canvas.drawCircle(pose.bodyX, bodyClearance - 13f, 4.6f, paint);
        paint.setColor(0xff173530);
        // Arc from 175 degrees sweeping 185 covers the top of the head and starts just below the
        // left edge.
        canvas.drawArc(pose.bodyX - 4.7f, bodyClearance - 18.1f, pose.bodyX + 4.7f, bodyClearance - 8.9f, 175f, 185f, true, paint);

        canvas.save();
        // Racket space: origin at the pose racket point, rotated by racketAngle, handle along +y.
        canvas.translate(pose.racketX, pose.racketY);
        canvas.rotate(pose.racketAngle);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xfff4fbff);
        paint.setStrokeWidth(1.5f);
        canvas.drawLine(0f, 9f, 0f, 5.5f, paint);
        if ("pickleball".equals(sport)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff70dde1);
            canvas.drawRoundRect(-4.6f, -6.8f, 4.6f, 6.2f, 2.1f, 2.1f, paint);
        } else {
            canvas.drawOval(-4.5f, -7f, 4.5f, 7f, paint);
            paint.setColor(0xffa7dcdf);
            paint.setStrokeWidth(.55f);
            if ("padel".equals(sport)) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawOval(-4.1f, -6.5f, 4.1f, 6.5f, paint);
                paint.setColor(0xff173530);
                // x -2, 0, 2 and y -4, -1, 2 give nine holes; y 5 fails the bound of 4.
                for (int x = -2; x <= 2; x += 2) for (int y = -4; y <= 4; y += 3) canvas.drawCircle(x, y, .5f, paint);
            } else {
                for (int x = -2; x <= 2; x += 2) canvas.drawLine(x, -5.5f, x, 5.5f, paint);
                for (int y = -4; y <= 4; y += 4) canvas.drawLine(-3.5f, y, 3.5f, y, paint);
            }
        }
        // First restore undoes the racket transform and the second undoes the figure transform.
        // They match the two saves in reverse order.
        canvas.restore();
        canvas.restore();
    }

    /**
     * Delegates machine drawing to Y1MachineArt with the same placement arguments.
     */
    static void machine(Canvas canvas, float cx, float cy, float scale) { Y1MachineArt.draw(canvas, cx, cy, scale); }
}
