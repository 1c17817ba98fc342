/*
 * Shows promotions on a Google map. The host first passes a list through updateListPromo, which
 * keeps only promos with a positive merchant number. initMap, run from onCreateView, places the
 * camera from that list, so nothing appears unless the list was set before the view is created.
 * Once the map has loaded, plotMarkers draws one marker per qualifying promo and records it in
 * mMarkersHashMap. setUpMarker's click handlers and MarkerInfoWindowAdapter read that map back to
 * find each marker's promo. The camera position goes into the saved state bundle, and the shared
 * analytics Tracker gets a view hit on create and the screen name on resume.
 */
package it.telvevia.user.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;

import it.telvevia.user.MainActivity_;
import it.telvevia.user.MerchantActivity_;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.model.Merchant;
import it.telvevia.user.model.Promo;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.GPSTracker;
import it.telvevia.user.util.GeoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment
public class VendorMapFragment extends SupportMapFragment {

  /**
   * Bundle key under which onSaveInstanceState stores the camera position and onCreate reads it
   * back.
   */
  private static final String KEY_CAMERA_POSITION = "camera position";

  /**
   * Links each marker drawn on the map to its promo; it is rebuilt empty on every plotMarkers
   * call, and the info window adapter and info window click handler use it to resolve a tapped
   * marker.
   */
  private HashMap<Marker, Promo> mMarkersHashMap;
  /**
   * Camera position read from the saved bundle in onCreate, or taken from the map in onPause.
   */
  private CameraPosition restoreCameraPosition;
  Clusterkraf clusterkraf;
  GPSTracker objGPSTracker;
  /**
   * Zoom used when the list holds several promos and the camera is centered on the device location
   * or the fallback point.
   */
  private static final float MAP_ZOOM_DEFAULT = 8;
  /**
   * Closer zoom used when the list holds exactly one promo, centering on its merchant.
   */
  private static final float MAP_ZOOM_DETAIL = 15;
  private Tracker tracker;
  /**
   * Filtered promo list set by updateListPromo; it stays null until that method receives a
   * non-empty list.
   */
  List<Promo> values;
  ArrayList<InputPoint> inputPoints;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // On recreation the bundle may still lack the key, if no map or camera position existed when
    // state was saved, and then the field stays null.
    if (savedInstanceState != null) {
      restoreCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
    }

    // Obtain the shared Tracker instance.
    TelveviaApplication application = (TelveviaApplication) getActivity().getApplication();
    // A view hit is sent once per fragment creation; the screen name for later hits is only set in
    // onResume.
    tracker = application.getTracker(TelveviaApplication.TrackerName.APP_TRACKER);

