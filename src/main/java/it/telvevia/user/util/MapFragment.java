/*
 * Shows promos as coloured markers on a Google Map, centres the camera on the device's GPS fix,
 * and keeps a circle and marker on the user's position as location updates arrive. Data flows in
 * two steps: updateListPromo filters and stores the promo list in values, then plotMarkers clears
 * the map, adds one marker per eligible promo and records each marker's promo in mMarkersHashMap.
 * MarkerInfoWindowAdapter and the info-window click listener read that lookup, so plotMarkers must
 * have run before a marker is tapped. Analytics hits are sent through the application's tracker
 * across the lifecycle callbacks.
 */
package it.telvevia.user.util;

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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment
public class MapFragment extends SupportMapFragment {

	private static final float MAP_ZOOM_DETAIL = 15f;
	/**
	 * Zoom used by initMap for the first camera move; higher Google Maps zoom values show a closer
	 * view.
	 */
	private static final float MAP_ZOOM = 13;
	private static final float MAP_ZOOM_DEFAULT = 8f;
	private static final String TAG = "MapFragment";

	/**
	 * Bundle key used both to save the camera in onSaveInstanceState and to read it back in
	 * onCreate.
	 */
	private static final String KEY_CAMERA_POSITION = "camera position";

	/**
	 * Maps each plotted marker to its promo; replaced by a new empty map on every plotMarkers
	 * call, so markers from earlier calls are not in it.
	 */
	private HashMap<Marker, Promo> mMarkersHashMap;

	private Tracker tracker;

	/**
	 * Camera target captured in initMap, used as the centre when no GPS fix is available.
	 */
	private double lat;
	private double lon;

	// inizio gestione clustering
	Clusterkraf clusterkraf;
	/**
	 * Set from the saved bundle in onCreate and from the live camera in onPause when clusters are
	 * cleared.
	 */
	private CameraPosition restoreCameraPosition;

	ArrayList<InputPoint> inputPoints;
	// fine gestione clustering

