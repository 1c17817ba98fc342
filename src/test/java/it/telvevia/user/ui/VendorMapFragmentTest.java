/*
 * Opens the main screen against a stub server, switches to the map, and checks its markers and
 * info windows through VendorMapFragment's private marker map. markers reads that map by
 * reflection once the fragment in the content container is a VendorMapFragment with markers
 * plotted, then re-keys it by merchant id. The test first shows the map for all merchants. It then
 * follows a promo row's map link, after which only that merchant's marker is plotted and its
 * window is open.
 */
package it.telvevia.user.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import backend.StubApiServer;

import com.google.android.gms.maps.model.Marker;

import it.telvevia.user.AppHost;
import it.telvevia.user.MainActivity;
import it.telvevia.user.MainScreen;
import it.telvevia.user.MerchantActivity_;
import it.telvevia.user.R;
import it.telvevia.user.model.Promo;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/**
 * A fixed screen size, so the layouts inflate the same way on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp")
public class VendorMapFragmentTest {

    private StubApiServer server;

    /**
     * Only stops the server; each test starts its own through MainScreen.server.
     */
    @After
    public void stopBackend() {
        server.stop();
    }

    /** The map now showing, once its markers are plotted: merchant to marker. */
    @SuppressWarnings("unchecked")
    private static Map<Integer, Marker> markers(MainActivity main) throws Exception {
        Field plotted = VendorMapFragment.class.getDeclaredField("mMarkersHashMap");
        plotted.setAccessible(true);
        // A one-slot array lets the lambda hand the map out, because a lambda cannot assign a
        // local variable.
        Object[] map = new Object[1];
        AppHost.runUntil(() -> {
            try {
                Object fragment = main.getSupportFragmentManager().findFragmentById(R.id.content);
                // Both conditions are retried until the map fragment has replaced the content and
                // filled its marker map.
                return fragment instanceof VendorMapFragment && (map[0] = plotted.get(fragment)) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // TreeMap sorts by merchant id, so keySet prints in ascending order. Promos that share a
        // merchant collapse into one entry.
        Map<Integer, Marker> byMerchant = new TreeMap<Integer, Marker>();
        for (Map.Entry<Marker, Promo> e : ((Map<Marker, Promo>) map[0]).entrySet()) {
            byMerchant.put(e.getValue().getPrgAzienda(), e.getKey());
        }
        return byMerchant;
    }

    private static View infoWindow(MainActivity main) {
        // The open info window is taken to be the first child of the fragment's root view.
        return ((ViewGroup) main.getSupportFragmentManager().findFragmentById(R.id.content).getView()).getChildAt(0);
    }

    @Test
    public void mapShowsOneMarkerPerMerchantAndItsInfoWindowOpensTheMerchant() throws Exception {
        // The seed step adds nothing to the server's data.
        server = MainScreen.server(seed -> { });
        // The user's location is set before the screen opens.
        MainScreen.locateUser();
        MainActivity main = MainScreen.open(server, null);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_map));
        Map<Integer, Marker> markers = markers(main);
        // Four merchants, one marker each, read in id order.
        assertEquals("[1, 2, 3, 4]", markers.keySet().toString());
        assertEquals(45.4521, markers.get(3).getPosition().latitude, 1e-9);
        assertEquals(9.1756, markers.get(3).getPosition().longitude, 1e-9);
        // Opening merchant 3's window fills in its merchant name.
        markers.get(3).showInfoWindow();
        assertEquals("Libreria Navigli", MainScreen.text(infoWindow(main), R.id.marker_txt_merchant));

        main.setListFragment(true); // a promo's map link: the map of that merchant, its window open
        AppHost.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ListPromoFragment);
        ListView list = main.findViewById(R.id.list_vendor);
        // The map link is clicked on every promo row of merchant 2, and each click targets that
        // same merchant.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Promo) list.getAdapter().getItem(i)).getPrgAzienda() == 2) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.layout_map).performClick();
            }
        }
        // The map now holds merchant 2's marker alone.
        assertEquals("[2]", markers(main).keySet().toString());
        AppHost.runUntil(() -> infoWindow(main) != null);
        assertEquals("Caffe' Centrale", MainScreen.text(infoWindow(main), R.id.marker_txt_merchant));
        infoWindow(main).performClick();
        // Tapping the window opens the merchant screen for a result, passing the merchant id and
        // the origin M.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MerchantActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("id_merchant", 0));
        assertEquals("M", opened.getStringExtra("origin"));
    }
}
