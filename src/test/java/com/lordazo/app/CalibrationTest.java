/*
 * Checks timing calibration. The reference profile must estimate feeds and turn a demo interval
 * into a feed. Measured profiles must point to the next probe and reject inconsistent or unstable
 * samples. HomeTiming must turn marked taps into interval statistics and honour pause and resume.
 */
package com.lordazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Machine timing calibration that the app offers its callers: MachineTiming, DefaultTiming, HomeTiming. */
public class CalibrationTest {
    /**
     * Takes the shot of the first plan step and changes only its feed, so samples differ by feed
     * alone.
     */
    private static Training.Shot baseline(int feed) {
        Training.Shot shot = MachineTiming.plan().get(0).shot();
        shot.feed = feed;
        return shot;
    }

    private static MachineTiming.Sample sample(Training.Shot shot, double mean) {
        // Every sample is built from ten values at the given mean, with 0.1 on either side of it,
        // so a profile made of these samples looks stable.
        return new MachineTiming.Sample(shot, 10, mean, mean - 0.1, mean + 0.1, 0.05, 1L);
    }

    @Test public void referenceProfileEstimatesEveryFeedAndPreparesTheDemoRhythm() {
        assertEquals(4, MachineTiming.plan().size());
        assertEquals(12, MachineTiming.advancedPlan().size());
        MachineTiming.Profile reference = DefaultTiming.effective(null);
        // The problem text serves as the assertion message when the profile is not ready.
        assertTrue(MachineTiming.problem(reference), MachineTiming.ready(reference));
        MachineTiming.Estimate feedThree = MachineTiming.estimate(reference, baseline(3));
        // Feed 3 gets 8.976 s from the reference alone, and the estimate is marked as not
        // measured.
        assertEquals(8.976, feedThree.seconds, 0.01);
        assertFalse(feedThree.measured);

        Training drill = new Training();
        drill.shotIntervalSeconds = 5.0;
        MachineTiming.Result prepared = MachineTiming.prepare(drill, reference);
        assertTrue(prepared.reason, prepared.supported());
        // A 5 s interval maps to feed 7 on the reference profile, and a 1 s interval cannot be
        // reached.
        assertEquals(7, prepared.training.shots.get(0).feed);
        assertTrue(prepared.training.shots.get(0).hasTiming(null));
        drill.shotIntervalSeconds = 1.0;
        assertFalse(MachineTiming.prepare(drill, reference).supported());
    }

    @Test public void measuredProfilesAskForTheNextProbeAndRejectInconsistentRhythms() {
        MachineTiming.Profile measured = new MachineTiming.Profile();
        measured.machineId = "Y1-test";
        assertEquals("Siguiente prueba: Ritmo 1 (1 de 4).", MachineTiming.problem(measured));
        assertEquals(0, MachineTiming.recommendedProbeIndex(measured));
        // Feeds 1, 5 and 9 take 11, 7 and 3 seconds: the higher the feed, the shorter the
        // interval. The disordered profile below reverses this.
        measured.add(sample(baseline(1), 11.0));
        measured.add(sample(baseline(5), 7.0));
        measured.add(sample(baseline(9), 3.0));
        assertEquals(3, MachineTiming.completed(measured));
        // Index 3 is the fourth plan step, the only one still missing.
        assertEquals(3, MachineTiming.recommendedProbeIndex(measured));
        measured.add(sample(MachineTiming.plan().get(3).shot(), 7.1));
        assertTrue(MachineTiming.problem(measured), MachineTiming.ready(measured));

        MachineTiming.Profile disordered = new MachineTiming.Profile();
        disordered.machineId = "Y1-test";
        disordered.add(sample(baseline(1), 3.0));
        disordered.add(sample(baseline(5), 7.0));
        disordered.add(sample(baseline(9), 11.0));
        assertTrue(MachineTiming.problem(disordered).startsWith("Los ritmos no siguen un orden consistente"));
        MachineTiming.Profile unstable = new MachineTiming.Profile();
        unstable.machineId = "Y1-test";
        // A spread from 9 to 13 around 11 asks for Ritmo 1 to be measured again.
        unstable.add(new MachineTiming.Sample(baseline(1), 10, 11.0, 9.0, 13.0, 1.0, 1L));
        assertTrue(MachineTiming.problem(unstable).startsWith("Repite Ritmo 1"));
    }

    @Test public void homeTimingMeasuresIntervalsBetweenMarkedOutputs() {
        HomeTiming timing = new HomeTiming();
        // Ten taps 1,500 ms apart give nine equal intervals, so the mean is 1.5 s and the
        // deviation is 0.
        for (int tap = 0; tap < 10; tap++) timing.tap(1_000L + tap * 1_500L);
        assertTrue(timing.canSave());
        assertEquals(1.5, timing.mean(), 1e-9);
        assertEquals(0.0, timing.standardDeviation(), 1e-9);
        // The last tap was at 14,500, so a tap at 14,550 comes 50 ms later and is refused. The tap
        // at 16,000 is 1,500 ms later and raises the interval count to ten.
        assertThrows(IllegalArgumentException.class, () -> timing.tap(14_550L));
        timing.tap(16_000L);
        assertEquals(10, timing.count());
        timing.pause();
        assertThrows(IllegalStateException.class, () -> timing.tap(20_000L));
        timing.resume();
        timing.tap(60_000L);
        // The 60,000 tap comes long after the pause and adds no interval.
        assertEquals("the first tap after a resume only sets the reference", 10, timing.count());
    }
}
