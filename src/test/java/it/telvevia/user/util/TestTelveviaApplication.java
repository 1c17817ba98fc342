package it.telvevia.user.util;

import it.telvevia.user.TelveviaApplication;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

/**
 * The app's Application under test. Each test starts with no progress dialog left over from the
 * activities of the test before (APITelvevia keeps the one it shows in a static field).
 */
public class TestTelveviaApplication extends TelveviaApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
        APITelvevia.progressDlg = null;
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
    }
}
