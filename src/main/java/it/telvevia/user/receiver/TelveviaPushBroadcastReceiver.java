/*
 * Handles incoming Pushwoosh notifications. If the userdata JSON carries both push ids, it
 * refreshes the local Push table from the server and opens the detail screen for that push;
 * otherwise it relaunches the app at the splash screen. onReceive hands the payload to
 * processExtraPushContents, which stores the essential fields in the static push field and calls
 * getPushListFromBroadcastReceiver. That method posts the session token to the push-list API,
 * replaces all stored Push rows in one transaction, then looks up the row matching the static
 * push's PrgPush to choose which activity to start.
 */
package it.telvevia.user.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.pushwoosh.internal.PushManagerImpl;

import it.telvevia.user.MainActivity;
import it.telvevia.user.MainActivity_;
import it.telvevia.user.R;
import it.telvevia.user.SplashScreenActivity;
import it.telvevia.user.activity.messages.PushDetailActivity_;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.model.Push;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.SecurePreferences;

import org.json.JSONObject;

public class TelveviaPushBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "TelveviaPushBroadcastReceiver";

	public static final String PUSH_EXTRA_DATA = "userdata";
	public static final String PUSH_EXTRA_DATA_PROGR_PUSH = "PrgPush";
	public static final String PUSH_EXTRA_DATA_PROGR_PUSH_INVIO = "PrgPushInvio";


	/**
	 * Set from the notification before the list request and read later in the response callback to
	 * find which stored row to open.
	 */
	private static Push push;
	private static MainActivity mainActivity;

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent != null) {
			Bundle pushBundle = PushManagerImpl.preHandlePush(context, intent);
			// When preHandlePush gives null, the intent is ignored and no activity starts.
			if (pushBundle != null) {
				JSONObject dataObjetc = PushManagerImpl.bundleToJSON(pushBundle);
				Log.e(TAG, "dataObjetc: " + dataObjetc);
				if(dataObjetc.has(PUSH_EXTRA_DATA))
				{
					// Any exception here, such as userdata not being a JSON object, makes the push
					// be handled like one without data, which opens the splash screen.
					try {
						JSONObject extra = dataObjetc.getJSONObject(PUSH_EXTRA_DATA);
						processExtraPushContents(context, extra);
						Log.e("PUSH_RECEIVER", dataObjetc.toString());
					}
					catch(Exception e1)
					{
						processExtraPushContents(context, null);
					}
				}
				else
				{
					processExtraPushContents(context, null);
				}
			}
		}
	}

	private static void processExtraPushContents(Context context, JSONObject extra) {
		// Counts as new only when extra is non-null and has both the PrgPush and PrgPushInvio
		// keys; anything else goes to the splash screen.
		boolean isNew = extra != null &&
				extra.has(PUSH_EXTRA_DATA_PROGR_PUSH) &&
				extra.has(PUSH_EXTRA_DATA_PROGR_PUSH_INVIO);
		if(isNew)
		{
			Log.e("PUSH_PROCESS", "process new incoming data");
			try
			{
				SharedPreferences prefs = new SecurePreferences(context);
				String session_token = prefs.getString("prefs_sessiontoken", "");
				String device_token = prefs.getString("prefs_devicetoken", "");
				Log.e(TAG, "extra: " + extra);
				push = new Push();
				push.populateEssentialPushObject(extra);
				getPushListFromBroadcastReceiver(context, session_token, device_token);
			}
			catch(Exception e)
			{
				// If reading the preferences or filling the Push fails, the splash screen is
				// opened so the tap still brings up the app.
				foldbackActivity(context);
			}
		}
		if(!isNew)
			foldbackActivity(context);
	}

	private static void foldbackActivity(Context context)
	{
		Intent i = new Intent(context, SplashScreenActivity.class);
		// NEW_TASK is needed because a receiver's context is not an activity; SINGLE_TOP reuses
		// the splash screen if it is already on top.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	public static void getPushListFromBroadcastReceiver(final Context context, String session_token, String device_token) {

		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("MessageType", context.getResources().getString(R.string.messages_recipient_type));
		
		DebugLog.i("###PushList call");

		String api_url = Environment.getApiDomain(context) + context.getResources().getString(R.string.api_push_getlistpush);

		// The request is asynchronous, so this method returns at once and all remaining work
		// happens in the callback.
		Ion
				.with(context)
				.load(api_url)
				.setJsonObjectBody(json).asJsonArray().withResponse()
				.setCallback(new FutureCallback<Response<JsonArray>>() {
					@Override
					public void onCompleted(Exception e, Response<JsonArray> result) {

						// A null result, or any status other than OK, ends here without starting
						// an activity.
						if (result != null) {
							DebugLog.d("Header: " + result.getHeaders().getResponseCode());
							switch (result.getHeaders().getResponseCode()) {
								case HttpResponseCode.STATUS_OK:
									if (e != null) {
										e.printStackTrace();
									} else {

										/**
										 * save in DB the content
										 * use ActiveAndroid for ORM
										 */
										JsonArray parsed_result = result.getResult();

										// Old rows are deleted and the new ones saved inside one
										// transaction, so a failure leaves the previous rows in
										// place.
										ActiveAndroid.beginTransaction();
										try {
											// cancella il database
											new Delete().from(Push.class).execute();
										
										for (int i = 0, size = parsed_result.size(); i < size; i++) {
											try {
												JsonObject object_json = parsed_result.get(i).getAsJsonObject();
												// This local push shadows the static field; the
												// finally block below reads the static one filled
												// from the notification.
												Push push = new Push();
												push.pupulatePushObject(object_json);
												push.save();
												DebugLog.i("push saved");
											} catch (SQLiteException sqlLiteException) {
												Log.e(TAG, "Error: " + sqlLiteException.getMessage());
												sqlLiteException.printStackTrace();
												// stop without committing the transaction
												return;
											} catch (Exception exp) {
												DebugLog.e("Error on parsing");
												exp.printStackTrace();

												return;
											}
										}
										ActiveAndroid.setTransactionSuccessful();
										}
										finally
										{
											ActiveAndroid.endTransaction();
											// Runs whether the transaction committed or rolled
											// back; if the notification's PrgPush is 42 and no
											// stored row has 42, pushDetail is null and the main
											// screen opens instead.
											Push pushDetail = new Select().from(Push.class).where("PrgPush = " + push.getPrgPush()).executeSingle();
											Log.e(TAG, "push: " + push);
											Log.e(TAG, "pushDetail: " + pushDetail);
											if(pushDetail != null)
											{
												Intent i = new Intent(context, PushDetailActivity_.class);
												// putExtra with a Push compiles only because Push is
												// Serializable or Parcelable, so the detail screen
												// receives a copy of the row.
												i.putExtra("Push_object", pushDetail);
												i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(i);
											}
											else
											{
												Intent i = new Intent(context, MainActivity_.class);
												i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(i);
											}
										}
									}
									break;
								default:
									break;
							}
						}
					}
				});
			}
		}
