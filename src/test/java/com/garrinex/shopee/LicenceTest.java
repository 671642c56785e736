/*
 * Drives the licence check that MainActivity runs at start-up. One test answers it with a local
 * LicenceServer that refuses the licence, and expects the activation file to be removed and the
 * intro to be shown again. The other runs with no server and expects the app to stay as it is.
 */
package com.garrinex.shopee;

import static com.garrinex.shopee.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * Activation is judged by whether AesCipher finds its file.
     */
    private static boolean activated() {
        return AesCipher.fileExists(app());
    }

    @Test
    public void refusedLicenceDeletesActivationAndReturnsToIntro() throws Exception {
        String key = MainActivity.joinWithoutHash(app().getString(R.string.darkBlue), app().getString(R.string.darkPurple));
        String iv = MainActivity.joinWithoutHash(app().getString(R.string.darkGreen), app().getString(R.string.darkRed));
        LicenceServer server = new LicenceServer(8089, key, iv);
        try {
            MainActivity main = startMain(null);
            // Polls in real time, 50 ms at a time for at most 100 tries (5 s), and stops as soon
            // as the activity starts finishing.
            for (int i = 0; i < 100 && !main.isFinishing(); i++) waitReal(50);
            assertEquals(1, server.requests);
            assertFalse(activated());
            assertTrue(main.isFinishing());
            Activity splash = follow(main);
            assertTrue(splash instanceof SplashActivity);
            assertTrue(((android.app.Activity) splash).getFragmentManager().findFragmentById(R.id.loader) instanceof IntroFragment);
        } finally {
            server.stop();
        }
    }

    @Test
    public void checkFailsQuietlyWithoutServer() throws Exception {
        MainActivity main = startMain(null);
        waitReal(500);
        assertTrue(activated());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
