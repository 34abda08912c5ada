/*
 * Turns a rally plan and a normalized time for one shot step into a drawable snapshot of ball,
 * player and racket, and works out how long each preview step lasts. sample checks the shot index
 * and reads the current and previous shots together with the machine and player positions. From
 * these it derives the contact, origin and recovery points, then splits t into fixed phases (run,
 * launch, bounce, contact, return, landing) to place the ball and drive the stroke. The resulting
 * Frame builds its StrokePose from the stroke progress and body offset. PreviewTiming converts the
 * shot interval, a duration multiplier and the last shot's rest into flight, step and per-second
 * countdown times. Nothing is kept between calls.
 */
package com.lordazo.app;

import java.util.Locale;

/**
 * Pure geometry/time model for the rally preview.
 */
public final class RallyMotion {
    /**
     * Phase boundaries as fractions of one step's t. sample tests them in the order LAUNCH,
     * BOUNCE, CONTACT, RETURN and divides by their gaps, so that ordering must be preserved.
     */
    private static final float RUN_START = 0.04f;
    private static final float RUN_END = 0.47f;
    private static final float LAUNCH = 0.10f;
    private static final float CONTACT = 0.52f;
    private static final float BOUNCE = 0.40f;
    private static final float RETURN = 0.60f;
    private static final float LANDED = 0.91f;

    /**
     * Immutable per-time snapshot; only sample constructs it, and the pose is derived inside the
     * constructor.
     */
    public static final class Frame {
        /** Ball position in the 0..1 court coordinate system. */
        public final float ballX;
        public final float ballY;
        /** Height above the court surface. */
        public final float ballLift;
        /** Fades in after launch and out near landing. */
        public final float ballAlpha;
        /** Player position in court coordinates. */
        public final float playerX;
        public final float playerY;
        /** 0..1 swing intensity around contact. */
        public final float swing;
        /** Keeps the leg cycle monotonic while displacement stops. */
        public final float runCycle;
        /** Unit vector for orienting legs and body while moving or recovering. */
        public final float travelDirectionX;
        public final float travelDirectionY;
        public final boolean returning;
        public final boolean running;
        public final boolean backhand;
        public final boolean leftHanded;
        public final boolean volley;
        /** 0..1 from backswing to follow-through. */
        public final float strokeProgress;
        public final StrokePose pose;
        /** 0..1 while the ball bounces; -1 otherwise. */
        public final float bounceRipple;

        /**
         * bodyOffsetX is not stored as a field; it only feeds the StrokePose.
         */
        private Frame(float ballX, float ballY, float ballLift,
                      float ballAlpha, float playerX, float playerY,
                      float swing, float runCycle, float travelDirectionX,
                      float travelDirectionY, boolean returning,
                      boolean running, boolean backhand,
                      boolean leftHanded, boolean volley, float strokeProgress,
                      float bodyOffsetX, float bounceRipple) {
            this.ballX = ballX;
            this.ballY = ballY;
            this.ballLift = ballLift;
            this.ballAlpha = ballAlpha;
            this.bounceRipple = bounceRipple;
            this.playerX = playerX;
            this.playerY = playerY;
            this.swing = swing;
            this.runCycle = runCycle;
            this.travelDirectionX = travelDirectionX;
            this.travelDirectionY = travelDirectionY;
            this.returning = returning;
            this.running = running;
            this.backhand = backhand;
            this.leftHanded = leftHanded;
            this.volley = volley;
            this.strokeProgress = strokeProgress;
            pose = new StrokePose(backhand, leftHanded, volley,
                    strokeProgress, bodyOffsetX);
        }
    }

    /** Bilateral upper-body pose in stick-figure pixels. */
    public static final class StrokePose {
        public final float bodyX;
        public final float bodyY;
        public final float shoulderX;
        public final float shoulderY;
        public final float otherShoulderX;
        public final float otherShoulderY;
        public final float racketX;
        public final float racketY;
        public final float racketAngle;
        public final float handX;
        public final float handY;
        public final float elbowX;
        public final float elbowY;
        public final float otherHandX;
        public final float otherHandY;
        public final float otherElbowX;
        public final float otherElbowY;
        public final boolean twoHands;

