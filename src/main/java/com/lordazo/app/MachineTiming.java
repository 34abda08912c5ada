/*
 * Calibrates how long the machine takes between balls and turns those measurements into per-shot
 * intervals. Timing samples live in a Profile keyed by each shot configuration's timing signature,
 * and plan() and advancedPlan() list the configurations to measure. model() requires stable
 * baselines at feeds 1, 5 and 9 and fits a line that falls as feed rises, then checks it against
 * probes that use other speed, angle, spin and direction settings. estimate() prefers an exact
 * stable sample, then the line or, after a full advanced calibration, the measured baseline of the
 * same feed. prepare() copies a training with its timings cleared and times each shot either at
 * its own feed or at the feed whose interval lies within 0.3 s of a requested one.
 */
package com.lordazo.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Timing profile of the machine and the shot intervals estimated from it. */
public final class MachineTiming {
    /**
     * Cap on distinct configurations per profile; Profile.add refuses a new one beyond it, and
     * identified() rejects a profile whose public list was filled past it.
     */
    public static final int MAX_SAMPLES = 256;
    /**
     * Slack added to threshold comparisons so values sitting exactly on a limit are not rejected
     * by rounding.
     */
    private static final double EPS = 1e-9;

    private MachineTiming() {}

    /** Minimum calibration: feeds 1, 5 and 9 plus one check of feed 5 with another configuration. */
    public static List<Probe> plan() {
        List<Probe> out = new ArrayList<>();
        int[] feeds = {1, 5, 9};
        // Indexes come from out.size(), so each probe's index equals its position;
        // recommendedProbeIndex returns it and next() shows it as index + 1 of 4.
        for (int feed : feeds) out.add(new Probe(out.size(), "Ritmo " + feed, baseline(feed)));
        // Repeats feed 5 with other speed, angle, spin and direction; model() compares it with the
        // feed 5 prediction to see whether those settings change the interval.
        out.add(new Probe(out.size(), "Comprobar ritmo 5 · liftado",
                configuration(7, 40, 1, 5, 4)));
        return Collections.unmodifiableList(out);
    }

    /** Full calibration: all nine feeds plus three checks with other configurations. */
    public static List<Probe> advancedPlan() {
        List<Probe> out = new ArrayList<>();
        for (int feed = 1; feed <= 9; feed++) {
            // Entries 0 to 8 are baseline(feed) for feeds 1 to 9. model() and advancedReady() treat
            // index 9 onward as the checks.
            out.add(new Probe(out.size(), "Ritmo " + feed, configuration(5, 25, 0, feed, 2)));
        }
        // advancedReady() compares each of these checks with the baseline of the same feed, and
        // model() compares them with the line's prediction.
        out.add(new Probe(out.size(), "Comprobar ritmo 3 · potencia baja",
                configuration(2, 10, 0, 3, 0)));
        out.add(new Probe(out.size(), "Comprobar ritmo 6 · liftado",
                configuration(7, 40, 1, 6, 4)));
        out.add(new Probe(out.size(), "Comprobar ritmo 9 · cortado",
                configuration(7, 10, -1, 9, 0)));
        return Collections.unmodifiableList(out);
    }

    /**
     * Matches by timing signature, not identity; if several samples share one, the last wins. The
     * caller gets a copy, and a null or unidentified profile gives null.
     */
    public static Sample find(Profile profile, Training.Shot configuration) {
        if (!identified(profile) || configuration == null) return null;
        String key = configuration.timingSignature();
        Sample found = null;
        for (Sample sample : profile.samples) {
            if (sample != null && sample.configuration.timingSignature().equals(key)) found = sample;
        }
        return found == null ? null : found.copy();
    }

    /**
     * Counts the four minimum-plan probes that have any sample, stable or not.
     */
    public static int completed(Profile profile) {
        int completed = 0;
        for (Probe probe : plan()) {
            if (find(profile, probe.configuration) != null) completed++;
        }
        return completed;
    }

