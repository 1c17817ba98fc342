package it.telvevia.user;

import android.app.Activity;

import backend.StubApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): the backend stand-in and the launcher activity, followed to the
 * screen the app reaches, which is printed and saved as target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubApiServer server = StubApiServer.start(StubApiServer.configuredPort());
        try {
            Activity screen = AppHost.launch();
            AppHost.screenshot(screen, "target/app-start.png");
            System.out.println("Screen reached: " + screen.getClass().getSimpleName()
                    + " (saved as target/app-start.png)");
        } finally {
            server.stop();
        }
    }
}
