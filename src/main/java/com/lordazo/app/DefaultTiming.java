/*
 * Supplies a built-in timing profile for the Y1 machine and chooses between it and a measured one.
 * reference() builds a new profile on every call from four fixed sample rows. effective() returns
 * a copy of the measured profile once it is usable. Otherwise it returns the reference rows
 * relabelled with the measured identity, with the measured samples added.
 */
package com.lordazo.app;

/** Built-in reference timing profile, used when no measured profile is ready. */
public final class DefaultTiming {
    private DefaultTiming() { }

    public static MachineTiming.Profile reference() {
        MachineTiming.Profile profile = new MachineTiming.Profile();
        profile.machineId = "Y1-reference";
        profile.firmware = "Reference based on 1.2.11";
        profile.factoryReference = true;
        // Each row gives shot speed, angle, spin, feed and direction, then sample count, mean,
        // min, max and deviation.
        add(profile, 5, 25, 0, 1, 2, 10, 10.9738, 10.559, 11.351, 0.20173388411469237);
        add(profile, 5, 25, 0, 5, 2, 10, 6.964999999999999, 6.647, 7.275, 0.16785172027715414);
        add(profile, 5, 25, 0, 9, 2, 11, 2.9809090909090914, 2.777, 3.212, 0.13397384720734562);
        add(profile, 7, 40, 1, 5, 4, 10, 6.9887000000000015, 6.64, 7.23, 0.15561879706513626);
        return profile;
    }

    private static void add(MachineTiming.Profile p, int speed, int angle, int spin, int feed, int direction, int samples, double mean, double min, double max, double deviation) {
        Training.Shot shot = new Training.Shot();
        shot.speed = speed;
        shot.angle = angle;
        shot.spin = spin;
        shot.feed = feed;
        shot.direction = direction;
        p.add(new MachineTiming.Sample(shot, samples, mean, min, max, deviation, 0L));
    }

    public static MachineTiming.Profile effective(MachineTiming.Profile measured) {
        // A measured profile is used as is when it is ready, when its completed count equals the
        // plan size, or when its machine id is blank.
        if (measured != null && (MachineTiming.ready(measured) ||
                MachineTiming.completed(measured) == MachineTiming.plan().size() ||
                measured.machineId.trim().isEmpty())) return measured.copy();
        MachineTiming.Profile defaults = reference();
        if (measured != null) {
            defaults.machineId = measured.machineId;
            defaults.firmware = measured.firmware;
            // Measured samples are added after the reference rows, so the result holds both.
            for (MachineTiming.Sample sample : measured.samples) defaults.add(sample);
        }
        return defaults;
    }
}