    public static boolean ready(Profile profile) { return model(profile).ready(); }

    public static String problem(Profile profile) { return model(profile).reason; }

    /** Index of the probe to run next. */
    public static int recommendedProbeIndex(Profile profile) {
        Model model = model(profile);
        // A usable model needs no further probe, so 0 is returned.
        if (model.ready()) return 0;
        // Any minimum-plan probe, the check included, that is missing or unstable comes first; an
        // unidentified profile stops here at probe 0 because find() returns null.
        for (Probe probe : plan()) if (!stable(find(profile, probe.configuration))) return probe.index;
        // Probes 0 to 3 are all stable at this point, so these three lookups are non-null.
        double one = find(profile, baseline(1)).mean;
        double five = find(profile, baseline(5)).mean;
        double nine = find(profile, baseline(9)).mean;
        // Strictly falling from feed 1 to 9, with feed 5 within tolerance of the midpoint: 3.0,
        // 2.2 and 1.4 s pass, as (3.0 + 1.4) / 2 = 2.2.
        boolean linear = one > five + EPS && five > nine + EPS
                && Math.abs(five - (one + nine) / 2.0) <= tolerance(five) + EPS;
        if (linear) {
            for (int feed = 1; feed <= 9; feed++) {
                Sample sample = find(profile, baseline(feed));
                // A stable baseline off the line sends the user back to remeasuring; otherwise the
                // check probe, index 3, is suggested.
                if (stable(sample) && Math.abs(sample.mean - predict(model.intercept, model.slope, feed))
                        > tolerance(sample.mean) + EPS) return 1;
            }
            return 3;
        }
        return 1;
    }

    /**
     * Null is never stable. Range must stay within the larger of 0.6 s and 12% of the mean, and
     * deviation within the larger of 0.15 s and 5%: a 2 s mean allows 0.6 and 0.15 s, a 10 s mean
     * 1.2 and 0.5 s.
     */
    public static boolean stable(Sample sample) {
        return sample != null
                && sample.maximum - sample.minimum <= Math.max(0.6, sample.mean * 0.12) + EPS
                && sample.deviation <= Math.max(0.15, sample.mean * 0.05) + EPS;
    }

