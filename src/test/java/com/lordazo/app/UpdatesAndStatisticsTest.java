/*
 * Runs the app against an update server process that serves target/update.apk and writes usage
 * events to a temporary file. The server is started once for all tests and destroyed after them.
 * One test checks that the manual update check ends in the installer with the served file's bytes.
 * The other checks that statistics events are written only while the person has opted in.
 */
package com.lordazo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import stubs.Phone;
import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesAndStatisticsTest {
    private static final File RELEASE = new File("target/update.apk");
    private static Path usage;
    private static Process server;
    private MainActivity activity;

    @BeforeClass public static void serve() throws Exception {
        usage = Files.createTempFile("usage", ".log");
        server = UpdateServer.start(usage, RELEASE.getPath(), "2", "2.0", "24");
    }

    @AfterClass public static void stop() throws Exception {
        // waitFor blocks until the process has really ended, not just been signalled.
        server.destroy();
        server.waitFor();
    }

    @Before public void open() {
        // Gives the installed app and the downloaded archives one signer, so the download passes
        // the signer comparison.
        Phone.trustUpdate(RuntimeEnvironment.getApplication(), RELEASE);
        // Installs from this app are allowed, so the check on opening ends in the installer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    /**
     * Four rounds of one second of looper time, each followed by waiting for the app's network
     * threads. Work handed back to the main thread can then start the next network step, such as a
     * download after a check.
     */
    private void settle() {
        for (int round = 0; round < 4; round++) {
            Screen.idle(1);
            Phone.network();
        }
    }

    @Test public void manualCheckDownloadsVerifiesAndOpensTheInstaller() throws Exception {
        // The automatic check ran a moment ago, so only the button checks now.
        DemoUpdates.lastCheck = SystemClock.elapsedRealtime();
        Screen.tap(activity, "Settings");
        Screen.tap(activity, "Check for demo updates");
        settle();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer must get the provider's uri, and reading it must yield exactly the file
        // the server sent.
        assertEquals(UpdateProvider.uri(activity), installer.getData());
        try (InputStream served = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(RELEASE.toPath()), served.readAllBytes());
        }
    }

    @Test public void sendsAnOpenEventOnlyWhileOptedIn() throws Exception {
        Screen.tap(activity, "Share usage statistics");
        settle();
        List<String> events = Files.readAllLines(usage);
        // Opting in sends one event, the open event carrying version 1.0.
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("\"event\":\"open\"") && events.get(0).contains("\"version\":\"1.0\""));
        Screen.tap(activity, "Settings");
        Screen.tap(activity, "Stop sharing statistics");
        // After opting out, a training event must not be logged, so the log stays at one line.
        DemoStats.training(activity);
        settle();
        assertEquals(1, Files.readAllLines(usage).size());
    }
}