	GPSTracker objGPSTracker;
	/**
	 * Circle and marker for the user's position; null means they are not on the map and must be
	 * drawn again.
	 */
	private Circle mCircle;
	private Marker mMarker;
	/**
	 * Promos kept by updateListPromo, all with a positive merchant id; read by plotMarkers.
	 */
	List<Promo> values;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			restoreCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);

		// The cast only succeeds when the host application class is TelveviaApplication.
		TelveviaApplication application = (TelveviaApplication) getActivity().getApplication();

		tracker = application.getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// initMap runs after the superclass has built the map view, so getMap can return a map
		// here.
		View v = super.onCreateView(inflater, container, savedInstanceState);
		initMap();
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.main_map, menu);
		super.onCreateOptionsMenu(menu, inflater);

		final MenuItem item = menu.findItem(R.id.action_list);
		// The item uses an action view, so the click is bound on that view; the host activity must
		// be MainActivity_ or the cast throws.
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

		// If the map is not ready, nothing is saved and onCreate later leaves
		// restoreCameraPosition null.
		if (getMap() != null) {
			CameraPosition cameraPosition = getMap().getCameraPosition();
			if (cameraPosition != null)
				outState.putParcelable(KEY_CAMERA_POSITION, cameraPosition);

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
		// cancellazione cluster

		if (clusterkraf != null) {
			// Clusters are dropped on pause, and the camera is captured so the view can be
			// restored later.
			clusterkraf.clear();
			clusterkraf = null;

			if (getMap() != null)
				restoreCameraPosition = getMap().getCameraPosition();
		}
		// fine cancellazione cluster

	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());

	}

	@Override
	public void onResume() {
		super.onResume();
		tracker.setScreenName(getClass().getSimpleName());
	}

	@AfterViews
	void afterViews() {
		// Without this flag onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}
	
	
	/**
	 * Initialize the map.
	 */
	private void initMap() {
		if (getMap() != null) {

			lat = getMap().getCameraPosition().target.latitude;
			lon = getMap().getCameraPosition().target.longitude;

			LatLng latLong = new LatLng(lat, lon);

			// GPS
			// =================================================================

			objGPSTracker = new GPSTracker(getActivity());
			// A non-null GPS fix replaces the camera target; for example, with no fix the camera
			// stays on its current target but is zoomed to 13.
			Location actual_location = objGPSTracker.getLocation();

			if (actual_location != null) {
				DebugLog.i("actual_location: " + actual_location);
				latLong = new LatLng(actual_location.getLatitude(),
						actual_location.getLongitude());
			}

			getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, MAP_ZOOM));

			// Location Change Listener
			// ==================================================
			getMap().setMyLocationEnabled(true);

			// Each location update moves the user's circle and marker, or draws them if they are
			// missing.
			getMap().setOnMyLocationChangeListener(
					new GoogleMap.OnMyLocationChangeListener() {
						@Override
						public void onMyLocationChange(Location location) {
							
							// Circle and marker are placed at the location passed in.
							LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

							// Both are null at first and again after plotMarkers clears the map,
							// so they are redrawn on the next update.
							if (mCircle == null || mMarker == null) {
								drawMarkerWithCircle(latLng);
							} else {
								updateMarkerWithCircle(latLng);
							}
						}

					});
		}
	}

	private void updateMarkerWithCircle(LatLng position) {
		mCircle.setCenter(position);
		mMarker.setPosition(position);
	}

	private void drawMarkerWithCircle(LatLng position) {
		double radiusInMeters = 750.0;
		int strokeColor = getResources().getColor(R.color.slidingup_bg);
		// ARGB colour; an alpha byte of 0x44 (68 of 255) gives about 27% opacity.
		int shadeColor = 0x441AAACF; // semi-transparent fill

		CircleOptions circleOptions = new CircleOptions().center(position)
				.radius(radiusInMeters).fillColor(shadeColor)
				.strokeColor(strokeColor).strokeWidth(8);
		// Kept so updateMarkerWithCircle can move the same circle instead of adding a new one.
		mCircle = getMap().addCircle(circleOptions);

		MarkerOptions markerOptions = new MarkerOptions().position(position);
		mMarker = getMap().addMarker(markerOptions);
	}


	private void openMarkerInfoWindow() {
		// Acts only when exactly one marker is plotted, so the loop shows that single marker's
		// window.
		if (mMarkersHashMap.size() == 1) {
			for (Map.Entry<Marker, Promo> entry : mMarkersHashMap.entrySet()) {
				Marker marker = entry.getKey();
				marker.showInfoWindow();
			}
		}
	}

	/**
	 * Setting up a marker : marker corresponding to promo's info window
	 */
	private void setUpMarker() {
		if (getMap() != null) {
			getMap().setOnInfoWindowClickListener(
					new GoogleMap.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick(Marker marker) {
							Promo promo = mMarkersHashMap.get(marker);
							Merchant merchant = promo.getAzienda();
							// associata alla classe MerchantActivity
							Intent intent = new Intent(getActivity(),
									MerchantActivity_.class);

							// The request code 1 is returned to the activity's onActivityResult,
							// not to this fragment.
							intent.putExtra("id_merchant", merchant.getPrgAzienda());
							intent.putExtra("origin", "M");
							getActivity()
									.startActivityForResult(intent, 1);
						}
					});
			// Returning true consumes the click, so only the info window opens and the default
			// camera move is skipped.
			if ((getMap() != null) && (inputPoints != null)
					&& (inputPoints.size() > 0)) {
				getMap().setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						marker.showInfoWindow();
						return true;
					}

				});
			}
		}
	}

	/**
	 * Adapter for the window advertising the promo.
	 *
	 */
	public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		@Override
		public View getInfoWindow(Marker marker) {

			Promo promo = mMarkersHashMap.get(marker);
			Merchant merchant = promo.getAzienda();

			int layoutRes;
			DebugLog.i("###getPrgPromoType " + promo.getPrgPromoType());
			// Type 3 uses the saldi layout and every other type uses the extra layout, the same
			// split plotMarkers uses for red and blue icons.
			if (promo.getPrgPromoType() == 3)
				layoutRes = R.layout.map_infowindow_saldi_layout;
			else
				layoutRes = R.layout.map_infowindow_extra_layout;

			View v = getActivity().getLayoutInflater().inflate(layoutRes, null);

			TextView marker_txt_merchant = (TextView) v.findViewById(R.id.marker_txt_merchant);
			TextView marker_txt_category = (TextView) v.findViewById(R.id.marker_txt_category);
			TextView marker_txt_distance = (TextView) v.findViewById(R.id.marker_txt_distance);
			TextView marker_txt_perc_promo = (TextView) v.findViewById(R.id.marker_txt_perc_promo);
			TextView marker_txt_num_credits = (TextView) v.findViewById(R.id.marker_txt_num_credits);

			ImageView marker_img_bonus = (ImageView) v.findViewById(R.id.marker_img_bonus);
			ImageView marker_img_coppa = (ImageView) v.findViewById(R.id.marker_img_coppa);
			ImageView marker_img_gift = (ImageView) v.findViewById(R.id.marker_img_gift);

			// Each badge icon is shown only when its merchant flag is set and is otherwise removed
			// from the layout.
			if (merchant.showPromoBonus())
				marker_img_bonus.setVisibility(View.VISIBLE);
			else
				marker_img_bonus.setVisibility(View.GONE);

			if (merchant.showPromoBirthday())
				marker_img_gift.setVisibility(View.VISIBLE);
			else
				marker_img_gift.setVisibility(View.GONE);

			if (merchant.showPromoFirstVisit())
				marker_img_coppa.setVisibility(View.VISIBLE);
			else
				marker_img_coppa.setVisibility(View.GONE);

			marker_txt_merchant.setText(merchant.getDesRagSoc());
			marker_txt_category.setText(merchant.getTipoAzienda().getDesTipoAzienda());

			// a distance of -1 is left blank
			if (promo.getDistance() == -1)
				marker_txt_distance.setText("");
			else
				marker_txt_distance.setText(GeoUtilities.formatDistance(promo.getDistance()));

			marker_txt_perc_promo.setText(promo.getValPercCreditsGift().toString() + "%");
			marker_txt_num_credits.setText(promo.getTxtNumCredits(false));

			return v;
		}

		@Override
		public View getInfoContents(Marker marker) {
			// Returning null here has no effect while getInfoWindow returns a view, which then
			// replaces the whole window frame.
			return null;
		}

	}

	/**
	 * Update the promos list.
	 */
	public void updateListPromo(List<Promo> values) {
		// A null or empty list leaves the previously stored values unchanged.
		if (values == null || values.isEmpty())
			DebugLog.i("Lista promo nulla nel fragment_map");
		else {
			List<Promo> values_filtered = new ArrayList<Promo>();

			// Only promos with a positive merchant id are kept; for example, 5 promos with two ids
			// of 0 store 3, while the log below still reports 5.
			for (Promo current_promo : values)

				if (current_promo.getPrgAzienda() > 0)
					values_filtered.add(current_promo);

			this.values = values_filtered;

			DebugLog.i("Aggiorno la lista promo nel fragment_map con " + values.size() + " promo");
		}
	}

	/**
	 * Plot the promo markers on the map.
	 */
	public void plotMarkers() {
		if (getMap() != null) {

			// The lookup map is rebuilt on every call, and clear() removes every map object,
			// including the circle and marker drawn by the location listener, which the next
			// location update draws again.
			mMarkersHashMap = new HashMap<Marker, Promo>();

			// clear removes every map object, so the references are nulled to make the location
			// listener draw the circle and marker again.
			getMap().clear();
			mCircle = null;
			mMarker = null;

			if (values != null && !values.isEmpty()) {

				// A promo gets a marker only if its list flag is true and its merchant id is
				// positive.
				for (final Promo current_promo : values) {
					// skip promos not flagged for the list
					if (!current_promo.getBlnLista())
						continue;

					if (current_promo.getPrgAzienda() > 0) {
						MarkerOptions markerOption = new MarkerOptions()
								.position(current_promo.getAzienda().getLatLng());

						int ic_marker_id;
						
						if (current_promo.getPrgPromoType() == 3)
							ic_marker_id = R.drawable.marker_red;
						else
							ic_marker_id = R.drawable.marker_blue;
						 
						markerOption.icon(BitmapDescriptorFactory.fromResource(ic_marker_id));
						Marker currentMarker = getMap().addMarker(markerOption);
						// The marker returned by addMarker is the key the info window adapter and
						// click listener look up.
						mMarkersHashMap.put(currentMarker, current_promo);
						
						// The adapter is set inside the loop, so it is only installed when at
						// least one marker is added.
						getMap().setInfoWindowAdapter(new MarkerInfoWindowAdapter());

					}
				}
			}
		}
	}
}
