package it.telvevia.user.activity.messages;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import backend.StubApiServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.telvevia.user.AppHost;
import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.util.SecurePreferences;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.robolectric.RuntimeEnvironment;

/** What the messages and push tests share: a logged-in user, the backend's own view, no network. */
final class Backends {

    private Backends() {
    }

    /** Registers a user and device and keeps a session token where the app keeps it, as after a login. */
    static String logIn(StubApiServer server) throws IOException {
        JsonObject device = new JsonObject();
        device.addProperty("DeviceToken", AppHost.registerDevice(server, "mario.rossi@example.it", "segreta1"));
        String session = AppHost.call(server, R.string.api_auth_login, device);
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(BaseFragmentActivity.PREFS_SESSION_TOKEN, session).commit();
        return session;
    }

    /** Posts the session's request to an API path (an R.string.api_* id) and reads the JSON answer. */
    static JsonElement post(StubApiServer server, int pathId, String session) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("SessionToken", session);
        return new JsonParser().parse(get(server, RuntimeEnvironment.getApplication().getString(pathId), body.toString()));
    }

    /** The text the server answers on a path; a GET unless a body is given. */
    static String get(StubApiServer server, String path, String body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        if (body != null) {
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder text = new StringBuilder();
            for (int c; (c = in.read()) != -1; ) text.append((char) c);
            return text.toString();
        }
    }

    static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
