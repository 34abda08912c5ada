/*
 * Builds the closed set of demo training programs and checks that a program about to run is still
 * one of them. exercise() and trial() validate their input and assemble flat shots on a shared
 * base sequence. They pass the program through MachineTiming.prepare with the reference timing and
 * return its prepared training. An unsupported result throws IllegalArgumentException carrying its
 * reason. require() and remaining() guard the run: the demo must match the expected program's
 * encode() output element by element, stay flat and hold 1 to BALLS shots.
 */
package com.lordazo.app;

import java.util.Arrays;

/** Fixed demo programs of flat shots, limited to a closed set of settings. */
public final class DemoCatalog {
    /**
     * Number of shots in each exercise and the upper limit that require() accepts.
     */
    public static final int BALLS = 12;
    public static final String BUY = "https://shop.example/#buy";
    public static final String DOWNLOAD = BUY;
    public static final String TELEGRAM = "https://t.me/+EXAMPLE_INVITE";
    private DemoCatalog() { }

    public static Training exercise(boolean padel, int which, int[][] depths, String model) {
        if (which < 0 || which > 1) throw new IllegalArgumentException("Demo exercise not available");
        validate(depths);
        validateModel(model);
        Training program = base();
        program.sport = padel ? "padel" : "tennis";
        program.id = program.sport + "-demo-" + which;
        program.name = which == 0 ? "Demo \u00b7 centro / centre" : "Demo \u00b7 fondo a red / baseline to net";
        for (int index = 0; index < BALLS; index++) {
            // For exercise 1, depth steps every two balls and the side alternates. Index 5 gives
            // depth (5 / 2) % 3 = 2 and side 3, so 12 balls cover deep, mid, volley twice.
            int depth = which == 0 ? 0 : (index / 2) % 3;
            int side = which == 0 ? 2 : (index % 2 == 0 ? 1 : 3);
            // Each depths row holds the speed and angle for that depth.
            program.shots.add(shot(depth, depths[depth][0], depths[depth][1], side, model));
        }
        // The returned program is the one MachineTiming produced, not the local one built above.
        MachineTiming.Result prepared = MachineTiming.prepare(program, DefaultTiming.reference());
        if (!prepared.supported()) throw new IllegalArgumentException(prepared.reason);
        return prepared.training;
    }

    public static Training trial(int depth, int speed, int angle, String model) {
        if (depth < 0 || depth > 2) throw new IllegalArgumentException("Depth not available");
        validateModel(model);
        // Called only for its checks; its return value is not used.
        Protocol.boundedBall(model, speed, angle, 0, 5, 2, 1);
        Training program = base();
        program.name = "Demo \u00b7 prueba / test";
        program.shots.add(shot(depth, speed, angle, 2, model));
        MachineTiming.Result prepared = MachineTiming.prepare(program, DefaultTiming.reference());
        if (!prepared.supported()) throw new IllegalArgumentException(prepared.reason);
        return prepared.training;
    }

    private static Training base() {
        Training program = new Training();
        // Clearing makes sure the list holds only the shots added by the caller.
        program.shots.clear();
        program.bySequence = true;
        program.repeatUntilStopped = false;
        program.rounds = 1;
        program.restSeconds = 0;
        program.shotIntervalSeconds = 5.0;
        program.neoTiming = false;
        return program;
    }

    private static Training.Shot shot(int depth, int speed, int angle, int direction, String machineModel) {
        Training.Shot shot = new Training.Shot();
        shot.machineModel = machineModel;
        shot.speed = speed;
        shot.angle = angle;
        shot.direction = direction;
        shot.spin = 0;
        shot.spinStrength = 1;
        shot.manualSettings = true;
        // Depth 0, 1 or 2 picks kind, target row and the volley contact flag; any other depth
        // would fail on these arrays.
        shot.shotKind = new String[]{"deep", "mid", "volley"}[depth];
        shot.contactTarget = depth == 2;
        // Direction 1, 2 and 3 give target x values of 0.67, 0.50 and 0.33.
        shot.targetX = .84f - direction * .17f;
        shot.targetY = new float[]{.12f, .28f, .43f}[depth];
        return shot;
    }

    public static void validate(int[][] depths) {
        if (depths == null || depths.length != 3) throw new IllegalArgumentException("Three depth settings required");
        for (int[] depth : depths) {
            if (depth == null || depth.length != 2) throw new IllegalArgumentException("Invalid depth");
            Protocol.boundedBall("Y1", depth[0], depth[1], 0,
                    5, 2, 1);
        }
    }

    private static void validateModel(String model) {
        if (!"Y1".equals(model) && !"Y1PB".equals(model)) {
            throw new IllegalArgumentException("Unsupported machine");
        }
    }

    public static void require(Training demo, Training training) {
        // Rejects anything but a single, non-random, rest-free sequence whose shot count and
        // encoding match the expected program.
        if (demo == null || training == null || !demo.bySequence || demo.repeatUntilStopped ||
                demo.rounds != 1 || demo.restSeconds != 0 || demo.randomSides ||
                demo.shots.size() != training.shots.size() || demo.shots.size() < 1 || demo.shots.size() > BALLS ||
                !Arrays.equals(demo.encode(), training.encode())) throw new IllegalArgumentException("Only the closed demo program can run");
        for (Training.Shot shot : demo.shots) if (shot.randomSide || shot.spin != 0) throw new IllegalArgumentException("Only flat demo shots can run");
    }

    /** Copy of the demo program holding only the shots from the given index on. */
    public static Training remaining(Training demo, int fired) {
        // Checking the demo against itself applies only the structural and flat-shot rules.
        require(demo, demo);
        // With 12 shots, fired 4 keeps indices 4 to 11. Fired 12 means none remain and throws.
        if (fired < 0 || fired >= demo.shots.size()) throw new IllegalArgumentException("No pending demo feeds");
        Training remaining = demo.copy();
        remaining.shots.clear();
        for (int index = fired; index < demo.shots.size(); index++) remaining.shots.add(demo.shots.get(index).copy());
        return remaining;
    }
}
