/*
 * Robolectric tests of a merchant's page as opened from the main screen's promo list, against a
 * stub server seeded as is and, in the first test, a user placed in Milan. The page gets its
 * content only from the intent the main screen starts for a result, which the helper builds the
 * activity from. It checks the name, the distance, the promo and push rows, their badges and
 * titles, toggling the merchant as preferred in the local database, and the result and location
 * listeners left when the page closes.
 */
package it.telvevia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import backend.StubApiServer;

import com.activeandroid.query.Select;

import it.telvevia.user.model.Merchant;
import it.telvevia.user.model.Promo;
import it.telvevia.user.model.Push;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class MerchantActivityTest {

    private StubApiServer server;

    @After
    public void stopBackend() {
        server.stop();
    }

    /**
     * Reads merchant 1 from the local ActiveAndroid database, so it reflects what the heart tap
     * stored rather than the server.
     */
    private static boolean preferred() {
        return new Select().from(Merchant.class).where("prgAzienda = ?", 1).<Merchant>executeSingle().isBlnPreferred();
    }

    /** Taps the merchant's row in the main screen's promo list and gives the page it opens. */
    private static MerchantActivity open(MainActivity main, int prgAzienda) {
        ListView list = main.findViewById(R.id.list_vendor);
        // Clicks every row of that merchant, so a merchant with several promos is clicked once per
        // row.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Promo) list.getAdapter().getItem(i)).getPrgAzienda() == prgAzienda) {
                list.performItemClick(null, i, i);
            }
        }
        // Robolectric only records a started activity. The page is therefore built from the intent
        // the main screen started for a result, carrying whatever extras the list set.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MerchantActivity_.class, opened).setup().get();
    }

    @Test
    public void merchantShowsItsPromosPushesAndDistanceAndBecomesPreferred() throws Exception {
        server = MainScreen.server(seed -> { });
        MainScreen.locateUser();
        MainActivity main = MainScreen.open(server, null);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // A copy of the listeners registered before the page opens, compared after its onDestroy
        // to show the page removes its own.
        List<LocationListener> listening = new ArrayList<>(shadowOf(locations).getRequestLocationUpdateListeners());
        MerchantActivity merchant = open(main, 1);

        assertEquals("Trattoria Da Mario", MainScreen.text(merchant, R.id.txt_name_merchant));
        // The distance is computed from the located user to the merchant's position and shown
        // rounded to whole metres.
        assertEquals("487 m", MainScreen.text(merchant, R.id.txt_distance));
        ViewGroup rows = merchant.findViewById(R.id.listview_promos);
        assertEquals(3, rows.getChildCount()); // the list promo, the first-visit one, the merchant's push
        assertEquals("10% in crediti", MainScreen.text(rows.getChildAt(0), R.id.txt_promo_title));
        assertEquals("Prima visita", MainScreen.text(rows.getChildAt(1), R.id.txt_promo_title));
        assertEquals("10% in crediti", MainScreen.text(rows.getChildAt(2), R.id.txt_promo_desc));
        assertTrue(rows.getChildAt(2).getTag() instanceof Push);

        ImageView heart = merchant.findViewById(R.id.img_cuore);
        merchant.findViewById(R.id.merchant_layout_cuore).performClick();
        // Each tap toggles the flag asynchronously, so the test waits for the stored value before
        // checking the heart's drawable.
        AppHost.runUntil(MerchantActivityTest::preferred);
        assertEquals(R.drawable.cuoreblue, shadowOf(heart.getDrawable()).getCreatedFromResId());
        merchant.findViewById(R.id.merchant_layout_cuore).performClick();
        AppHost.runUntil(() -> !preferred());
        assertFalse(preferred());
        assertEquals(R.drawable.cuore, shadowOf(heart.getDrawable()).getCreatedFromResId());

        merchant.onBackPressed(); // opened from the list: back to the list
        assertTrue(merchant.isFinishing());
        // The default of true means the check also fails if the extra is missing.
        assertFalse(shadowOf(merchant).getResultIntent().getBooleanExtra("force_map", true));
        assertEquals(1, shadowOf(merchant).getResultIntent().getIntExtra("id_merchant", 0));
        // onDestroy is called directly, since finishing alone does not destroy the activity under
        // Robolectric.
        merchant.onDestroy();
        assertEquals(listening, shadowOf(locations).getRequestLocationUpdateListeners()); // the page's location updates end with it
    }

    @Test
    public void everyPromoOfAMerchantShowsItsBadgeAndTitleTheBirthdayGiftToo() throws Exception {
        server = MainScreen.server(seed -> { });
        // Merchant 4's page is opened through the same list tap as in the first test, without a
        // located user.
        MerchantActivity merchant = open(MainScreen.open(server, null), 4);
        assertEquals("Pizzeria Brera", MainScreen.text(merchant, R.id.txt_name_merchant));
        ViewGroup rows = merchant.findViewById(R.id.listview_promos);
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.img_promo).getVisibility());
            assertFalse(MainScreen.text(rows.getChildAt(i), R.id.txt_promo_title).isEmpty());
        }
        // The birthday gift is the last row, and its badge comes from its own drawable resource.
        View birthday = rows.getChildAt(rows.getChildCount() - 1);
        assertEquals("Compleanno", MainScreen.text(birthday, R.id.txt_promo_title));
        assertEquals("Una volta sola, il giorno del compleanno.", MainScreen.text(birthday, R.id.txt_promo_desc));
        ImageView badge = birthday.findViewById(R.id.img_promo);
        assertEquals(R.drawable.promogift, shadowOf(badge.getDrawable()).getCreatedFromResId());
    }
}