    public static Model model(Profile profile) {
        // A null profile passes both guards and fails at the first find(), so it gets the
        // next-probe message for feed 1 rather than an invalid-profile one.
        if (profile != null && !identified(profile)) return noModel("El perfil de tiempos no es válido. Revísalo en Y1.");
        if (profile != null) {
            for (Sample sample : profile.samples) {
                if (sample == null) return noModel("Hay una medida de tiempo vacía. Revísala en Y1.");
            }
        }
        List<Probe> base = plan();
        // Probes 0 to 2 are the feed 1, 5 and 9 baselines; each must be present and stable before
        // a line is fitted.
        for (int i = 0; i < 3; i++) {
            Probe probe = base.get(i);
            Sample sample = find(profile, probe.configuration);
            if (sample == null) return noModel(next(probe));
            if (!stable(sample)) return noModel(variable(probe));
        }
        Sample one = find(profile, baseline(1));
        Sample five = find(profile, baseline(5));
        Sample nine = find(profile, baseline(9));
        // The line runs through the feed 1 and feed 9 means, eight steps apart: 3.0 and 1.4 s give
        // slope 0.2 and intercept 1.2, so predict(5) = 1.2 + 0.2 × 5 = 2.2.
        double slope = (one.mean - nine.mean) / 8.0;
        double intercept = nine.mean - slope;
        boolean linear = Double.isFinite(slope) && slope > EPS
                && one.mean > five.mean + EPS && five.mean > nine.mean + EPS;
        // Residual starts as feed 5's miss and grows to the worst miss of any stable baseline;
        // feeds 1 and 9 lie on the line by construction.
        double checkError = Math.abs(five.mean - predict(intercept, slope, 5));
        String reason = linear ? "" : "Los ritmos no siguen un orden consistente. Repite los ritmos 1, 5 y 9 o usa las pruebas avanzadas.";
        for (int feed = 1; feed <= 9; feed++) {
            double predicted = predict(intercept, slope, feed);
            Sample sample = find(profile, baseline(feed));
            // An out-of-range prediction overwrites any earlier reason, while a misfit sets one
            // only when none exists, so the lowest misfitting feed is named.
            if (!seconds(predicted)) {
                reason = "La relación de tiempos no permite estimar todos los ritmos. Revisa las pruebas en Y1.";
            }
            if (stable(sample)) {
                double error = Math.abs(sample.mean - predicted);
                checkError = Math.max(checkError, error);
                if (error > tolerance(sample.mean) + EPS && reason.isEmpty()) {
                    reason = "El ritmo " + feed + " no encaja con la relación medida. Repite esa prueba o usa las pruebas avanzadas.";
                }
            }
        }

        Probe check = base.get(3);
        Sample checkSample = find(profile, check.configuration);
        boolean calibrated = advancedReady(profile);
        if (checkSample != null) {
            if (!stable(checkSample)) return new Model(intercept, slope, checkError, false, variable(check));
            // After a full calibration the check is held against the measured feed 5 mean rather
            // than the line, because estimates then use measured baselines.
            double expected = calibrated ? five.mean : predict(intercept, slope, 5);
            if (Math.abs(checkSample.mean - expected) > tolerance(expected) + EPS) {
                return new Model(intercept, slope, checkError, false, changed(check));
            }
        }
        // A passed full calibration makes the model ready but unfitted even when the baselines are
        // not linear; estimate() then reads each feed's measured baseline.
        if (calibrated) return new Model(intercept, slope, checkError, false, "");
        if (!reason.isEmpty()) return new Model(intercept, slope, checkError, false, reason);
        // Without the full calibration the check probe is required before the model can be used.
        if (checkSample == null) return new Model(intercept, slope, checkError, false, next(check));

        List<Probe> advanced = advancedPlan();
        // Advanced checks are optional here: missing or unstable ones are skipped, but a stable
        // one off the line blocks the model.
        for (int i = 9; i < advanced.size(); i++) {
            Probe probe = advanced.get(i);
            Sample sample = find(profile, probe.configuration);
            if (stable(sample) && Math.abs(sample.mean
                    - predict(intercept, slope, probe.configuration.feed)) > tolerance(sample.mean) + EPS) {
                return new Model(intercept, slope, checkError, false, changed(probe));
            }
        }
        return new Model(intercept, slope, checkError, true, "");
    }

    public static Estimate estimate(Profile profile, Training.Shot shot) {
        return estimate(profile, shot, model(profile));
    }

    /**
     * An exact sample of the shot's configuration beats the model, and an unstable exact sample
     * yields null rather than falling back to the model.
     */
    private static Estimate estimate(Profile profile, Training.Shot shot, Model model) {
        if (shot == null || !identified(profile)) return null;
        try { shot.encode(); } catch (IllegalArgumentException invalid) { return null; }
        Sample exact = find(profile, shot);
        if (exact != null) {
            return stable(exact) ? new Estimate(exact.mean,
                    !profile.factoryReference || exact.timestampMillis > 0L) : null;
        }
        if (!model.ready()) return null;
        if (model.fitted) {
            // Uses only the feed, which model() allows only after the check probes agreed; a feed
            // outside 1 to 9 predicts NaN and gives null.
            double value = predict(model.intercept, model.slope, shot.feed);
            return seconds(value) ? new Estimate(value, false) : null;
        }
        // A ready unfitted model arises only after a full calibration, so every baseline for feeds
        // 1 to 9 is stable here.
        Sample baseline = find(profile, baseline(shot.feed));
        return stable(baseline) ? new Estimate(baseline.mean, false) : null;
    }