        /**
         * face is -1 for right-handers and +1 for left-handers, and hitbackSide flips it for a
         * backhand. Right-handed forehand at progress 0: racket (-7, -11) at 25°, at 0.5 it is (0,
         * 0) at 0°, at 1 it is (12, -18) at -32°. Both branches reach zero at 0.5, so the racket
         * passes contact without a jump.
         */
        private StrokePose(boolean backhand, boolean leftHanded,
                           boolean volley, float strokeProgress,
                           float bodyOffsetX) {
            float face = leftHanded ? 1f : -1f;
            float hitbackSide = backhand ? -face : face;
            float progress = unit(strokeProgress, 0f);
            // Volleys shrink every racket excursion to 55%.
            float punch = volley ? 0.55f : 1f;
            bodyX = bodyOffsetX;
            bodyY = 0f;
            twoHands = backhand;

            shoulderX = bodyX + face * 3f;
            // Shoulders tilt in opposite directions by up to 2.5 units and are level at -3 at
            // contact (progress 0.5).
            shoulderY = -3f + (progress - 0.5f) * (backhand ? 5f : -5f);
            otherShoulderX = bodyX - face * 3f;
            otherShoulderY = -3f - (progress - 0.5f)
                    * (backhand ? 5f : -5f);

            // Preparation eases out over the first half, the follow-through
            // eases in over the second half.
            float swing = progress <= 0.5f
                    ? smooth(progress * 2f)
                    : smooth((progress - 0.5f) * 2f);
            double radians;
            if (progress <= 0.5f) {
                float preparation = 1f - swing;
                racketX = hitbackSide * (backhand ? 4f : 7f)
                        * punch * preparation;
                racketY = -11f * punch * preparation;
                racketAngle = -hitbackSide * 25f * punch * preparation;
            } else {
                racketX = -hitbackSide * 12f * punch * swing;
                racketY = -18f * punch * swing;
                racketAngle = hitbackSide * 32f * punch * swing;
            }
            radians = Math.toRadians(racketAngle);
            // The hand sits 9 units along the handle direction given by racketAngle; at 0° that is
            // straight below the racket point.
            handX = racketX - (float) Math.sin(radians) * 9f;
            handY = racketY + (float) Math.cos(radians) * 9f;

            // On a backhand both hands hold the racket; otherwise the free
            // arm swings back for balance.
            if (backhand) {
                elbowX = bodyX + face * (progress * 3f + 1f);
                elbowY = progress * 2f + 3f;
                // The second backhand hand grips 6 units along the same handle, between the racket
                // point and the first hand.
                otherHandX = racketX - (float) Math.sin(radians) * 6f;
                otherHandY = racketY + (float) Math.cos(radians) * 6f;
                otherElbowX = bodyX - face * (6f - progress * 2f);
                otherElbowY = 2f;
            } else {
                elbowX = bodyX + face * (8f - progress * 3f);
                elbowY = 3f + progress * 5f;
                // The free arm pulls back by up to 3 units as the stroke advances.
                float freeBack = progress * 3f;
                otherElbowX = bodyX - face * (8f + progress * 2f);
                otherElbowY = -1f - freeBack;
                otherHandX = bodyX - face * (10f + freeBack);
                otherHandY = -9f - freeBack;
            }
        }
    }

    /** Step timing for the rally preview, including the rest after the last shot. */
    public static final class PreviewTiming {
        /**
         * Length of one displayed countdown second, scaled by the speed multiplier.
         */
        private final long restSecondMillis;
        public final long flightMillis;
        public final long stepMillis;
        private final boolean hasRest;

