/*
 * Unit checks for rules that need no screen. They cover the closed shape and validation of
 * DemoCatalog programs, Training.Shot timing signatures and kinds, DemoPreviewPlayback timing, the
 * PocketGate second-tap window, UpdatePolicy release and archive checks, and UiText translation.
 */
package com.lordazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules beside the screens: demo programs, shots, preview playback, the pocket gate, updates, texts. */
public class DemoRulesTest {
    @Test public void demoProgramsKeepTheirClosedShape() {
        Training centre = DemoCatalog.exercise(false, 0, DemoDefaults.flat(), "Y1");
        Training baseline = DemoCatalog.exercise(true, 1, DemoDefaults.flat(), "Y1PB");
        assertEquals(12, centre.shots.size());
        assertEquals("padel", baseline.sport);
        for (int index = 0; index < 12; index++) {
            assertEquals(2, centre.shots.get(index).direction);
            // Baseline shots alternate direction 1 and 3 and change kind every two shots. Index 4
            // gives (4 / 2) % 3 = 2, which is volley.
            assertEquals(index % 2 == 0 ? 1 : 3, baseline.shots.get(index).direction);
            assertEquals(new String[]{"deep", "mid", "volley"}[(index / 2) % 3], baseline.shots.get(index).kind());
        }
        DemoCatalog.require(centre, centre);
        // Skipping 4 of 12 leaves 8. Skipping all 12 is refused.
        Training remaining = DemoCatalog.remaining(centre, 4);
        assertEquals(8, remaining.shots.size());
        assertThrows(IllegalArgumentException.class, () -> DemoCatalog.remaining(centre, 12));
        Training spun = centre.copy();
        spun.shots.get(0).spin = 1;
        // Adding spin to any shot breaks the closed shape, and so does comparing two different
        // programs.
        assertThrows(IllegalArgumentException.class, () -> DemoCatalog.require(spun, spun));
        assertThrows(IllegalArgumentException.class, () -> DemoCatalog.require(centre, baseline));
        assertThrows(IllegalArgumentException.class, () -> DemoCatalog.exercise(false, 2, DemoDefaults.flat(), "Y1"));
        assertThrows(IllegalArgumentException.class, () -> DemoCatalog.exercise(false, 0, DemoDefaults.flat(), "Y2"));
        int[][] wrong = DemoDefaults.flat();
        // Changing a single cell of the flat defaults is enough to fail validation.
        wrong[1][1] = 62;
        assertThrows(IllegalArgumentException.class, () -> DemoCatalog.validate(wrong));
        Training trial = DemoCatalog.trial(2, 4, 30, "Y1");
        assertEquals(1, trial.shots.size());
        assertEquals("volley", trial.shots.get(0).kind());
    }

    @Test public void shotSignaturesAndKinds() {
        Training.Shot shot = new Training.Shot();
        String timing = shot.timingSignature();
        shot.targetX = 0.1f;
        // The target is left out of the timing signature, and spin strength counts only once spin
        // is set.
        assertEquals("the target does not change the flight", timing, shot.timingSignature());
        shot.spinStrength = 3;
        assertEquals("strength counts only with spin", timing, shot.timingSignature());
        shot.spin = 1;
        assertNotEquals(timing, shot.timingSignature());
        shot.name = "Volea y globo";
        // The kind comes from words in the name, and the accented form still reads as deep. An
        // empty name falls back to targetY, and 0.3 gives mid.
        assertEquals("lob", shot.kind());
        shot.name = "Bola profundá";
        assertEquals("deep", shot.kind());
        shot.name = "";
        shot.targetY = 0.3f;
        assertEquals("mid", shot.kind());
        Training training = new Training();
        assertEquals(training.id, training.copy().id);
        shot.measuredInterval = 4.0;
        shot.measuredFeed = shot.feed;
        shot.measuredFor = shot.timingSignature();
        // Measured timing holds only while the feed and the signature still match the recorded
        // ones, so changing the feed invalidates it.
        assertTrue(shot.hasTiming(null));
        shot.feed = 2;
        assertFalse(shot.hasTiming(null));
    }

