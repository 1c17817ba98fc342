/*
 * Robolectric tests of where a launch of the app ends up, against a stub backend started on its
 * configured port before each test and stopped after it. A fresh install should land on the
 * welcome screen. A device registered with the stub, with the main coach marks already marked
 * done, should reach the main screen with a session token stored.
 */
package it.telvevia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import backend.StubApiServer;

import it.telvevia.user.util.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private StubApiServer server;

    @Before
    public void startBackend() throws Exception {
        server = StubApiServer.start(StubApiServer.configuredPort());
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void aNewInstallGoesFromTheSplashToTheWelcomeScreen() {
        assertEquals(WelcomeActivity_.class, AppHost.launch().getClass());
    }

    @Test
    public void aRegisteredDeviceRefreshesItsSessionAndReachesTheMainScreen() throws Exception {
        AppHost.registerDevice(server, "mario.rossi@example.it", "segreta1");
        // The flag is set beforehand because a launch without it shows the startup coach marks,
        // not the main screen.
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(BaseFragmentActivity.PREFS_COACH_MARK_MAIN_DONE, true).commit();

        Activity screen = AppHost.launch();

        assertEquals(MainActivity_.class, screen.getClass());
        assertNotNull(new SecurePreferences(screen).getString(BaseFragmentActivity.PREFS_SESSION_TOKEN, null));
    }
}