        /**
         * Worked example: interval 5 s, speed 1, last shot with 3 s rest gives shot 5000,
         * flightMillis min(5000, 2600) = 2600, and stepMillis 3·1000 + 2600 = 5600. speed
         * multiplies every duration, is clamped to 0.1..10, and falls back to 1 when it is not
         * finite. The interval is clamped to 3..30 s.
         */
        public PreviewTiming(Training training, int index, float speed) {
            double interval = training.shotIntervalSeconds;
            if (training.neoTiming || !Double.isFinite(interval)
                    || interval <= 0d) {
                interval = Training.DEFAULT_INTERVAL_SECONDS;
            }
            double safeSpeed = Float.isFinite(speed)
                    ? Math.max(0.1d, Math.min(10f, speed)) : 1d;
            restSecondMillis = Math.round(safeSpeed * 1_000d);
            long shot = Math.round(Math.max(3d,
                    Math.min(30d, interval)) * 1_000d * safeSpeed);
            flightMillis = Math.min(shot, Math.round(safeSpeed * 2_600d));
            int total = training.shots.size();
            // Rest applies only to the final shot and is clamped to 0..MAX_REST_SECONDS. When
            // present, it replaces the shot length rather than adding to it.
            int rest = index == total - 1
                    ? Math.max(0, Math.min(Training.MAX_REST_SECONDS, training.restSeconds)) : 0;
            stepMillis = rest > 0
                    ? rest * restSecondMillis + flightMillis : shot;
            hasRest = rest > 0;
        }

        /**
         * Rounds the remaining rest up to whole seconds. With step 5600 and flight 2600, elapsed
         * 2600 yields 3, elapsed 3600 yields 2 and elapsed 4601 yields 1, so the countdown never
         * shows 0 while resting.
         */
        public int restRemaining(long elapsed) {
            if (!hasRest || elapsed < flightMillis || elapsed >= stepMillis) {
                return 0;
            }
            return (int) ((stepMillis - elapsed + restSecondMillis - 1L)
                    / restSecondMillis);
        }

        /**
         * Delay until the next visible change. During flight it returns the smaller of remainder
         * and the time to the flight's end. During rest it returns the time until the shown second
         * drops; for example, elapsed 3000 with 3 s left gives boundary 3600 and a delay of 600.
         * Otherwise it returns the time to the step's end, but at least 1 ms.
         */
        public long nextTick(long elapsed, long remainder) {
            if (elapsed < flightMillis) {
                return Math.min(remainder, flightMillis - elapsed);
            }
            int seconds = restRemaining(elapsed);
            if (seconds > 0) {
                long boundary = stepMillis - (seconds - 1) * restSecondMillis;
                return boundary - elapsed;
            }
            return Math.max(1L, stepMillis - elapsed);
        }
    }

    private RallyMotion() {}

    /**
     * Same as the full overload with a right-handed player.
     */
    public static Frame sample(Training training, int index, float t,
                               boolean firstShotFromBaseline) {
        return sample(training, index, t, firstShotFromBaseline, false);
    }