    @Test public void previewPlaybackPlaysPausesAndParks() {
        DemoPreviewPlayback playback = new DemoPreviewPlayback(4, 5_000);
        playback.play(0);
        // Four balls with 5,000 ms each, started at 0. The asserted values are the ball, phase and
        // next-frame delay at those clock times.
        assertEquals(1, playback.ball(6_000));
        assertEquals(0.5f, playback.phase(6_500), 0.001f);
        assertEquals(33L, playback.nextFrameDelay(6_000));
        assertEquals(2_000L, playback.nextFrameDelay(8_000));
        playback.pause(7_000);
        // While paused, the position stays at 7,000 whatever the clock says.
        assertEquals(7_000L, playback.positionAt(60_000));
        playback.select(2);
        // Selecting ball 2 parks the position at 11,650.
        assertEquals(11_650L, playback.positionAt(0));
        playback.play(0);
        assertTrue(playback.finished(20_000));
        // Once finished, the ball index stops at the last one, 3.
        assertEquals(3, playback.ball(99_000));
        playback.play(30_000);
        // Playing again after the end restarts from 0.
        assertEquals(0L, playback.positionAt(30_000));
        assertThrows(IllegalArgumentException.class, () -> new DemoPreviewPlayback(0, 5_000));
    }

    @Test public void pocketGateTakesASecondTapWithinItsWindow() {
        PocketGate gate = new PocketGate();
        assertFalse(gate.tap(1_000));
        assertFalse("too fast", gate.tap(1_050));
        // The first tap arms the gate, 50 ms later is too fast, and the tap at 1,200 is accepted.
        assertTrue(gate.tap(1_200));
        assertFalse("a third tap starts over", gate.tap(1_400));
        // A tap 1,400 ms after the previous one is too slow. reset() returns the gate to its
        // unarmed state.
        assertFalse("too slow", gate.tap(2_800));
        gate.reset();
        assertFalse(gate.tap(2_900));
    }

    @Test public void updatePolicyChecksReleaseAndArchive() {
        String hash = "ab".repeat(32);
        // Only this call passes. Each call below changes one argument: equal first values, 36
        // against 35, 999 instead of 2,000, or the hash in upper case.
        assertTrue(UpdatePolicy.newer(1, 2, 24, 35, 2_000, hash));
        assertFalse(UpdatePolicy.newer(2, 2, 24, 35, 2_000, hash));
        assertFalse(UpdatePolicy.newer(1, 2, 36, 35, 2_000, hash));
        assertFalse(UpdatePolicy.newer(1, 2, 24, 35, 999, hash));
        assertFalse(UpdatePolicy.newer(1, 2, 24, 35, 2_000, hash.toUpperCase()));
        UpdatePolicy.archive("com.lordazo.app", 1, 2, "com.lordazo.app", 2, true);
        // Each rejection changes one archive field: the package, the second number, the first
        // number or the final flag.
        assertThrows(SecurityException.class, () -> UpdatePolicy.archive("com.lordazo.app", 1, 2, "com.other", 2, true));
        assertThrows(SecurityException.class, () -> UpdatePolicy.archive("com.lordazo.app", 1, 2, "com.lordazo.app", 3, true));
        assertThrows(SecurityException.class, () -> UpdatePolicy.archive("com.lordazo.app", 2, 2, "com.lordazo.app", 2, true));
        assertThrows(SecurityException.class, () -> UpdatePolicy.archive("com.lordazo.app", 1, 2, "com.lordazo.app", 2, false));
    }

    @Test public void textsTranslateByWholeEntriesOnWordBoundaries() {
        UiText.setLanguage("en");
        try {
            // Whole entries are translated, including upper-case ones. A number in brackets is
            // carried over, as in (7).
            assertEquals("Stop Y1", UiText.t("Detener Y1"));
            assertEquals("STOP", UiText.t("DETENER"));
            assertEquals("Paused by you", UiText.t("Pausada por ti"));
            assertEquals("Bluetooth search failed (7)", UiText.t("Búsqueda Bluetooth fallida (7)"));
            // A string marked with keepUserText is never translated, even when it starts with a
            // known word.
            UiText.keepUserText("Detener mi rutina");
            assertEquals("Detener mi rutina", UiText.t("Detener mi rutina"));
            UiText.setLanguage("es");
            assertEquals("Detener Y1", UiText.t("Detener Y1"));
            assertEquals("Y1", UiText.t("Nisplay Y1"));
        } finally {
            // UiText holds its language globally, so English is restored for the other tests.
            UiText.setLanguage("en");
        }
    }
}
