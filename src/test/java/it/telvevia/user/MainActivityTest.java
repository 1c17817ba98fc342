/*
 * Robolectric tests of the main screen, each against a stub server whose JSON seed the test may
 * change first. Most tests open the screen through MainScreen as a registered user already past
 * the startup coach marks. They cover the promo list with its category, favourite and text
 * filters, the offline fallback, seed data that fails to parse, row recycling in PromoAdapter, the
 * drawer entries, the coach mark, help and about screens, and the sliding credits panel. Most
 * steps change the UI and then run the looper until the expected state appears, through
 * MainScreen.await, MainScreen.frames or AppHost.runUntil.
 */
package it.telvevia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.webkit.WebView;

import backend.StubApiServer;

import com.activeandroid.query.Select;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import it.telvevia.user.activity.contouollet.ContoTelveviaActivity_;
import it.telvevia.user.activity.creditcard.CreditCardMainActivity_;
import it.telvevia.user.activity.invita.InvitaMainActivity_;
import it.telvevia.user.activity.messages.MessagesActivity_;
import it.telvevia.user.activity.messages.PushListActivity_;
import it.telvevia.user.activity.profile.ProfileActivity_;
import it.telvevia.user.adapter.PromoAdapter;
import it.telvevia.user.model.Promo;
import it.telvevia.user.model.Push;
import it.telvevia.user.ui.ListPromoFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class MainActivityTest {

    private StubApiServer server;

    @After
    public void stopBackend() {
        server.stop();
    }

    /** The merchants of the listed promos, in list order (0 for Telvevia's own). */
    private static List<Integer> merchants(Activity main) {
        // Reads the adapter that currently backs the list, so the result follows whatever filter
        // or search is applied.
        ListAdapter rows = ((ListView) main.findViewById(R.id.list_vendor)).getAdapter();
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < rows.getCount(); i++) {
            ids.add(((Promo) rows.getItem(i)).getPrgAzienda());
        }
        // Sorting by natural order makes the assertions compare which merchants are listed,
        // independent of row order. Duplicates are kept, so a merchant with two rows would appear
        // twice.
        ids.sort(null);
        return ids;
    }

    @Test
    public void promoListLoadsFiltersSearchesRefreshesAndShowsTheDatabaseOffline() throws Exception {
        server = MainScreen.server(seed -> { });
        MainActivity main = MainScreen.open(server, null);

        // Config value 503 comes from the stub's data and is returned as the string "3".
        assertEquals("3", main.getConfigValue(503));
        assertEquals(List.of(0, 1, 2, 3, 4), merchants(main)); // Dike's one promo a merchant, and Telvevia's
        ListView list = main.findViewById(R.id.list_vendor);
        // Telvevia's own promo (merchant 0) has a day-promo row. Every other row shows its
        // merchant's name and opens a conditions dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Promo promo = (Promo) list.getAdapter().getItem(i);
            View row = list.getAdapter().getView(i, null, list);
            if (promo.getPrgAzienda() == 0) {
                assertNotNull(row.findViewById(R.id.txt_day_promo));
            } else {
                assertEquals(promo.getAzienda().getDesRagSoc(), MainScreen.text(row, R.id.txt_merchant));
                // Tapping the conditions area opens a dialog whose WebView is loaded with the
                // promo's validity conditions. The shadow's last loadDataWithBaseURL call shows
                // they are included.
                row.findViewById(R.id.layout_conditions).performClick();
                WebView conditions = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
                assertTrue(shadowOf(conditions).getLastLoadDataWithBaseURL().data.contains(promo.getDesValiditaCondizioni()));
            }
        }

        main.getActionBar().setSelectedNavigationItem(4); // Bar
        // Navigation items pick a merchant category. Each filter applies asynchronously, so await
        // runs the looper until the expected merchants are listed.
        MainScreen.await(List.of(0, 2), () -> merchants(main));
        main.getActionBar().setSelectedNavigationItem(2); // CON BONUS: a birthday gift, first-visit or bonus promo
        MainScreen.await(List.of(0, 1, 3, 4), () -> merchants(main));
        main.getActionBar().setSelectedNavigationItem(0);
        // Going back to item 0 should restore all five merchants. Waiting for that means each
        // search below starts from the full list, not a leftover category filter.
        AppHost.runUntil(() -> merchants(main).size() == 5);
        // With submit set to true, setQuery submits the query as if typed and confirmed.
        // Telvevia's own promo (0) stays listed alongside the matching merchants.
        main.searchView.setQuery("Libreria", true);
        MainScreen.await(List.of(0, 3), () -> merchants(main));
        main.searchView.setQuery("crediti", true); // in two promos of the same merchant, listed once
        MainScreen.await(List.of(0, 1, 2, 3), () -> merchants(main));
        main.searchView.setQuery("domenica", true); // only in Telvevia's own promo, which has no merchant
        // When the search matches no merchant, the screen shows a dialog instead of an empty
        // result.
        assertEquals("Non ho trovato locali", AppHost.dialogMessage());

        // Sets merchant 2 as preferred directly on the server, bypassing this screen. The
        // fragment's onRefresh then has to fetch it before the PREFERITI filter can list it.
        MainScreen.post(server, R.string.api_set_preferred_merchant, "PrgAzienda", 2); // from another device
        ((ListPromoFragment) main.getSupportFragmentManager().findFragmentById(R.id.content)).onRefresh();
        main.getActionBar().setSelectedNavigationItem(1); // PREFERITI
        MainScreen.await(List.of(0, 2), () -> merchants(main));

        // With no active network, a freshly built main screen still lists all five merchants,
        // taken from what the first session stored.
        MainScreen.offline();
        MainActivity offline = Robolectric.buildActivity(MainActivity_.class).setup().get();
        assertEquals(List.of(0, 1, 2, 3, 4), merchants(offline));
    }

    @Test
    public void aPromoOrPromoTypeThatFailsToParseShowsTheErrorAndTheScreenStillLoads() throws Exception {
        server = MainScreen.server(seed -> {
            // A non-numeric string in a numeric field makes that one promo, and that one promo
            // type, fail to parse on the device side.
            seed.getAsJsonArray("promos").get(8).getAsJsonObject().addProperty("ValPercDiscount", "dieci");
            seed.getAsJsonArray("promoTypes").get(0).getAsJsonObject().addProperty("PrgPatternType", "uno");
        });
        MainActivity main = MainScreen.open(server, null);
        // The message is null while no alert dialog has been shown, so the wait ends only once the
        // default web-service error appears.
        MainScreen.await(main.getString(R.string.error_ws_default), () -> ShadowAlertDialog.getLatestAlertDialog() == null
                ? null : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Despite the bad promo type, the eight navigation items still appear.
        AppHost.runUntil(() -> main.getActionBar().getNavigationItemCount() == 8);
        assertEquals(8, main.getActionBar().getNavigationItemCount());
        assertEquals(0, main.list_promos.size()); // refreshed: nothing stored yet
    }

    private static Promo promo(int prgPromo) {
        return new Select().from(Promo.class).where("PrgPromo = ?", prgPromo).executeSingle();
    }

    @Test
    public void recycledPromoRowsShowTheirOwnExtrasAndPushes() throws Exception {
        // Attaching the first push to merchant 3 gives the bookshop a push with credits. The
        // trattoria's push has none.
        server = MainScreen.server(seed -> seed.getAsJsonArray("pushes").get(0).getAsJsonObject().addProperty("PrgAzienda", 3));
        MainActivity main = MainScreen.open(server, null);
        // Waits until both seeded pushes are stored locally, because the adapter reads pushes from
        // the database when it binds a row.
        AppHost.runUntil(() -> new Select().from(Push.class).execute().size() == 2);
        Promo orphan = promo(1);
        // The change is only to the object in memory, so the adapter meets a promo whose merchant
        // it cannot find.
        orphan.setPrgAzienda(99); // its merchant not stored
        PromoAdapter rows = new PromoAdapter(main, List.of(promo(4), promo(1), promo(9), orphan));
        ListView list = main.findViewById(R.id.list_vendor);
        // One row view is reused for every position below, as a ListView would recycle it. Each
        // getView call must therefore reset the visibility left over from the previous promo.
        View row = rows.getView(0, null, list); // the cafe: no extras, no push
        assertEquals(View.GONE, row.findViewById(R.id.layout_promo_plus).getVisibility());
        // getView must return the recycled view instead of inflating a new one; otherwise the
        // later checks on row would test a stale view.
        assertEquals(row, rows.getView(1, row, list)); // the trattoria: a first-visit promo, a push without credits
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_promo_plus).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_perc_push2).getVisibility());
        rows.getView(2, row, list); // the bookshop's push gives 3 credits
        // A push with credits hides the plain push label and shows the credits label instead. The
        // result is "3" + " " + "IN REGALO".
        assertEquals(View.GONE, row.findViewById(R.id.txt_perc_push2).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.pushtTextView).getVisibility());
        assertEquals("3 IN REGALO", MainScreen.text(row, R.id.txt_perc_push) + " " + MainScreen.text(row, R.id.txt_num_push));
        rows.getView(3, row, list);
        // The orphan promo must hide the extras that the previous row left visible.
        assertEquals(View.GONE, row.findViewById(R.id.layout_promo_plus).getVisibility());
    }

    @Test
    public void afterARestartTheStoredMerchantTypesStillFilterTheList() throws Exception {
        server = MainScreen.server(seed -> { });
        // The first session is settled so that everything it fetched is stored before the second
        // launch.
        AppHost.settle(MainScreen.open(server, null));
        MainActivity again = (MainActivity) AppHost.launch(); // no new promo types: the backend answers 204
        // The eight navigation items come from the promo types stored by the first session, since
        // the backend sends no new ones.
        AppHost.runUntil(() -> again.getActionBar().getNavigationItemCount() == 8);
        again.getActionBar().setSelectedNavigationItem(4); // Bar
        // Filtering by Bar gives the same merchants as in the first test, so the stored types
        // still drive the filter.
        MainScreen.await(List.of(0, 2), () -> merchants(again));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        server = MainScreen.server(seed -> { });
        MainActivity main = MainScreen.open(server, null);
        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Entries are listed in drawer order. The null at index 8 is the logout entry, which
        // starts no activity and shows the logout dialog checked after the loop.
        Class<?>[] screens = {CreditCardMainActivity_.class, ProfileActivity_.class, ContoTelveviaActivity_.class,
                InvitaMainActivity_.class, PushListActivity_.class, HelpActivity_.class, PrivacyAndConditionsActivity_.class,
                MessagesActivity_.class, null, AboutActivity_.class};
        assertEquals(screens.length, drawer.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            drawer.performItemClick(null, i, i);
            // For entry 8 the next started activity must be null. For every other entry,
            // AppHost.next gives the activity that the tap started.
            assertEquals("entry " + i, screens[i], i == 8 ? shadowOf(main).getNextStartedActivity() : AppHost.next().getClass());
        }
        assertEquals(main.getString(R.string.dialog_logout_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        MainScreen.offline(); // profile, help and privacy need the network
        for (int i : new int[] {1, 5, 6}) {
            // Clears earlier dialogs so that the message checked is the one this tap produced.
            ShadowAlertDialog.reset();
            drawer.performItemClick(null, i, i);
            // Offline, these entries start nothing and show the no-connectivity dialog instead.
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals(main.getString(R.string.dialog_noconnectivity_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    @Test
    public void coachMarksHelpAndAboutOpenAndClose() throws Exception {
        server = MainScreen.server(seed -> { });
        AppHost.registerDevice(server, "mario.rossi@example.it", "segreta1");
        // Unlike MainScreen.open, the coach marks flag is not set here, so the launch stops at the
        // startup coach marks.
        CoachMarkMainActivity coach = (CoachMarkMainActivity) AppHost.launch(); // the startup coach marks
        assertEquals(View.INVISIBLE, coach.btnExit.getVisibility());
        // Each click advances one page, so a pager of N pages needs N-1 clicks to reach the last.
        // For example, 4 pages take 3 clicks. The exit button is shown only on the last page.
        for (int page = 1; page < coach.viewPager.getAdapter().getCount(); page++) {
            coach.onCoachMarkItemClick();
        }
        assertEquals(View.VISIBLE, coach.btnExit.getVisibility());
        coach.btnExit.performClick();
        assertTrue(coach.isFinishing());
        // Exiting the coach marks leads on to the main screen.
        MainActivity main = (MainActivity) AppHost.next();
        CoachMarkMainActivity full = Robolectric.buildActivity(CoachMarkMainActivity_.class, new Intent().putExtra("from", "help")).setup().get();
        assertEquals(View.INVISIBLE, full.btnExit.getVisibility()); // no "name": the full sequence
        // The done flag is stored once the startup sequence is exited, so later launches skip it.
        assertTrue(MainScreen.prefs().getBoolean(BaseFragmentActivity.PREFS_COACH_MARK_MAIN_DONE, false));

        // The info icon opens a screen whose coach mark text finishes it when tapped.
        main.findViewById(R.id.img_info).performClick();
        Activity qrInfo = AppHost.next();
        qrInfo.findViewById(R.id.txt_coachmark).performClick();
        assertTrue(qrInfo.isFinishing());

        ListView drawer = main.findViewById(R.id.list_slidermenu);
        // Drawer entry 5 is help and entry 9 is about, in the same order as the screens array
        // above.
        drawer.performItemClick(null, 5, 5);
        Activity help = AppHost.next();
        help.onBackPressed();
        assertTrue(help.isFinishing());
        drawer.performItemClick(null, 9, 9);
        Activity about = AppHost.next();
        assertEquals("Telvevia 1.0", MainScreen.text(about, R.id.txt_version));
        // The about screen finishes on the action bar's home item, like back.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void creditsPanelShowsTheBalanceAndTheDeadlineAndLimitedCredits() throws Exception {
        server = MainScreen.server(seed -> seed.getAsJsonArray("pushes").get(0).getAsJsonObject().addProperty("PrgAzienda", 3));
        MainActivity main = MainScreen.open(server, null);
        // frames draws the window on each step because the panel slides only while drawn. Waiting
        // until it is expanded makes sure it has loaded once before the new credits are granted.
        MainScreen.frames(main, () -> main.sliding_layout.isExpanded());
        AppHost.settle(main); // no balance asked for before the new credits may arrive after them
        MainScreen.post(server, R.string.api_push_setpushdetails_uolletdovesei, "PrgPush", 1); // 3 credits for the bookshop only
        // Collapsing and expanding the panel again makes it ask for the balance anew, now
        // including the bookshop's 3 credits.
        main.sliding_layout.collapsePane();
        MainScreen.frames(main, () -> main.sliding_layout.getPanelState() == PanelState.COLLAPSED);
        main.sliding_layout.expandPane();
        MainScreen.frames(main, () -> MainScreen.text(main, R.id.txt_balance_int).equals("8"));
        // The balance is split into an integer part and a decimal part with a comma, which are
        // joined here as "8,00".
        assertEquals("8,00", MainScreen.text(main, R.id.txt_balance_int) + MainScreen.text(main, R.id.txt_balance_dec));
        assertEquals("Spendi i tuoi 8 € di bonus di benvenuto", MainScreen.text(main, R.id.txt_bottom_raggiungi));

        main.findViewById(R.id.layout_detail_credits).performClick();
        // Tapping the credits detail shows the inside panel, which opens on the deadline-credits
        // list.
        MainScreen.frames(main, () -> main.layout_qr_inside_detail.getVisibility() == View.VISIBLE);
        ListView deadline = main.deadlineCreditsFragment.getView().findViewById(R.id.list_credits);
        assertEquals(1, deadline.getAdapter().getCount()); // the welcome bonus
        assertEquals("5.00€", MainScreen.text(deadline.getAdapter().getView(0, null, deadline), R.id.txt_val_credits));
        // The limited tab shows its fragment and hides the deadline one; only one list is visible
        // at a time.
        main.findViewById(R.id.btn_limited).performClick();
        assertEquals(View.VISIBLE, main.limitedCreditsFragment.getView().getVisibility());
        assertEquals(View.GONE, main.deadlineCreditsFragment.getView().getVisibility());
        ListView limited = main.limitedCreditsFragment.getView().findViewById(R.id.list_limited_credits);
        View row = limited.getAdapter().getView(0, null, limited);
        assertEquals("Libreria Navigli 3.00€", MainScreen.text(row, R.id.txt_credits_merchant_name) + " " + MainScreen.text(row, R.id.txt_val_credits));
        // Limited credits show a start date prefixed with "Dal " rather than a deadline.
        assertTrue(MainScreen.text(row, R.id.txt_credits_scadenza_date).startsWith("Dal "));
        assertEquals("Hai guadagnato 3 € di crediti", MainScreen.text(main, R.id.txt_bottom_credits_message));

        // Back from the detail returns to the QR panel, after which the detail layout must no
        // longer be on screen.
        main.findViewById(R.id.btn_back_qrinside).performClick();
        MainScreen.frames(main, () -> main.layout_qr_inside.getVisibility() == View.VISIBLE);
        assertFalse(main.layout_qr_inside_detail.isShown());
    }
}