    /**
     * Throws IllegalArgumentException for a null or empty rally, an out-of-range index or a null
     * shot. t outside 0..1 is clamped and NaN becomes 0.
     */
    public static Frame sample(Training training, int index, float t,
                               boolean firstShotFromBaseline,
                               boolean leftHanded) {
        if (training == null || training.shots.isEmpty()) {
            throw new IllegalArgumentException("A rally needs at least one shot");
        }
        if (index < 0 || index >= training.shots.size()) {
            throw new IllegalArgumentException("Shot index outside the rally");
        }
        Training.Shot current = training.shots.get(index);
        // Wraps around, so shot 0's previous shot is the last one and the rally can loop.
        Training.Shot previous = training.shots.get(
                (index + training.shots.size() - 1) % training.shots.size());
        if (current == null || previous == null) {
            throw new IllegalArgumentException("A rally shot cannot be null");
        }

        t = unit(t, 0f);
        float machineX = unit(training.machineX, 0.5f);
        // Missing machine coordinates fall back to centre width near one baseline. The player's
        // default y is the opposite end.
        float machineY = unit(training.machineY, 0.97f);
        boolean topMachine = machineY >= 0.5f;
        float playerNaturalY = unit(training.playerY, topMachine ? 0.08f : 0.92f);
        boolean topPlayer = playerNaturalY < 0.5f;
        // Player and machine stand on the same half of the court.
        boolean sameSide = topPlayer == (machineY < 0.5f);

        float targetX = unit(current.targetX, 0.5f);
        // receiverY clamps the landing spot into the receiving half (at most 0.49 or at least
        // 0.51). serviceTargetY keeps the raw value, defaulting to 0.23.
        float targetY = receiverY(current.targetY, topMachine,
                topMachine ? 0.23f : 0.77f);
        float serviceTargetY = unit(current.targetY, 0.23f);
        String style = current.kind();
        boolean volley = style.equals("volley");
        boolean lob = style.equals("lob");
        // Only shots across the net that are not volleys bounce before contact.
        boolean groundShot = !sameSide && !volley;

        // Contact point: near the landing spot, or the player's own spot on
        // a same-side exchange.
        float strikeX;
        float strikeY;
        if (!sameSide) {
            strikeX = targetX;
            strikeY = impactY(targetY, topMachine, volley);
        } else {
            strikeX = unit(training.playerX, 0.8f);
            strikeY = receiverY(playerNaturalY, topPlayer, playerNaturalY);
        }

        float originX;
        float originY;
        if (!sameSide) {
            // The first shot can start from the player's configured spot. Otherwise the run starts
            // at the previous shot's contact point, derived exactly as strikeX/strikeY are for the
            // current one.
            originX = (index == 0 && firstShotFromBaseline)
                    ? unit(training.playerX, 0.8f)
                    : unit(previous.targetX, 0.5f);
            originY = (index == 0 && firstShotFromBaseline)
                    ? receiverY(training.playerY, topMachine,
                    topMachine ? 0.08f : 0.92f)
                    : impactY(receiverY(previous.targetY, topMachine,
                    topMachine ? 0.23f : 0.77f), topMachine,
                    previous.kind().equals("volley"));
        } else {
            // The player already stands at the contact point.
            originX = strikeX;
            originY = strikeY;
        }
        // The first shot starts from the player's position, every later shot
        // travels from the previous contact point to the new one.
        float travelT = unit((t - RUN_START) / (RUN_END - RUN_START), 0f);
        float eased = smooth(travelT);
        float playerX = lerp(originX, strikeX, eased);
        float playerY = lerp(originY, strikeY, eased);
        float travelDistance = distance(originX, originY, strikeX, strikeY);
        // Leg cycles scale with distance: a distance of 0.3 gives ceil(2.4) = 3 strides, so
        // runCycle runs 0..3. The count is clamped to 1..6.
        int strides = Math.max(1, Math.min(6,
                (int) Math.ceil(travelDistance * 8f)));

        // The return mirrors the contact across the width and lands 0.10 short of the machine,
        // bounded to 0.58 or 0.42. For example, machineY 0.97 gives 0.87.
        float recoveryX = 1f - strikeX;
        float recoveryY = topMachine
                ? Math.max(0.58f, machineY - 0.10f)
                : Math.min(0.42f, machineY + 0.10f);
        // If the returned ball would land on the machine, shift it sideways.
        if (Math.abs(recoveryX - machineX) < 0.18f
                && Math.abs(recoveryY - machineY) < 0.13f) {
            // Example: machine at x 0.5 with recoveryX 0.5 moves the landing to 0.75, on the side
            // away from the machine.
            float passBehind = machineX <= 0.5f ? 0.25f : -0.25f;
            recoveryX = unit(machineX + passBehind, 0.5f);
        }
        if (sameSide) {
            // On a same-side exchange the return lands on the shot's target.
            recoveryX = targetX;
            recoveryY = serviceTargetY;
        }
        boolean returning = t >= RETURN;

        float ballX;
        float ballY;
        float ballLift = 0f;
        // Peak height of the incoming ball arc; lobs rise highest.
        float peakT = groundShot ? 0.78f : 0.64f;
        float peakLift = lob ? 1f : peakT;
        float ballVelocityX;
        float ballVelocityY;
        // Before launch the ball waits at the machine, but its velocity already points at the
        // contact so the direction vector is defined.
        if (t < LAUNCH) {
            ballX = machineX;
            ballY = machineY;
            ballVelocityX = strikeX - machineX;
            ballVelocityY = strikeY - machineY;
        } else if (groundShot && t < BOUNCE) {
            float p = (t - LAUNCH) / (BOUNCE - LAUNCH);
            ballX = lerp(machineX, strikeX, p);
            ballY = lerp(machineY, targetY, p);
            ballLift = arc(p, peakLift);
            ballVelocityX = strikeX - machineX;
            ballVelocityY = targetY - machineY;
        } else if (groundShot && t < CONTACT) {
            float p = (t - BOUNCE) / (CONTACT - BOUNCE);
            ballX = strikeX;
            ballY = lerp(targetY, strikeY, p);
            ballLift = arc(p, lob ? 0.35f : 0.22f);
            ballVelocityX = 0f;
            ballVelocityY = topMachine ? -1f : 1f;
        } else if (t < CONTACT) {
            float p = (t - LAUNCH) / (CONTACT - LAUNCH);
            ballX = lerp(machineX, strikeX, p);
            ballY = lerp(machineY, strikeY, p);
            ballLift = arc(p, peakLift);
            ballVelocityX = strikeX - machineX;
            ballVelocityY = strikeY - machineY;
        } else if (t < RETURN) {
            ballX = strikeX;
            ballY = strikeY;
            ballVelocityX = recoveryX - strikeX;
            ballVelocityY = recoveryY - strikeY;
        } else {
            // p is clamped, so after LANDED the ball rests at the recovery point. The return arc
            // is a fixed 0.65-high sine.
            float p = unit((t - RETURN) / (LANDED - RETURN), 0f);
            ballX = lerp(strikeX, recoveryX, p);
            ballY = lerp(strikeY, recoveryY, p);
            ballLift = (float) Math.sin(p * Math.PI) * 0.65f;
            ballVelocityX = recoveryX - strikeX;
            ballVelocityY = recoveryY - strikeY;
        }

        float velocityLength = (float) Math.sqrt(
                ballVelocityX * ballVelocityX + ballVelocityY * ballVelocityY);
        // A zero-length velocity falls back to straight up or down the court, toward the side
        // topMachine selects.
        float dirX = velocityLength > 0.00001f
                ? ballVelocityX / velocityLength : 0f;
        float dirY = velocityLength > 0.00001f
                ? ballVelocityY / velocityLength : (topMachine ? -1f : 1f);

        // A compact swing centred just after contact.
        float swing = 0f;
        // Half-sine lasting 0.16 of t, from 0.48 to 0.64, peaking at 1 at t = 0.56 just after
        // contact.
        if (t >= CONTACT - 0.04f && t <= 0.64f) {
            swing = (float) Math.sin((t - (CONTACT - 0.04f)) * Math.PI / 0.16f);
        }
        float strokeProgress;
        // The backswing climbs 0..0.5 over 0.36–0.52, holds at 0.5 until RETURN, then the
        // follow-through reaches 1 at 0.78.
        if (t < CONTACT) {
            strokeProgress = smooth(unit((t - 0.36f)
                    / (CONTACT - 0.36f), 0f)) * 0.5f;
        } else if (t <= RETURN) {
            strokeProgress = 0.5f;
        } else {
            strokeProgress = 0.5f + smooth(unit((t - RETURN) / 0.18f, 0f)) * 0.5f;
        }

        boolean backhand = isBackhand(training, current, leftHanded);
        float currentBodyOffset = bodyOffset(backhand, leftHanded);
        // A first shot from the baseline starts from a neutral body offset of 0 instead of the
        // previous shot's stance.
        float previousBodyOffset = index == 0 && firstShotFromBaseline
                ? 0f
                : bodyOffset(isBackhand(training, previous, leftHanded),
                leftHanded);
        float bodyOffset = lerp(previousBodyOffset, currentBodyOffset, eased);
        // The ball fades in over t 0.10–0.13 and out over 0.86–0.94.
        float alpha = smooth(unit((t - LAUNCH) / 0.03f, 0f))
                * (1f - smooth(unit((t - 0.86f) / 0.08f, 0f)));
        float bounceRipple = groundShot && t >= BOUNCE && t < CONTACT
                ? (t - BOUNCE) / (CONTACT - BOUNCE)
                : -1f;
        // Lift and swing are floored at 0. running is true only when there is distance to cover
        // and t lies strictly inside the run window.
        return new Frame(ballX, ballY, Math.max(0f, ballLift),
                alpha,
                playerX, playerY, Math.max(0f, swing),
                (travelT * strides), dirX, dirY, returning,
                travelDistance > 0.0001f && t > RUN_START && t < RUN_END,
                backhand, leftHanded, volley, strokeProgress, bodyOffset,
                bounceRipple);
    }