    tracker.send(new HitBuilders.AppViewBuilder().build());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Return a View for the Fragment's UI
    View v = super.onCreateView(inflater, container, savedInstanceState);
    // Places the camera as soon as the map view exists; if updateListPromo has not supplied values
    // yet, initMap does nothing and no markers appear.
    initMap();
    return v;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The menu resource must contain action_list with an action view, or the lookup below returns
    // null.
    MenuInflater menuInflater = getActivity().getMenuInflater();
    menuInflater.inflate(R.menu.main_map, menu);
    super.onCreateOptionsMenu(menu, inflater);
    // Tasto per ritornare alla lista
    MenuItem item = menu.findItem(R.id.action_list);
    // The listener is on the item's action view, so taps arrive here directly; the cast requires
    // the host activity to be MainActivity_.
    item.getActionView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((MainActivity_) getActivity()).setListFragment(true);
      }
    });
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Salvo la posizione della camera
    if (getMap() != null) {
      // When getMap() is null nothing is saved, and onCreate will then leave restoreCameraPosition
      // null.
      CameraPosition cameraPosition = getMap().getCameraPosition();
      if (cameraPosition != null) {
        outState.putParcelable(KEY_CAMERA_POSITION, cameraPosition);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
  }

  @Override
  public void onPause() {
    super.onPause();

    // The clustering helper is cleared and dropped, and the camera snapshotted, only when a helper
    // exists.
    if (clusterkraf != null) {
      clusterkraf.clear();
      clusterkraf = null;
      if (getMap() != null) {
        restoreCameraPosition = getMap().getCameraPosition();
      }
    }

  }

  @Override
  public void onStop() {
    super.onStop();
    // Stop the analytics tracking (Analytics)
    GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
  }

  @Override
  public void onResume() {
    super.onResume();

    // Set on the shared tracker, so the name applies to every hit sent after this point.
    tracker.set("screen_name", getClass().getSimpleName());
  }

  @AfterViews
  void afterViews() {
    // Enables onCreateOptionsMenu for this fragment; without it the list button never shows.
    setHasOptionsMenu(true);
  }

  /**
   * Picks the first camera position, then defers marker drawing to the map-loaded callback.
   * Example: one promo moves to its merchant at zoom 15 and opens its info window. Three promos
   * move to the GPS fix, or to the fallback point if there is none, at zoom 8, then animate to
   * bounds covering all three markers.
   */
  private void initMap() {
    if (getMap() != null && values != null) {
      if (values.size() == 1) {
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(values.get(0).getAzienda().getLatLng(), MAP_ZOOM_DETAIL));
      }
      else {
        // Fallback center used when the GPS tracker returns no location.
        LatLng latLong = new LatLng(45.00, 8.50);
        objGPSTracker = new GPSTracker(getActivity());
        Location actual_location = objGPSTracker.getLocation();
        if (actual_location != null) {
          DebugLog.i("actual_location: " + actual_location);
          latLong = new LatLng(actual_location.getLatitude(), actual_location.getLongitude());
        }
        getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, MAP_ZOOM_DEFAULT));
      }
      // With an empty list only the camera moves; no callback, markers or listeners are installed.
      if (values.size() > 0) {
        getMap().setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
          public void onMapLoaded() {
            plotMarkers();
            setUpMarker();
            // The single promo may still be skipped by plotMarkers when getBlnLista is false,
            // which is why openMarkerInfoWindow rechecks the marker count.
            if (values.size() == 1) {
              openMarkerInfoWindow();
            }
            else if (!mMarkersHashMap.isEmpty()) {
              // The emptiness check above matters because LatLngBounds.Builder.build() throws
              // IllegalStateException when no point was included.
              LatLngBounds.Builder builder = new LatLngBounds.Builder();

              for (Marker marker : mMarkersHashMap.keySet()) {
                builder.include(marker.getPosition());
              }

              LatLngBounds bounds = builder.build();
              // Pixels kept between the outermost markers and the map edges.
              int padding = 50;
              CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

              getMap().animateCamera(cu);
            }
          }
        });
      }
    }
  }

  /**
   * Opens an info window only when exactly one marker was drawn; the loop just reaches that single
   * entry.
   */
  private void openMarkerInfoWindow() {
    if (mMarkersHashMap.size() == 1) {
      for (Map.Entry<Marker, Promo> entry : mMarkersHashMap.entrySet()) {
        Marker marker = entry.getKey();
        marker.showInfoWindow();
      }
    }
  }

  /**
   * Installs click handling after markers exist: tapping an info window opens the merchant screen
   * for that marker's promo.
   */
  private void setUpMarker() {
    if (getMap() != null) {

      getMap().setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
          Promo promo = mMarkersHashMap.get(marker);
          Merchant merchant = promo.getAzienda();

          Intent intent = new Intent(getActivity(), MerchantActivity_.class);
          intent.putExtra("id_merchant", merchant.getPrgAzienda());
          intent.putExtra("origin", "M");
          // Started through the activity, so the result for request code 1 reaches the activity's
          // onActivityResult, not this fragment's.
          getActivity().startActivityForResult(intent, 1);
        }
      });

      // The marker listener is registered only when inputPoints holds entries; returning true
      // consumes the click, so the map skips its default handling and only the info window opens.
      if (getMap() != null && inputPoints != null && inputPoints.size() > 0) {
        getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
              @Override
              public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                return true;
              }
            }
        );
      }
    }

  }

  /**
   * A null or empty argument is ignored and the previous list stays. Example: merchant numbers 5,
   * 0 and 12 leave values with the promos for 5 and 12. This only stores the list; drawing happens
   * when plotMarkers next runs.
   */
  public void updateListPromo(List<Promo> promos) {
    if (promos == null || promos.isEmpty()) {
      DebugLog.i("Lista promo nulla nel fragment_map");
      return;
    }
    List<Promo> promo_filtered = new ArrayList<Promo>();
    for (Promo promo : promos) {
      if (promo.getPrgAzienda() > 0) {
        promo_filtered.add(promo);
      }
    }
    values = promo_filtered;
    DebugLog.i("Aggiorno la lista promo nel fragment_map con " + promos.size() + " promo");
  }

  /**
   * Clears every map overlay and the marker map before drawing, so repeated calls do not stack
   * markers. A promo is drawn only when getBlnLista is true and its merchant number is positive;
   * promo type 3 gets the red icon, and every other type gets blue.
   */
  public void plotMarkers() {
    if (getMap() != null) {
      mMarkersHashMap = new HashMap<Marker, Promo>();
      getMap().clear();
      List<Promo> promos = values;
      if (promos == null || promos.isEmpty()) {
        return;
      }

      for (Promo promo : promos) {
        if (promo.getBlnLista() && promo.getPrgAzienda() > 0) {
          MarkerOptions markerOption = new MarkerOptions().position(promo.getAzienda().getLatLng());
          markerOption.icon(BitmapDescriptorFactory.fromResource((promo.getPrgPromoType() == 3? R.drawable.marker_red: R.drawable.marker_blue)));

          // The Marker returned by addMarker is the key the click and info window callbacks later
          // receive.
          Marker currentMarker = getMap().addMarker(markerOption);

          mMarkersHashMap.put(currentMarker, promo);
          getMap().setInfoWindowAdapter(new MarkerInfoWindowAdapter());
        }
      }
    }
  }

  /**
   * Builds the whole info window for a marker from its promo and merchant; the layout follows the
   * promo type, and the badges follow the merchant's flags.
   */
  public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    @Override
    public View getInfoWindow(Marker marker) {
      Promo promo = mMarkersHashMap.get(marker);
      Merchant merchant = promo.getAzienda();

      int layout_res;
      DebugLog.i("###getPrgPromoType " + promo.getPrgPromoType());
      // Type 3 takes the saldi layout, matching the red icon from plotMarkers; both layouts must
      // contain every view id looked up below.
      if (promo.getPrgPromoType() == 3) {
        // Offerte Saldi
        layout_res = R.layout.map_infowindow_saldi_layout;
      }
      else {
        layout_res = R.layout.map_infowindow_extra_layout;
      }

      // Inflated with no parent; the map draws the returned view itself as the window.
      View v = getActivity().getLayoutInflater().inflate(layout_res, null);

      TextView marker_txt_merchant = (TextView) v.findViewById(R.id.marker_txt_merchant);
      TextView marker_txt_category = (TextView) v.findViewById(R.id.marker_txt_category);
      TextView marker_txt_distance = (TextView) v.findViewById(R.id.marker_txt_distance);
      TextView marker_txt_perc_promo = (TextView) v.findViewById(R.id.marker_txt_perc_promo);
      TextView marker_txt_num_credits = (TextView) v.findViewById(R.id.marker_txt_num_credits);
      ImageView marker_img_bonus = (ImageView) v.findViewById(R.id.marker_img_bonus);
      ImageView marker_img_coppa = (ImageView) v.findViewById(R.id.marker_img_coppa);
      ImageView marker_img_gift = (ImageView) v.findViewById(R.id.marker_img_gift);

      // Each badge is shown, or removed from the layout with GONE, according to the merchant's
      // matching flag, so the remaining views close the gap.
      if (merchant.showPromoBonus()) {
        marker_img_bonus.setVisibility(View.VISIBLE);
      }
      else {
        marker_img_bonus.setVisibility(View.GONE);
      }
      if (merchant.showPromoBirthday()) {
        marker_img_gift.setVisibility(View.VISIBLE);
      }
      else {
        marker_img_gift.setVisibility(View.GONE);
      }
      if (merchant.showPromoFirstVisit()) {
        marker_img_coppa.setVisibility(View.VISIBLE);
      }
      else {
        marker_img_coppa.setVisibility(View.GONE);
      }
      marker_txt_merchant.setText(merchant.getDesRagSoc());
      marker_txt_category.setText(merchant.getTipoAzienda().getDesTipoAzienda());
      // A distance of -1 is shown as blank text; any other value is formatted by
      // GeoUtilities.formatDistance.
      if (promo.getDistance() == -1) {
        marker_txt_distance.setText("");
      }
      else {
        marker_txt_distance.setText(GeoUtilities.formatDistance(promo.getDistance()));
      }
      // Appends a percent sign to the gift credit value, so 10 becomes "10%".
      marker_txt_perc_promo.setText(promo.getValPercCreditsGift().toString() + "%");
      marker_txt_num_credits.setText(promo.getTxtNumCredits(false));

      return v;
    }

    /**
     * The map calls getInfoContents only when getInfoWindow returns null, which it does not do
     * here.
     */
    @Override
    public View getInfoContents(Marker marker) {
      return null;
    }
  }
}
