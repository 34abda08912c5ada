package com.lordazo.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void opensWithHeaderSampleDrillsAndTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = Screen.text(activity);
        for (String expected : new String[]{"Y1 STUDIO · DEMO", "Tennis", "Buy", "Y1 disconnected",
                "Centre rally", "Baseline to net", "Help improve the demo", "Buy full version",
                "Try", "Full version", "Settings"}) {
            assertTrue(expected + " in\n" + shown, shown.contains(expected));
        }
    }
}
