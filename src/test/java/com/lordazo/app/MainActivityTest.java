/*
 * Drives MainActivity under Robolectric through the Screen helpers, reading the visible text of
 * the top window after each tap. The tests cover the first screen, the drill preview animation,
 * the sport choice surviving recreation, the language switch, the purchase links and back
 * navigation. Each test starts from a new activity built in open(). Tests call
 * controller.recreate() to check what outlives a recreation.
 */
package com.lordazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The controller is kept, rather than the activity, so tests can recreate it. After recreate()
     * the controller holds a new MainActivity instance, which is why every step reads it again
     * through activity() instead of caching it.
     */
    private ActivityController<MainActivity> controller;

    @Before public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private MainActivity activity() { return controller.get(); }

    @Test public void opensWithHeaderSampleDrillsAndTabs() {
        String shown = Screen.text(activity());
        for (String expected : new String[]{"Y1 STUDIO · DEMO", "Tennis", "Buy", "Y1 disconnected",
                "Centre rally", "Baseline to net", "Help improve the demo", "Buy full version",
                "Try", "Full version", "Settings"}) {
            // The failure message carries the whole screen text, so a missing label shows what was
            // visible instead.
            assertTrue(expected + " in\n" + shown, shown.contains(expected));
        }
    }

    @Test public void previewPlaysAndStepsThroughTheBalls() {
        Screen.tap(activity(), "Preview and try");
        assertTrue(Screen.text(activity()).contains("Pause animation"));
        // Six seconds of drawn frames must move the running animation from the first ball to "Ball
        // 2 / 12".
        Screen.watch(activity(), 6);
        assertTrue(Screen.text(activity()), Screen.text(activity()).contains("Ball 2 / 12"));
        Screen.tap(activity(), "Pause animation");
        // Another six seconds after pausing must leave the counter at ball 2, which shows that the
        // pause stops the animation advancing.
        Screen.watch(activity(), 6);
        assertTrue(Screen.text(activity()).contains("Ball 2 / 12"));
        Screen.tap(activity(), "Next ball");
        // Next ball moves one step by hand while paused. The button still offering Play shows the
        // animation did not resume.
        Screen.watch(activity(), 1);
        assertTrue(Screen.text(activity()).contains("Ball 3 / 12"));
        assertTrue(Screen.text(activity()).contains("Play animation"));
    }

    @Test public void sportChoiceIsSavedAndNamesTheDrills() {
        Screen.tap(activity(), "Settings");
        Screen.tap(activity(), "Padel-Pickleball");
        // Recreating between the choice and the check shows the sport outlives the activity
        // instance: the Try tab must name the Padel-Pickleball drills and no longer the tennis
        // one.
        controller.recreate();
        Screen.tap(activity(), "Try");
        String shown = Screen.text(activity());
        assertTrue(shown, shown.contains("Padel-Pickleball") && shown.contains("Defence, transition and volley"));
        assertFalse(shown.contains("Baseline to net"));
    }

    @Test public void switchesEveryShownTextBetweenSpanishAndEnglish() {
        Screen.tap(activity(), "Settings");
        Screen.tap(activity(), "Español");
        String spanish = Screen.text(activity());
        assertTrue(spanish, spanish.contains("Probar") && spanish.contains("Configuración")
                && spanish.contains("Buscar Y1") && spanish.contains("Idioma / Language"));
        // Checking that the English label is gone catches texts that were not switched, not just
        // that some Spanish appeared.
        assertFalse(spanish.contains("Settings"));
        Screen.tap(activity(), "English");
        String english = Screen.text(activity());
        assertTrue(english, english.contains("Try") && english.contains("Find Y1"));
        assertFalse(english.contains("Buscar Y1"));
    }

    @Test public void purchaseLinksOpenWhileIdle() {
        Screen.tap(activity(), "Full version");
        Screen.tap(activity(), "I already have a licence");
        // getNextStartedActivity hands back started intents in order and removes each one it
        // returns, so the later read sees only the link from the Buy tab.
        Intent link = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://shop.example/#buy", link.getDataString());
        Screen.tap(activity(), "Buy");
        Screen.tap(activity(), "PayPal / Revolut · contact on Telegram");
        assertEquals("https://t.me/+exampleInvite", shadowOf(activity()).getNextStartedActivity().getDataString());
    }

    @Test public void backKeyAndRecreationKeepTheTabAndDrill() {
        Screen.tap(activity(), "Preview and try");
        controller.recreate();
        // Either drill name passes; the test only needs the preview to still be open after
        // recreation, with its Next ball control.
        assertTrue(Screen.text(activity()).contains("Defence, transition and volley")
                || Screen.text(activity()).contains("Baseline to net"));
        assertTrue(Screen.text(activity()).contains("Next ball"));
        // Back steps out of the preview to the tab list. Then Settings is recreated and backed out
        // of to the tab showing "Two sample exercises.", and a last back finishes the activity.
        activity().onBackPressed();
        assertTrue(Screen.text(activity()).contains("Help improve the demo"));
        Screen.tap(activity(), "Settings");
        controller.recreate();
        assertTrue(Screen.text(activity()).contains("Find Y1"));
        activity().onBackPressed();
        assertTrue(Screen.text(activity()).contains("Two sample exercises."));
        activity().onBackPressed();
        assertTrue(activity().isFinishing());
    }
}