    /**
     * Example: target 0.23 with topMachine gives 0.195; the result is clamped to 0..1.
     */
    private static float impactY(float targetY, boolean topMachine,
                                 boolean volley) {
        if (volley) {
            return targetY;
        }
        // Hit from the player's side of the landing point.
        return unit(targetY + (topMachine ? -0.035f : 0.035f), targetY);
    }

    /**
     * Parabola that is 0 at p = 0 and p = 1 and equals strength at p = 0.5.
     */
    private static float arc(float p, float strength) {
        return strength * 4f * p * (1f - p);
    }

    /**
     * ±14: +14 for a right-handed forehand or a left-handed backhand, -14 for the other two.
     */
    private static float bodyOffset(boolean backhand, boolean leftHanded) {
        return (backhand ? 1 : -1) * (leftHanded ? 1 : -1) * 14f;
    }

    /**
     * A NaN y takes the fallback before the half clamp.
     */
    private static float receiverY(float y, boolean topMachine, float fallback) {
        y = unit(y, fallback);
        return topMachine ? Math.min(0.49f, y) : Math.max(0.51f, y);
    }

    /**
     * Signed lateral offset that keeps the body clear of a contact point;
     * zero on non-finite input or a non-positive scale.
     */
    public static float bodyClearance(float start, float end, float scale,
                                      float margin, boolean leftHanded) {
        // Non-positive scale would divide by zero or flip the sign, hence the early 0.
        // Right-handed the result is never negative, left-handed never positive; a negative margin
        // counts as 0.
        if (!Float.isFinite(start) || !Float.isFinite(end)
                || !Float.isFinite(scale) || scale <= 0f
                || !Float.isFinite(margin)) {
            return 0f;
        }
        float safeMargin = Math.max(0f, margin);
        return leftHanded
                ? Math.min(0f, (end - safeMargin - start) / scale - 26f)
                : Math.max(0f, (end + safeMargin - start) / scale + 21f);
    }

