/*
 * Checks that MapFragment, inside PushInsertInfoMapActivity, opens its camera on the user's
 * location and draws a circle and a marker at each new location fix. It also checks that both are
 * drawn again after plotMarkers clears the map. Private fields of the fragment and of GoogleMap
 * are read by reflection through the field helpers.
 */
package it.telvevia.user.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.telvevia.user.AppHost;
import it.telvevia.user.MainScreen;
import it.telvevia.user.PushInsertInfoMapActivity;
import it.telvevia.user.R;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    @Test
    public void theUsersPlaceGetsItsCircleAndMarker() throws Exception {
        // Sets the user's location before the activity is built, so the camera opens on it.
        MainScreen.locateUser();
        PushInsertInfoMapActivity activity = Robolectric.buildActivity(PushInsertInfoMapActivity.class,
                new Intent().putExtra("type", "1")).setup().get();
        MapFragment map = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_container);
        LatLng centre = map.getMap().getCameraPosition().target; // the map opens on the user
        assertEquals(45.4642, centre.latitude, 1e-9);

        Location moved = new Location(LocationManager.GPS_PROVIDER);
        moved.setLatitude(45.47);
        moved.setLongitude(9.2);
        // A GPS fix sent through the shadowed LocationManager. The circle appears only after the
        // fix is handled, hence the wait.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        AppHost.runUntil(() -> field(map, "mCircle") != null);
        assertNotNull(field(map, "mCircle"));
        assertEquals(9.2, ((Marker) field(map, "mMarker")).getPosition().longitude, 1e-9); // where the user is, not the map's centre

        map.plotMarkers(); // clears the map
        moved.setLongitude(9.21);
        // The time moves on by 1000 ms so the second fix is newer than the first.
        moved.setTime(moved.getTime() + 1000);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        // GoogleMap's own circles and markers lists must contain the fragment's current circle and
        // marker, which shows both were added back after the clear.
        AppHost.runUntil(() -> ((List<?>) field(GoogleMap.class, map.getMap(), "circles")).contains(field(map, "mCircle")));
        assertTrue(((List<?>) field(GoogleMap.class, map.getMap(), "markers")).contains(field(map, "mMarker"))); // drawn again
    }

    private static Object field(MapFragment map, String name) {
        return field(MapFragment.class, map, name);
    }

    /**
     * Reads a private field of type from owner. Any reflection failure becomes an AssertionError,
     * so the test fails instead of going on with a missing value.
     */
    private static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