    private static boolean advancedReady(Profile profile) {
        List<Probe> advanced = advancedPlan();
        // All twelve advanced probes must be stable, which keeps the lookups below non-null.
        for (Probe probe : advanced) if (!stable(find(profile, probe.configuration))) return false;
        for (int i = 9; i < advanced.size(); i++) {
            Probe probe = advanced.get(i);
            Sample sample = find(profile, probe.configuration);
            Sample base = find(profile, baseline(probe.configuration.feed));
            // Each check must sit within the larger of 0.3 s and 6% of its baseline mean: 0.3 s
            // for a 2 s baseline, 0.6 s for a 10 s one.
            if (Math.abs(sample.mean - base.mean) > Math.max(0.3, base.mean * 0.06) + EPS) return false;
        }
        return true;
    }

    private static Model noModel(String reason) {
        return new Model(Double.NaN, Double.NaN, Double.NaN, false, reason);
    }

    private static double predict(double intercept, double slope, int feed) {
        // Feed counts down from 10, so feed 9 gives intercept + slope and feed 1 gives intercept +
        // 9 × slope.
        return feed < 1 || feed > 9 ? Double.NaN : intercept + slope * (10 - feed);
    }

    /**
     * 0.3 s up to a 7.5 s interval, then 4%: 0.4 s at 10 s.
     */
    private static double tolerance(double seconds) { return Math.max(0.3, seconds * 0.04); }

    private static String next(Probe probe) {
        return "Siguiente prueba: " + probe.label + " (" + (probe.index + 1) + " de 4).";
    }

    private static String variable(Probe probe) {
        return "Repite " + probe.label + ": los intervalos varían demasiado. La medida anterior sigue guardada.";
    }

    private static String changed(Probe probe) {
        return "Repite " + probe.label + ": el tiempo cambia con la potencia, altura o efecto. "
                + "Sólo se usarán configuraciones medidas exactamente.";
    }

    public static final class Probe {
        public final int index;
        public final String label;
        private final Training.Shot configuration;

        private Probe(int index, String label, Training.Shot configuration) {
            this.index = index;
            this.label = label;
            // Copied in and out by shot() so callers cannot alter the plan's configurations.
            this.configuration = configuration.copy();
        }

        public Training.Shot shot() { return configuration.copy(); }
    }

    public static final class Profile {
        public String machineId = "";
        public String firmware = "";
        public boolean factoryReference = false;
        /**
         * Public and mutable: add() keeps signatures unique and enforces the cap, but direct edits
         * can add null entries, which model() reports, or exceed the cap, which identified()
         * rejects.
         */
        public final List<Sample> samples = new ArrayList<>();

        public Profile copy() {
            Profile out = new Profile();
            out.machineId = machineId;
            out.firmware = firmware;
            out.factoryReference = factoryReference;
            for (Sample sample : samples) {
                // A null entry aborts the whole copy instead of being skipped.
                if (sample == null) throw new IllegalArgumentException("Hay una medida de tiempo vacía");
                out.samples.add(sample.copy());
            }
            return out;
        }

        public void add(Sample sample) {
            if (sample == null) throw new IllegalArgumentException("Falta la medida de tiempo");
            String signature = sample.configuration.timingSignature();
            // A configuration measured again replaces its old sample in place, so repeating a
            // probe never hits the cap.
            for (int i = 0; i < samples.size(); i++) {
                if (samples.get(i) != null
                        && samples.get(i).configuration.timingSignature().equals(signature)) {
                    samples.set(i, sample.copy());
                    return;
                }
            }
            if (samples.size() >= MAX_SAMPLES) {
                throw new IllegalArgumentException("El perfil ya contiene 256 configuraciones distintas. "
                        + "Puedes repetir una prueba guardada; las medidas anteriores se conservan.");
            }
            samples.add(sample.copy());
        }
    }

    public static final class Sample {
        private final Training.Shot configuration;
        public final int count;
        public final double mean;
        public final double minimum;
        public final double maximum;
        public final double deviation;
        public final long timestampMillis;