    /**
     * Decides in order: keywords in the shot name (the backhand words win if both appear), then
     * the training preset, then geometry. Example, right-handed: target 0.6 gives offset 0.1 >
     * 0.025, so backhand. A target at 0.51 is instead measured from the player's x.
     */
    private static boolean isBackhand(Training training, Training.Shot shot,
                                      boolean leftHanded) {
        String name = plain(shot.name);
        boolean backhand = name.contains("reves") || name.contains("backhand");
        boolean forehand = name.contains("derecha") || name.contains("forehand");
        if (backhand || forehand) {
            return backhand;
        }
        String preset = plain(training.presetKind);
        if (preset.equals("reves")) {
            return true;
        }
        if (preset.equals("derecha")) {
            return false;
        }

        // Classify by the target's side of the court centre; near the centre,
        // use its side relative to the player instead.  Ambiguous cases count
        // as forehand.
        float offset = unit(shot.targetX, 0.5f) - 0.5f;
        if (Math.abs(offset) < 0.025f) {
            offset = unit(shot.targetX, 0.5f) - unit(training.playerX, 0.5f);
        }
        return leftHanded ? offset < -0.025f : offset > 0.025f;
    }

    private static String plain(String s) {
        // Lowercases with the root locale and folds é to e, so accented and plain spellings match
        // the same keywords.
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replace('é', 'e');
    }

    /**
     * Clamps to 0..1; NaN takes the fallback and infinities clamp to 0 or 1.
     */
    private static float unit(float v, float fallback) {
        if (Float.isNaN(v)) {
            return fallback;
        }
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Smoothstep for inputs in 0..1: 0 → 0, 0.5 → 0.5, 1 → 1, with zero slope at both ends.
     */
    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    private static float lerp(float a, float b, float p) {
        return a + (b - a) * p;
    }

    /**
     * Straight-line distance in court units.
     */
    private static float distance(float ax, float ay, float bx, float by) {
        float dx = bx - ax;
        float dy = by - ay;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
