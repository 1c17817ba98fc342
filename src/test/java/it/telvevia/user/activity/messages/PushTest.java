/*
 * Tests the push screens under Robolectric against a stub backend with a logged-in user. The
 * backend holds two pushes, a merchant's "Promo" (PrgPush 2) and a "GameInApp" (PrgPush 1), plus
 * the app's own. The tests cover the tabbed list, the detail WebView, links in the page, the map
 * answer to the game push, and incoming push broadcasts. They also cover recreation after process
 * death, offline use, and the main screen saving the push registration. Helpers find each tab's
 * ListView through the pager's fragment tag and read single pushes from the backend.
 */
package it.telvevia.user.activity.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubApiServer;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.telvevia.user.AppHost;
import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.MainActivity_;
import it.telvevia.user.MerchantActivity_;
import it.telvevia.user.PushInsertInfoMapActivity;
import it.telvevia.user.MainScreen;
import it.telvevia.user.R;
import it.telvevia.user.SplashScreenActivity;
import it.telvevia.user.activity.creditcard.CreditCardMainActivity_;
import it.telvevia.user.activity.invita.InvitaMainActivity_;
import it.telvevia.user.model.Push;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.SecurePreferences;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The broadcast action incoming pushes are delivered with. The extras "title" and "userdata"
     * carry the push.
     */
    private static final String PUSH_ACTION = "it.telvevia.user.action.PUSH_MESSAGE_RECEIVE";

    private StubApiServer server;
    private String session;

    @Before
    public void setUp() throws Exception {
        server = StubApiServer.start(StubApiServer.configuredPort());
        session = Backends.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theListShowsPushesByTypeAndAPromoOpensItsPage() throws Exception {
        PushListActivity list = openList();
        // Tab 0 lists every push, and tab 1 lists only the merchant's.
        assertEquals(1, tab(list, 1).getAdapter().getCount()); // the merchant's push

        WebView web = openDetail(list, "Promo");
        AppHost.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        // The page URL is built from the backend host, the session token and the push number. For
        // example, the Promo push gives "/push/page?SessionToken=…&PrgPush=2".
        assertEquals("http://127.0.0.1:" + server.getPort() + "/push/page?SessionToken=" + session + "&PrgPush=2", url);
        // The page is fetched straight from the backend with the path part of the loaded URL, to
        // check what the WebView would show.
        assertTrue(Backends.get(server, url.substring(url.indexOf("/push/"))).contains("Novita' da Trattoria Da Mario"));

        list.findViewById(R.id.close_push).performClick();
        // Idling the main looper runs the fragment transaction that removes the detail.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list.findViewById(R.id.webView));
        ((ViewPager) list.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 2 of the pager holds the app's own push, still stored after the detail was closed.
        assertEquals(1, tab(list, 2).getAdapter().getCount()); // Telvevia's push, still stored after the detail
    }

    @Test
    public void thePushPageLinksOpenTheirScreens() throws Exception {
        PushListActivity list = openList();
        WebView web = openDetail(list, "Promo");
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Links in the app's scheme are caught and start screens: "invite" opens the invite
        // screen, "addcard" opens the card screen, and "merchant1?" opens merchant 1.
        assertTrue(client.shouldOverrideUrlLoading(web, "telvevia://invite"));
        assertEquals(InvitaMainActivity_.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(web, "telvevia://addcard"));
        assertEquals(CreditCardMainActivity_.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(web, "telvevia://merchant1?"));
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("id_merchant", 0));
        // the WebView cannot load the app's own scheme: the failing link opens the merchant
        client.onReceivedError(web, WebViewClient.ERROR_UNSUPPORTED_SCHEME, "", "telvevia://merchant?id=1");
        Intent merchant = shadowOf(list).getNextStartedActivity();
        assertEquals(MerchantActivity_.class.getName(), merchant.getComponent().getClassName());
        assertEquals(1, merchant.getIntExtra("id_merchant", 0));
    }

    @Test
    public void theDoveSeiAnswerSendsThePlacesPickedOnTheMap() throws Exception {
        ActivityController<PushListActivity_> controller = Robolectric.buildActivity(PushListActivity_.class).setup();
        PushListActivity list = controller.get();
        AppHost.runUntil(() -> tab(list, 0) != null && tab(list, 0).getAdapter().getCount() == 2);
        // The game push shows its reward of 3 € and a gallery of cards, one per step.
        openDetail(list, "GameInApp");
        assertEquals("3 \u20ac", ((TextView) list.findViewById(R.id.credits)).getText().toString());
        LinearLayout cards = list.findViewById(R.id.mygallery);
        for (int step = 1; step <= 3; step++) {
            cards.getChildAt(step - 1).findViewById(R.id.image).performClick();
            // Each card opens the map for a result, with the step number as the string extra
            // "type".
            Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
            assertEquals(String.valueOf(step), pick.getStringExtra("type"));
            Activity map = Robolectric.buildActivity(PushInsertInfoMapActivity.class, pick).setup().get();
            ((SupportMapFragment) ((BaseFragmentActivity) map).getSupportFragmentManager().findFragmentById(R.id.map_container))
                    .getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45 + step, 9 + step), 15));
            map.findViewById(R.id.textDone).performClick();
            // The list is paused before the result arrives, as it would be while the map is in
            // front.
            controller.pause();
            shadowOf(list).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
            controller.resume().pause().resume(); // a step seen again adds no card
        }
        // The three answered steps plus the final card make four.
        assertEquals(4, cards.getChildCount());
        assertEquals(list.getString(R.string.cardCompletato), ((TextView) list.findViewById(R.id.zonaInfo)).getText().toString());
        // The fourth card sends the answer and closes the list once the backend has it.
        cards.getChildAt(3).findViewById(R.id.image).performClick();
        AppHost.runUntil(list::isFinishing);

        JsonObject answer = push(1).getAsJsonObject("Answer");
        // Traced from the camera positions: Lat_Pranzo and Lon_Pranzo are step 1's 46.0 and 10.0,
        // Lat_Cena is step 2's 47.0, and Lan_Shopping is 48.0, step 3's latitude.
        assertEquals("46.0", answer.get("Lat_Pranzo").getAsString());
        assertEquals("10.0", answer.get("Lon_Pranzo").getAsString());
        assertEquals("47.0", answer.get("Lat_Cena").getAsString());
        assertEquals("48.0", answer.get("Lan_Shopping").getAsString());
        assertTrue(list.isFinishing());
    }

    @Test
    public void aPushArrivingOpensItsDetailAnUnknownOneTheMainScreenAndOneWithoutDataTheSplash() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("PrgPush", 2);
        // The backend's PrgPushInvio for push 2 goes into the payload with its PrgPush, as a real
        // delivery would carry it.
        data.addProperty("PrgPushInvio", push(2).get("PrgPushInvio").getAsInt());
        Intent incoming = new Intent(PUSH_ACTION);
        incoming.putExtra("title", "Novita' da Trattoria Da Mario");
        incoming.putExtra("userdata", data.toString());
        RuntimeEnvironment.getApplication().sendBroadcast(incoming);

        Activity detail = AppHost.next();
        assertEquals(PushDetailActivity_.class, detail.getClass());
        // The detail receives the Push as a serializable extra under PUSH_OBJ_KEY.
        assertEquals(2, ((Push) detail.getIntent().getSerializableExtra(PushDetailActivity.PUSH_OBJ_KEY)).getPrgPush().intValue());
        WebView web = detail.findViewById(R.id.webView);
        AppHost.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&PrgPush=2"));
        // The standalone detail handles the app's links the same way the list's detail does.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "telvevia://merchant1?"));
        assertEquals(1, shadowOf(detail).getNextStartedActivity().getIntExtra("id_merchant", 0));

        // A PrgPush the backend does not know opens the main screen, and a push with no "userdata"
        // opens the splash screen.
        data.addProperty("PrgPush", 99);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PUSH_ACTION).putExtra("title", "Ciao").putExtra("userdata", data.toString()));
        assertEquals(MainActivity_.class.getName(), nextStarted());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PUSH_ACTION).putExtra("title", "Ciao"));
        assertEquals(SplashScreenActivity.class.getName(), nextStarted());
    }

    @Test
    public void aDetailRecreatedAfterTheAppWasKilledShowsItsPush() {
        ActivityController<PushListActivity_> controller = Robolectric.buildActivity(PushListActivity_.class).setup();
        AppHost.runUntil(() -> tab(controller.get(), 0) != null && tab(controller.get(), 0).getAdapter().getCount() == 2);
        openDetail(controller.get(), "Promo");
        AppHost.settle(controller.get());
        // Clearing the static push leaves the recreated screen only what it kept outside that
        // field, and it must still reload page 2.
        PushDetailFragment.setPush(null); // static fields die with the process
        controller.recreate();
        WebView web = controller.get().findViewById(R.id.webView);
        AppHost.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&PrgPush=2"));
    }

    @Test
    public void aDoveSeiAnswerThatNeverReachesTheBackendShowsTheError() throws Exception {
        ActivityController<PushListActivity_> controller = Robolectric.buildActivity(PushListActivity_.class).setup();
        PushListActivity list = controller.get();
        AppHost.runUntil(() -> tab(list, 0) != null && tab(list, 0).getAdapter().getCount() == 2);
        openDetail(list, "GameInApp");
        // A standalone detail is built on the same Push, so both ways of answering are tested
        // together.
        Activity detail = Robolectric.buildActivity(PushDetailActivity_.class,
                new Intent().putExtra(PushDetailActivity.PUSH_OBJ_KEY, PushDetailFragment.getPush())).setup().get();
        for (Activity screen : new Activity[] {list, detail}) {
            LinearLayout cards = screen.findViewById(R.id.mygallery);
            for (int step = 1; step <= 3; step++) {
                cards.getChildAt(step - 1).findViewById(R.id.image).performClick();
                Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
                // The results carry only the step as "type" and no coordinates.
                shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("type", "" + step));
                if (screen == list) controller.pause().resume(); // the list's detail adds its card on resume
            }
            // Waits until each screen is idle before the connection is dropped.
            AppHost.settle(screen);
        }
        try (ServerSocket dropped = AppHost.dropConnections(server)) {
            for (Activity screen : new Activity[] {list, detail}) {
                ((LinearLayout) screen.findViewById(R.id.mygallery)).getChildAt(3).findViewById(R.id.image).performClick();
            }
            // Both final taps must show the default error, and neither screen may finish.
            assertEquals(2, Backends.errorsShown(2));
        }
        assertFalse(list.isFinishing() || detail.isFinishing());
    }

    @Test
    public void theMainScreenSavesThePushRegistration() throws Exception {
        // Marks the main coach mark as done before launch, as the invite tests do.
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(BaseFragmentActivity.PREFS_COACH_MARK_MAIN_DONE, true).commit();
        Activity main = AppHost.launch();
        SecurePreferences prefs = new SecurePreferences(main);
        // The flag is set once the main screen has saved the push registration on the backend.
        AppHost.runUntil(() -> prefs.getBoolean(APITelvevia.PREFS_PUSH_NOTIFICATION_SAVED_ON_DB, false));
        assertTrue(prefs.getBoolean(APITelvevia.PREFS_PUSH_NOTIFICATION_SAVED_ON_DB, false));
    }

    @Test
    public void offlineTheStoredListShowsAndNoPageLoads() throws Exception {
        // Loading the list online first stores the pushes that the offline list shows.
        openList();
        MainScreen.offline();
        PushListActivity offline = Robolectric.buildActivity(PushListActivity_.class).setup().get();
        assertEquals(2, tab(offline, 0).getAdapter().getCount());
        WebView web = openDetail(offline, "Promo");
        shadowOf(Looper.getMainLooper()).idle();
        // Offline, the detail opens but loads no page.
        assertNull(shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Waits until the application starts any activity and returns its class name. The one-element
     * array lets the lambda hand back the intent.
     */
    private static String nextStarted() {
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    /**
     * Returns only once tab 0 holds both pushes.
     */
    private PushListActivity openList() {
        PushListActivity list = Robolectric.buildActivity(PushListActivity_.class).setup().get();
        AppHost.runUntil(() -> tab(list, 0) != null && tab(list, 0).getAdapter().getCount() == 2);
        return list;
    }

    /** Taps the push of that type in the first tab and returns the detail's WebView. */
    private static WebView openDetail(PushListActivity list, String type) {
        ListView all = tab(list, 0);
        for (int i = 0; i < all.getAdapter().getCount(); i++) {
            if (((Push) all.getAdapter().getItem(i)).getDesTipo().equals(type)) {
                shadowOf(all).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewById(R.id.webView);
    }

    /**
     * "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its pages.
     * This returns null until the page exists, which is why the callers' waits check for null
     * first. The page's root view is the ListView.
     */
    private static ListView tab(PushListActivity list, int position) {
        Fragment container = list.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        Fragment page = container.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return page == null ? null : (ListView) page.getView();
    }

    /**
     * Reads the backend's push list with the session token and returns the entry with that
     * PrgPush, or null if there is none.
     */
    private JsonObject push(int prgPush) throws Exception {
        JsonArray pushes = Backends.post(server, R.string.api_push_getlistpush, session).getAsJsonArray();
        for (int i = 0; i < pushes.size(); i++) {
            if (pushes.get(i).getAsJsonObject().get("PrgPush").getAsInt() == prgPush) return pushes.get(i).getAsJsonObject();
        }
        return null;
    }
}
