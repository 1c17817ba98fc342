package it.telvevia.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.StubApiServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.telvevia.user.util.SecurePreferences;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app in Robolectric as the device would: activities are started from the intents the
 * app sends, and the main looper runs while the app waits on timers and on the backend.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void runUntil(BooleanSupplier condition) {
        runUntil(condition, 10000);
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    public static void runUntil(BooleanSupplier condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Stops the backend and puts in its place, on its port, one that reads each request and resets
     * the connection unanswered, as a dropped network does, each connection on its own thread so
     * that one slow to send holds up no other: each request of the app then fails at
     * once (a stopped backend's requests end only at the client's 30-second timeout). The client's
     * kept-alive sockets to the stopped backend are let go first. Closing it frees the port.
     */
    public static ServerSocket dropConnections(StubApiServer server) throws IOException {
        server.stop();
        ServerSocket dropping = new ServerSocket(server.getPort(), 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    Socket connection = dropping.accept();
                    new Thread(() -> {
                        try {
                            connection.getInputStream().read(new byte[65536]);
                            connection.setSoLinger(true, 0);
                            connection.close();
                        } catch (IOException reset) {
                        }
                    }).start();
                }
            } catch (IOException closed) {
            }
        }).start();
        runUntil(() -> com.koushikdutta.ion.Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient()
                .getSocketMiddleware().getConnectionPoolCount() == 0);
        return dropping;
    }

    /** The activity the app starts next, created and resumed; null when it starts none in time. */
    public static Activity next() {
        final Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        if (started[0] == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity and follows the app to the screen it settles on. */
    public static Activity launch() {
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        for (Activity next = screen; next != null; next = next()) {
            screen = next;
        }
        return screen;
    }

    /** Posts a JSON body to one of the app's API paths (an R.string.api_* id) and reads the "Value" it answers. */
    public static String call(StubApiServer server, int pathId, JsonObject body) throws IOException {
        JsonElement answer = post(server, pathId, body);
        if (answer == null) {
            throw new IOException(RuntimeEnvironment.getApplication().getString(pathId) + " answered 204");
        }
        return answer.getAsJsonObject().get("Value").getAsString();
    }

    /**
     * Registers a user on the backend the way the app's registration does it, registers this
     * device, and keeps its device token where the app keeps it, as after a registration.
     */
    public static String registerDevice(StubApiServer server, String email, String password) throws IOException {
        JsonObject user = new JsonObject();
        user.addProperty("Name", "Mario");
        user.addProperty("Surname", "Rossi");
        user.addProperty("Email", email);
        user.addProperty("Password", password);
        user.addProperty("Phone", "3471234567");
        JsonObject steps = new JsonObject();
        steps.addProperty("UserIDCrypt", call(server, R.string.api_reg_registeruser_step1, user));
        steps.addProperty("ActivationCode", server.lastMessageTo("3471234567").replaceAll("\\D", ""));
        call(server, R.string.api_reg_registeruser_step2, steps);
        JsonObject device = new JsonObject();
        device.addProperty("UserToken", call(server, R.string.api_reg_registeruser_step3, steps));
        device.addProperty("DeviceUID", "robolectric");
        String deviceToken = call(server, R.string.api_reg_registerdevice, device);
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(BaseFragmentActivity.PREFS_DEVICE_TOKEN, deviceToken).commit();
        return deviceToken;
    }

    /** Registers a user and this device (registerDevice) and logs in: the session token the backend gives. */
    public static String logIn(StubApiServer server) throws IOException {
        JsonObject device = new JsonObject();
        device.addProperty("DeviceToken", registerDevice(server, "mario.rossi@example.it", "segreta1"));
        return call(server, R.string.api_auth_login, device);
    }

    /** Saves what the activity shows as a PNG. */
    public static void screenshot(Activity activity, String path) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Runs the main looper until none of the activity's requests to the backend is in flight. */
    public static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        runUntil(() -> com.koushikdutta.ion.Ion.getDefault(activity).getPendingRequestCount(activity) == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a JSON body to one of the app's API paths and gives its JSON answer, null for 204. */
    public static JsonElement post(StubApiServer server, int pathId, JsonObject body) throws IOException {
        String path = RuntimeEnvironment.getApplication().getString(pathId);
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (http.getResponseCode() == 204) {
            return null;
        }
        if (http.getResponseCode() != 200) {
            throw new IOException(path + " answered " + http.getResponseCode());
        }
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in);
        }
    }

    /** Types into a field as the user does. */
    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** The text a view shows, found in an activity or inside another view. */
    public static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The latest alert's message; the alert is closed, as the user does after reading it. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        ShadowAlertDialog.reset();
        return message;
    }
}
