package it.telvevia.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import backend.StubApiServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import it.telvevia.user.util.SecurePreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;

/** The main screen's test helpers: a user on the stub server, the screen reached, its panel and QR code. */
public final class MainScreen {

    /** A fresh stub server whose seed data the tweak may change first. */
    public static StubApiServer server(Consumer<JsonObject> tweak) throws Exception {
        JsonObject seed = new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        tweak.accept(seed);
        Files.write(Paths.get("target/seed-main.json"), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("telvevia.seed", "target/seed-main.json");
        try {
            return StubApiServer.start(StubApiServer.configuredPort());
        } finally {
            System.clearProperty("telvevia.seed");
        }
    }

    /** A registered user past the startup coach marks, on the main screen; before runs in a session of its own first. */
    public static MainActivity open(StubApiServer server, Account before) throws Exception {
        prefs().edit().putBoolean(BaseFragmentActivity.PREFS_COACH_MARK_MAIN_DONE, true).putString(BaseFragmentActivity.PREFS_SESSION_TOKEN,
                AppHost.call(server, R.string.api_auth_login, json("DeviceToken", AppHost.registerDevice(server, "mario.rossi@example.it", "segreta1")))).commit();
        if (before != null) {
            before.run();
        }
        MainActivity main = (MainActivity) AppHost.launch();
        AppHost.runUntil(() -> main.list_promos != null && main.list_promos.size() > 0);
        return main;
    }

    public interface Account {
        void run() throws Exception;
    }

    /** The user is in Milan's Piazza del Duomo. */
    public static void locateUser() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location duomo = new Location(LocationManager.GPS_PROVIDER);
        duomo.setLatitude(45.4642);
        duomo.setLongitude(9.1900);
        duomo.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, duomo);
    }

    public static SecurePreferences prefs() {
        return new SecurePreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the looper and draws the screen (panel slides and fades move only while drawn) until the condition holds. */
    public static void frames(Activity activity, BooleanSupplier condition) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 760, Bitmap.Config.ARGB_8888));
        AppHost.runUntil(() -> {
            activity.getWindow().getDecorView().draw(canvas);
            return condition.getAsBoolean();
        });
    }

    /** Runs the looper until the value is the one expected, then checks it. */
    public static <T> void await(T expected, java.util.function.Supplier<T> actual) {
        AppHost.runUntil(() -> expected.equals(actual.get()));
        org.junit.Assert.assertEquals(expected, actual.get());
    }

    /** The text of the QR code the panel shows, as a till's reader gets it; null when none is shown. */
    public static String qr(Activity activity) {
        BitmapDrawable image = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.image_view)).getDrawable();
        if (image == null) {
            return null;
        }
        Bitmap b = image.getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        try {
            // The panel shows the generated code alone: read as such, since the general finder
            // misses about one random code in twenty.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))),
                    Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (com.google.zxing.ReaderException e) {
            throw new AssertionError("no QR code on the panel", e);
        }
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Names and values; a value may be a JsonObject. */
    public static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.add((String) pairs[i], new com.google.gson.Gson().toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    /** Posts those names and values to an API path (an R.string.api_* id) in the user's session; null on 204. */
    public static JsonElement post(StubApiServer server, int pathId, Object... pairs) {
        JsonObject body = json(pairs);
        body.addProperty("SessionToken", prefs().getString(BaseFragmentActivity.PREFS_SESSION_TOKEN, ""));
        try {
            return AppHost.post(server, pathId, body);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