        public Sample(Training.Shot configuration, int count, double mean, double minimum,
                double maximum, double deviation, long timestampMillis) {
            if (configuration == null) {
                throw new IllegalArgumentException("Falta la configuración medida");
            }
            // Called only to validate; an invalid configuration throws IllegalArgumentException,
            // which estimate() and prepare() also rely on.
            configuration.encode();
            // Needs 9 to 10000 intervals, every statistic within 0.05 to 120 s, minimum ≤ mean ≤
            // maximum, and deviation no larger than the range.
            if (count < 9 || count > 10000
                    || !seconds(mean) || !seconds(minimum) || !seconds(maximum)
                    || minimum > mean + EPS || mean > maximum + EPS
                    || !Double.isFinite(deviation) || deviation < 0.0 || deviation > 120.0
                    || deviation > maximum - minimum + EPS || timestampMillis < 0L) {
                throw new IllegalArgumentException("Estadísticas de tiempo no válidas");
            }
            this.configuration = configuration.copy();
            this.count = count;
            this.mean = mean;
            this.minimum = minimum;
            this.maximum = maximum;
            this.deviation = deviation;
            this.timestampMillis = timestampMillis;
        }

        public Training.Shot shot() { return configuration.copy(); }

        private Sample copy() {
            // Goes through the constructor, so each copy is revalidated and gets its own
            // configuration copy.
            return new Sample(configuration, count, mean, minimum, maximum, deviation, timestampMillis);
        }
    }

    public static final class Model {
        public final double intercept;
        public final double slope;
        /**
         * Worst miss of a stable baseline against the line; NaN when no line was built.
         */
        public final double residual;
        /**
         * True only when estimates come from the line; a ready unfitted model reads measured
         * baselines.
         */
        public final boolean fitted;
        public final String reason;

        private Model(double intercept, double slope, double residual, boolean fitted, String reason) {
            this.intercept = intercept;
            this.slope = slope;
            this.residual = residual;
            this.fitted = fitted;
            this.reason = reason;
        }

        public boolean ready() { return reason.isEmpty(); }
    }

    public static final class Estimate {
        public final double seconds;
        /**
         * False for line predictions and for untimestamped samples in a factory-reference profile;
         * prepare() counts those as estimated shots.
         */
        public final boolean measured;

        private Estimate(double seconds, boolean measured) {
            this.seconds = seconds; this.measured = measured;
        }
    }

    public static final class Result {
        public final Training training;
        public final String reason;
        /**
         * Shots timed without a measured value; zero on failure.
         */
        public final int estimatedShots;

        private Result(Training training, String reason) { this(training, reason, 0); }

        private Result(Training training, String reason, int estimatedShots) {
            this.training = training;
            this.reason = reason;
            this.estimatedShots = estimatedShots;
        }

        public boolean supported() { return reason.isEmpty(); }
    }

    public static Result unavailable(Training training, String reason) {
        if (training == null) throw new IllegalArgumentException("Falta el ejercicio");
        // A null or blank reason is replaced, so every result from here is unsupported.
        return failure(training, reason == null || reason.trim().isEmpty()
                ? "No se pudo leer el perfil de tiempos. Revisa Y1." : reason);
    }

