package it.telvevia.user.activity.messages;


import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import backend.StubApiServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.telvevia.user.AppHost;
import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.util.SecurePreferences;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the messages and push tests share: a logged-in user and the backend's own view. */
final class Backends {

    private Backends() {
    }

    /** Registers a user and device and keeps a session token where the app keeps it, as after a login. */
    static String logIn(StubApiServer server) throws IOException {
        String session = AppHost.logIn(server);
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(BaseFragmentActivity.PREFS_SESSION_TOKEN, session).commit();
        return session;
    }

    /** Posts the session's request to an API path (an R.string.api_* id) and reads the JSON answer. */
    static JsonElement post(StubApiServer server, int pathId, String session) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("SessionToken", session);
        return AppHost.post(server, pathId, body);
    }

    /** How many default errors are shown once that many came or the wait ran out. */
    static int errorsShown(int expected) {
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_ws_default);
        int[] count = new int[1];
        AppHost.runUntil(() -> (count[0] = (int) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && error.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count()) >= expected);
        return count[0];
    }

    /** The text the server answers to a GET of a path. */
    static String get(StubApiServer server, String path) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder text = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) text.append((char) c);
            return text.toString();
        }
    }
}
