/*
 * Shows the promo list in a ListView inside a swipe-to-refresh layout and reloads merchant data
 * from the server on swipe. The host MainActivity supplies promos through updateListPromo followed
 * by refreshListPromo. A swipe calls refrashList, which when online asks the activity for config,
 * fetches merchants and, from that reply, merchant types; offline it asks the activity to redraw
 * promos. getListMerchants posts the session token and last update date, replaces the whole
 * Merchant table in one transaction, and retries after refreshing the token on HTTP 403. Analytics
 * hits are sent on creation and on start and stop.
 */
package it.telvevia.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.MainActivity;
import it.telvevia.user.MerchantActivity_;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.adapter.PromoAdapter;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.model.Merchant;
import it.telvevia.user.model.Promo;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.JsonUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_main)
public class ListPromoFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Looked up from the activity in afterViews; the swipe helper methods assume afterViews has
	 * already run.
	 */
	SwipeRefreshLayout swipeLayout;
	ListView list_vendor;
	PromoAdapter adapter;

	/**
	 * Last list handed in by updateListPromo, read each time a new adapter is built.
	 */
	List<Promo> values;

	/**
	 * Set in onAttach by a cast, so the host activity must be a MainActivity.
	 */
	private MainActivity mActivity;
	private Tracker tracker;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
	}

	public void showSwipeProgress() {
		swipeLayout.setRefreshing(true);
	}

	public void hideSwipeProgress() {
		swipeLayout.setRefreshing(false);
	}

	public void enableSwipe() {
		swipeLayout.setEnabled(true);
	}

	public void disableSwipe() {
		swipeLayout.setEnabled(false);
	}

	/**
	 * Only stores the list and stops the refresh spinner; the screen changes after
	 * refreshListPromo, so callers need both calls, in that order.
	 */
	public void updateListPromo(List<Promo> values) {
		if (swipeLayout != null) {
			if (swipeLayout.isRefreshing()) {
				swipeLayout.setRefreshing(false);
			}
		}
		this.values = values;
	}

	public void refreshListPromo() {
		// A fresh adapter is built rather than the old one updated, and the item click handler
		// reads the adapter field, so it sees the new list.
		adapter = new PromoAdapter(getActivity(), values);
		adapter.notifyDataSetChanged();
		list_vendor.setAdapter(adapter);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Get tracker
		tracker = ((TelveviaApplication) getActivity().getApplication())
				.getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
		// Sends one app-view hit each time the fragment is created; onResume later sets the screen
		// name on this same tracker, which must therefore be set here first.
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(
				getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(
				getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set screen name.
		tracker.set("screen_name", getClass().getSimpleName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.main_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	// swipe
	@Override
	public void onRefresh() {
		refrashList();
	}

	/**
	 * Online, shows the dialog only if the activity's showProgress flag is set, then refreshes
	 * config and merchants; the spinner stops in the merchant callback. Offline, it only asks the
	 * activity to redraw promos from what it already holds.
	 */
	private void refrashList() {
		// controllo se sei online
		if (isConnected(getActivity())) {
			if (mActivity.showProgress) {
				mActivity.showLoadindProgressDlg();
			}
			mActivity.getListConfigParameters(getSessionToken());
			getListMerchants(getSessionToken());
		} else {
			mActivity.updateListPromos();
		}
	}

	@AfterViews
	void afterViews() {
		setHasOptionsMenu(true);
		initPrefs();

		// Found through the activity rather than the fragment's own view, so these ids must exist
		// in the activity's current layout.
		swipeLayout = (SwipeRefreshLayout) getActivity()
				.findViewById(R.id.swipe);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		list_vendor = (ListView) getActivity().findViewById(R.id.list_vendor);
		list_vendor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, final long id) {
				Promo promo = adapter.getItem(position);
				// Only promo types below 4 open the merchant page: type 3 opens it, type 4 or
				// higher does nothing on tap. The result returns to the activity with request code
				// 1 and origin "L".
				if (promo.getPrgPromoType() < 4) {
					Merchant merchant = promo.getAzienda();
					Intent intent = new Intent(getActivity(),
							MerchantActivity_.class);
					intent.putExtra("id_merchant", merchant.getPrgAzienda());
					intent.putExtra("origin", "L");
					getActivity().startActivityForResult(intent, 1);
				}
			}
		});

		list_vendor.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Enables swipe when the topmost visible row's top edge is at or below the list's
				// top (top >= 0) and disables it while that row is partly scrolled off; an empty
				// list counts as 0 and keeps swipe enabled.
				int topRowVerticalPosition = (list_vendor == null || list_vendor
						.getChildCount() == 0) ? 0 : list_vendor.getChildAt(0)
						.getTop();
				swipeLayout.setEnabled(topRowVerticalPosition >= 0);
			}
		});

		// Uses whatever list updateListPromo stored before the views were ready.
		adapter = new PromoAdapter(getActivity(), values);
		adapter.notifyDataSetChanged();
		list_vendor.setAdapter(adapter);
	}

	/**
	 * Hashes the bytes of s in the platform default charset and renders each digest byte as hex of
	 * its unsigned value (0xFF & b turns -1 into 255, shown as "ff"); returns an empty string if
	 * MD5 is unavailable.
	 */
	public String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	// call ws list merchant
	protected void getListMerchants(final String session_token) {

		// Offline the call does nothing.
		if (isConnected(getActivity())) {

			final JsonObject json = new JsonObject();
			json.addProperty("SessionToken", session_token);
			// Sent with the token; the 204 branch below then leaves the stored merchants
			// untouched.
			String lastUpdate = mActivity.getLastUpdate("ListMerchants");
			json.addProperty("LastUpdateDate", lastUpdate);

			final String api_url = Environment.getApiDomain(mActivity
					.getApplicationContext())
					+ getResources().getString(R.string.api_promo_list_merchant);

			Ion.with(mActivity)
					.load(api_url)
					.setHeader("X-Telvevia", getVersionHTTPHeader())
					.setJsonObjectBody(json).asJsonArray().withResponse()
					.setCallback(new FutureCallback<Response<JsonArray>>() {
						@Override
						public void onCompleted(Exception e,
								Response<JsonArray> result) {
							// The spinner stops on every reply, including errors and a null
							// result.
							swipeLayout.setRefreshing(false);
							if (result != null) {
								DebugLog.d("Header: "
										+ result.getHeaders().getResponseCode());

								// Get Type Business
								mActivity
										.getListMerchantType(getSessionToken());

								switch (result.getHeaders().getResponseCode()) {
								case HttpResponseCode.STATUS_OK:
									// An exception alongside status 200 shows the generic error
									// and leaves the Merchant table unchanged.
									if (e != null) {
										showCrouton(getResources().getString(
												R.string.error_ws_default));

										DebugLog.e(e.getMessage());
										e.printStackTrace();
									} else {
										/**
										 * save in db the content use
										 * ActiveAndroid for ORM
										 */
										JsonArray parsed_result = result
												.getResult();
										DebugLog.d(parsed_result.toString());
										DebugLog.d("I have "
												+ parsed_result.size()
												+ "  merchant");

										// All merchants are replaced in one transaction; a parse
										// error on any element returns early, the finally block
										// ends the transaction without success, and the old rows
										// stay.
										ActiveAndroid.beginTransaction();
										try {
											// cancella il database
											new Delete().from(Merchant.class)
													.execute();
											for (int i = 0, size = parsed_result
													.size(); i < size; i++) {
												try {
													JsonObject object_json = parsed_result
															.get(i)
															.getAsJsonObject();

													Merchant azienda = new Merchant();
													azienda.setPrgAzienda(JsonUtil
															.getJsonIntField(
																	object_json,
																	"PrgAzienda"));
													azienda.setDesRagSoc(JsonUtil
															.getJsonStringField(
																	object_json,
																	"DesRagSoc"));
													azienda.setDesLocalita(JsonUtil
															.getJsonStringField(
																	object_json,
																	"DesLocalita"));
													azienda.setDesIndirizzo(JsonUtil
															.getJsonStringField(
																	object_json,
																	"DesIndirizzo"));
													azienda.setSigCap(JsonUtil
															.getJsonStringField(
																	object_json,
																	"SigCap"));
													azienda.setDesTel1(JsonUtil
															.getJsonStringField(
																	object_json,
																	"DesTel1"));
													azienda.setDesEmail(JsonUtil
															.getJsonStringField(
																	object_json,
																	"DesEmail"));
													azienda.setDesWeb(JsonUtil
															.getJsonStringField(
																	object_json,
																	"DesWeb"));
													azienda.setPrgTipoAzienda(JsonUtil
															.getJsonIntField(
																	object_json,
																	"PrgTipoAzienda"));
													azienda.setDesDescriptionInfo(JsonUtil
															.getJsonStringField(
																	object_json,
																	"DesDescriptionInfo"));
													azienda.setDesDescriptionOrari(JsonUtil
															.getJsonStringField(
																	object_json,
																	"DesDescriptionOrari"));
													azienda.setDesProdServNonInclusi(JsonUtil
															.getJsonStringField(
																	object_json,
																	"DesProdServNonInclusi"));
													azienda.setUrlLogo(JsonUtil
															.getJsonStringField(
																	object_json,
																	"UrlLogo"));
													azienda.setLatitude(JsonUtil
															.getJsonDoubleField(
																	object_json,
																	"Latitude"));
													azienda.setLongitude(JsonUtil
															.getJsonDoubleField(
																	object_json,
																	"Longitude"));
													// DesFotoName is filled from the same UrlLogo key as
													// UrlLogo above.
													azienda.setDesFotoName(JsonUtil.getJsonStringField(object_json,
															"UrlLogo"));
													azienda.setDesFacebookUrl(JsonUtil.getJsonStringField(object_json,
															"DesFacebookUrl"));
													azienda.setDesTwitterUrl(JsonUtil.getJsonStringField(object_json,
															"DesTwitterUrl"));

													azienda.setBlnPreferred(JsonUtil.getJsonBooleanField(object_json,
															"BlnPreferred"));
													azienda.setBlnEnableCC(JsonUtil.getJsonBooleanField(object_json,
															"BlnEnableCC"));

													azienda.save();
												} catch (Exception exp) {
													DebugLog.e("Error on parsing");
													exp.printStackTrace();
													// stop without committing the transaction
													return;
												}
											}
											ActiveAndroid.setTransactionSuccessful();
										} finally {
											ActiveAndroid.endTransaction();
										}
									}
									break;
								// 204 keeps the stored merchants as they are.
								case HttpResponseCode.STATUS_NO_CONTENT:
									DebugLog.d("No news good news!");
									break;
								case HttpResponseCode.STATUS_UNAUTHORIZED:
									showCrouton("Errore di accesso");
									break;
								// On 403 the session token is refreshed and this same request is
								// retried through the callable, which calls getSessionToken() anew
								// rather than reusing session_token.
								case HttpResponseCode.STATUS_FORBIDDEN:
									Callable<Void> callable = new Callable<Void>() {
										@Override
										public Void call() {
											getListMerchants(getSessionToken());
											return null;
										}
									};

									APITelvevia.refreshSessionToken(mActivity
											.getActualActivity(),
											getDeviceToken(), callable);
									break;
								default:
									// Any other status is passed, with the URL and request body,
									// to the activity's showWsError.
									mActivity
											.showWsError(api_url, json);
									break;
								}
							} else {
								// A null result, when there is no response at all, only shows the
								// default error.
								showCrouton(getResources().getString(
										R.string.error_ws_default));
							}
						}
					});
		}
	}
}