    /** Completes a runtime copy of the training with the timing of each shot, or returns a failure with its reason. */
    public static Result prepare(Training training, Profile profile) {
        if (training == null) throw new IllegalArgumentException("Falta el ejercicio");
        // Works on a copy with timings cleared, so no earlier timing carries into the result.
        Training out = runtimeCopy(training);
        // A positive fixed interval means the feed is chosen to match it; otherwise each shot
        // keeps its own feed.
        boolean byInterval = !training.neoTiming && training.shotIntervalSeconds > 0.0;
        // Checked in both modes, so NaN or infinity fails even when the interval would go unused.
        if (!Double.isFinite(training.shotIntervalSeconds)) {
            return failure(training, "Elige un intervalo válido entre bolas.");
        }
        // Built once and reused for every shot.
        Model model = model(profile);
        int estimated = 0;
        for (int i = 0; i < out.shots.size(); i++) {
            Training.Shot shot = out.shots.get(i);
            try { shot.encode(); } catch (IllegalArgumentException invalid) {
                return failure(training, "Bola " + (i + 1) + ": " + invalid.getMessage());
            }
            if (!byInterval) {
                Estimate estimate = estimate(profile, shot, model);
                // A shot without an estimate keeps its cleared timing instead of failing the
                // training.
                if (estimate != null) {
                    hydrate(shot, estimate.seconds);
                    if (!estimate.measured) estimated++;
                }
                continue;
            }

            Training.Shot best = null;
            double bestInterval = 0.0, bestScore = Double.POSITIVE_INFINITY;
            boolean measuredChoice = false;
            // Each feed is tried on a copy; only those within 0.3 s of the requested interval
            // qualify.
            for (int feed = 1; feed <= 9; feed++) {
                Training.Shot candidate = shot.copy();
                candidate.feed = feed;
                Estimate estimate = estimate(profile, candidate, model);
                if (estimate == null) continue;
                double score = Math.abs(estimate.seconds - training.shotIntervalSeconds);
                if (score > 0.3 + EPS) continue;
                // A measured candidate beats any estimated one; within the same kind the smaller
                // miss wins and ties keep the lower feed. For 2.0 s, estimated feed 5 at 2.1 s
                // loses to measured feed 6 at 1.8 s.
                if (best == null || (estimate.measured && !measuredChoice)
                        || (estimate.measured == measuredChoice && score < bestScore - EPS)) {
                    best = candidate;
                    bestInterval = estimate.seconds;
                    measuredChoice = estimate.measured;
                    bestScore = score;
                }
            }
            if (best == null) {
                return failure(training, "Bola " + (i + 1)
                        + ": no hay un ritmo medido o estimado con las comprobaciones a "
                        + training.shotIntervalSeconds + " s (margen 0,3 s). "
                        + "Elige otro intervalo o usa Ritmo del ejercicio.");
            }
            // The feed must be set before hydrate(), which records the shot's current feed and
            // signature.
            shot.feed = best.feed;
            hydrate(shot, bestInterval);
            if (!measuredChoice) estimated++;
        }
        return new Result(out, "", estimated);
    }

    /** Copy of the training with the stored timing of every shot cleared. */
    private static Training runtimeCopy(Training source) {
        Training out = source.copy();
        for (Training.Shot shot : out.shots) clearTiming(shot);
        return out;
    }

    /**
     * Failures carry a cleared copy of the original training, not the partly filled one.
     */
    private static Result failure(Training source, String reason) {
        return new Result(runtimeCopy(source), reason);
    }

    private static boolean identified(Profile profile) {
        // Machine id must be non-blank, while firmware may be empty but not null.
        return profile != null && profile.machineId != null && !profile.machineId.trim().isEmpty()
                && profile.firmware != null && profile.samples.size() <= MAX_SAMPLES;
    }

    private static void hydrate(Training.Shot shot, double seconds) {
        shot.measuredInterval = seconds;
        shot.measuredFeed = shot.feed;
        shot.measuredFor = shot.timingSignature();
    }

    private static void clearTiming(Training.Shot shot) {
        shot.measuredInterval = 0.0;
        shot.measuredFeed = 0;
        shot.measuredFor = "";
    }

    private static boolean seconds(double value) {
        return Double.isFinite(value) && value >= 0.05 && value <= 120.0;
    }

    private static Training.Shot baseline(int feed) {
        // The reference settings shared by every feed probe in both plans.
        return configuration(5, 25, 0, feed, 2);
    }

    private static Training.Shot configuration(int speed, int angle, int spin, int feed, int direction) {
        Training.Shot configuration = new Training.Shot();
        configuration.speed = speed;
        configuration.angle = angle;
        configuration.spin = spin;
        configuration.feed = feed;
        configuration.direction = direction;
        return configuration;
    }
}
