package it.telvevia.user.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.telvevia.user.AppHost;
import it.telvevia.user.MainScreen;
import it.telvevia.user.PushInsertInfoMapActivity;
import it.telvevia.user.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Test
    public void theUsersPlaceGetsItsCircleAndMarker() throws Exception {
        MainScreen.locateUser();
        PushInsertInfoMapActivity activity = Robolectric.buildActivity(PushInsertInfoMapActivity.class,
                new Intent().putExtra("type", "1")).setup().get();
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_container);
        LatLng centre = map.getMap().getCameraPosition().target; // the map opens on the user
        assertEquals(45.4642, centre.latitude, 1e-9);

        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(45.47);
        moved.setLongitude(9.2);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        AppHost.runUntil(() -> field(map, "mCircle") != null);
        assertNotNull(field(map, "mCircle"));
        assertEquals(centre.longitude, ((Marker) field(map, "mMarker")).getPosition().longitude, 1e-9);
    }

    private static Object field(MapFragment map, String name) {
        try {
            Field f = MapFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
