package it.telvevia.user.util;

import com.koushikdutta.async.http.AsyncSocketMiddleware;
import com.koushikdutta.ion.Ion;

import it.telvevia.user.AppHost;
import it.telvevia.user.TelveviaApplication;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app's Application under test. Each test starts with no progress dialog left over from the
 * activities of the test before (APITelvevia keeps the one it shows in a static field), and with no
 * kept-alive socket to the backend the test before stopped: the HTTP client (Ion's default, a static)
 * sent a request on such a socket, where it was lost, until its I/O thread had seen the close.
 */
public class TestTelveviaApplication extends TelveviaApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        APITelvevia.progressDlg = null;
        AsyncSocketMiddleware sockets = Ion.getDefault(this).getHttpClient().getSocketMiddleware();
        AppHost.runUntil(() -> sockets.getConnectionPoolCount() == 0);
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
