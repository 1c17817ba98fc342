/*
 * Groups the app's server calls into static methods. Each builds a JSON body, posts it with Ion to
 * Environment.getApiDomain plus a URL string resource, and in the asynchronous callback branches
 * on the response status. A success usually writes ActiveAndroid tables or SecurePreferences first
 * and then runs the caller's Callable or ResponseListener. On a forbidden status most calls run
 * refreshSessionToken, which logs in again, stores a new session token, checks the app version
 * with CheckSoftwareVersion and then runs a Callable that usually repeats the original request.
 * One static progress dialog is shared by all calls; showExternalCrouton also dismisses it.
 */
package it.telvevia.user.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.MainActivity;
import it.telvevia.user.R;
import it.telvevia.user.WelcomeActivity_;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.model.Credit;
import it.telvevia.user.model.CreditCard;
import it.telvevia.user.model.CreditCardData;
import it.telvevia.user.model.Merchant;
import it.telvevia.user.model.Message;
import it.telvevia.user.model.Push;
import it.telvevia.user.model.PushDetail;
import it.telvevia.user.model.TelveviaTransaction;
import it.telvevia.user.qrcode.qr.QRWrapper;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds only static members and cannot be instantiated. The deprecation warnings come from
 * THEME_HOLO_DARK and Resources.getColor(int). The only mutable state is the static progressDlg,
 * which every request method shows and hides.
 */
@SuppressWarnings("deprecation")
public class APITelvevia {

	// Static data
	public static final String PREFS_USER_TOKEN = "prefs_usertoken";
	/**
	 * Keys for values kept in SecurePreferences. PREFS_SESSION_TOKEN is written by
	 * refreshSessionToken. Each retry Callable reads it back inside call(), so the repeated
	 * request sends the new token rather than the one the failed request used.
	 */
	public static final String PREFS_SESSION_TOKEN = "prefs_sessiontoken";
	public static final String PREFS_EMAIL = "prefs_email";
	public static final String PREFS_PWD = "prefs_pwd";
	/**
	 * getUserProfileData overwrites this flag with the server's AcceptPrivacy1 value each time the
	 * profile loads, replacing any locally chosen default.
	 */
	public static final String PREFS_PRIVACY1_SELECTED = "prefs_privacy1_selected";
	public static final String PREFS_DEVICE_TOKEN = "prefs_devicetoken";
	public static final String PREFS_REMOTE_NOTIFICATIONS = "prefs_remote_notifications";
	public static final String PREFS_REMOTE_NOTIFICATIONS_DEVICE_TOKEN = "prefs_remote_notifications_device_token";
	/**
	 * getCreditBalance fills this key and the next four from the fields Balance, NoTransactions,
	 * CreditGuadagnati, BonusEntrata and CreditiPushSpendibiliSubito.
	 * PREFS_CREDIT_PUSH_SPENDIBILI_SUBITO's value has no prefs_ prefix, unlike the other keys
	 * here.
	 */
	public static final String PREFS_BALANCE = "prefs_balance";
	public static final String PREFS_NO_TRANSACTIONS = "prefs_no_transactions";
	public static final String PREFS_CREDITS_GUADAGNATI = "prefs_credits_guadagnati";
	public static final String PREFS_BONUS_ENTRATA = "prefs_bonus_entrata";
	public static final String PREFS_CREDIT_PUSH_SPENDIBILI_SUBITO = "CreditiPushSpendibiliSubito";
	/**
	 * getUserProfileData writes these two keys. The name key holds Name and Surname joined by a
	 * single space.
	 */
	public static final String PREFS_USER_EMAIL = "prefs_user_mail";
	public static final String PREFS_USER_NAME_SURNAME = "prefs_user_name_surname";
	/**
	 * getTelveviaNotificationEndTransaction writes this key, only when the server returns a
	 * positive PrgTransazione.
	 */
	public static final String PREFS_LAST_TRANSACTION_ID = "prefs_last_transacion_id";
	public static final String PREFS_USER_USE_EURO_CREDITS = "prefs_user_use_euro_credits";
	public static final String PREFS_USER_REQUEST_PASSWORD_PAGAMENTI = "prefs_user_request_password_pagamenti";
	/**
	 * savePushNotification sets this to true once the server accepts the push id with an OK
	 * status.
	 */
	public static final String PREFS_PUSH_NOTIFICATION_SAVED_ON_DB = "prefs_push_notification_saved_on_db";
	public static final String PREFS_USER_PAYMENT = "prefs_user_payment";
	
	/**
	 * Used only by the Log.e call that reports SQLite errors while storing pushes; the other
	 * logging goes through DebugLog.
	 */
	private static final String TAG = "APITelvevia";

	// Static view
	static AlertDialog progressDlg;

	/**
	 * Private so the class is used only through its static methods.
	 */
	private APITelvevia() {			
	}

	/**
	 * Shows an error in a non-cancelable dialog whose only button closes it. It dismisses the
	 * shared progress dialog first, so every error branch that calls it also ends the loading
	 * state without its own hide call.
	 */
	static void showExternalCrouton(Activity activity, String message) {
		// Hide the loading overlay pnl
		hideLoadindProgressDlg();
		AlertDialog.Builder alertDialogBuilder;
		// External Crouton has to be displayed out of a Fragment or outside a
		// different activity. Use Dialog to display errors.
		alertDialogBuilder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							// Empty handler: pressing OK only closes the dialog, and no retry or
							// navigation follows.
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		// create alert dialog
		AlertDialog alertD = alertDialogBuilder.create();
		// show it
		alertD.show();
	}

	/**
	 * Shortcut that builds a cancelable dialog. If the user cancels it with back, progressDlg
	 * stays set but not showing, and the next show call builds a new dialog.
	 */
	public static void showLoadindProgressDlg(Activity activity) {
		// Using default value for cancellable parameter
		showLoadindProgressDlg(activity, true);
	}

	/**
	 * Keeps at most one loading dialog in the static progressDlg. While one is showing, the call
	 * does nothing, so nested or retried requests reuse it and the first hide closes it for all of
	 * them. The activity is used only when a new dialog is built.
	 */
	public static void showLoadindProgressDlg(Activity activity, boolean cancellable) {

		if (progressDlg == null || !progressDlg.isShowing()) {

			// The layout is inflated with no parent because AlertDialog.Builder.setView places it
			// inside the dialog.
			View view = activity.getLayoutInflater().inflate(
					R.layout.dialog_progress, null);
			TextView message = (TextView) view.findViewById(R.id.txtMessage);
			String str = activity.getResources().getString(
					R.string.progressDialog_loading_message);
			message.setText(str);

			ProgressBar pb = (ProgressBar) view
					.findViewById(R.id.dialogProgressBar);
			// Tints the spinner with the activity background color using MULTIPLY. The null check
			// lets a dialog_progress layout without dialogProgressBar still be shown.
			if (pb != null) {
				pb.getIndeterminateDrawable().setColorFilter(
						activity.getResources().getColor(R.color.telvevia_bg_activity),
						PorterDuff.Mode.MULTIPLY);
			}

			AlertDialog.Builder progressDlgBuilder = new AlertDialog.Builder(activity);
			// Replaces the static reference. Any previous dialog is already not showing, so
			// nothing visible is lost.
			progressDlg = progressDlgBuilder.setView(view)
					.setCancelable(cancellable).create();

			progressDlg.show();
		}
	}

	/**
	 * Does nothing when no dialog was ever created or it is already closed. That is why success
	 * paths call it even when they opened nothing themselves.
	 */
	public static void hideLoadindProgressDlg() {
		if (progressDlg != null && progressDlg.isShowing()) {
			progressDlg.dismiss();
		}
	}

	/**
	 * Starts WelcomeActivity_ and finishes the calling activity, so going back does not return to
	 * it. refreshSessionToken uses it when login is refused.
	 */
	static void openWelcomeActivity(Activity activity) {

		Intent i = new Intent(activity, WelcomeActivity_.class);
		activity.startActivity(i);
		activity.finish();
	}
	
	/**
	 * Callback used by getPushDetail. It receives the saved PushDetail on the OK status and null
	 * on the no-content status.
	 */
	public interface ResponseListener{
		void onResponseReceived(Object response);
	}

	// API GENERAL CALL

	public static void refreshSessionToken(final Activity activity, String deviceToken, final Callable<Void> func) {
		// Logs in again with the device token to get a new session token. On OK the token is
		// stored under PREFS_SESSION_TOKEN, then CheckSoftwareVersion decides whether func runs,
		// so func finds the new token in preferences. Unauthorized or forbidden sends the user to
		// the welcome screen. Other statuses, or no response, show the default error.
		DebugLog.i("###refreshSessionToken call");

		JsonObject json = new JsonObject();
		json.addProperty("DeviceToken", deviceToken);
		// The same fixed installation identifier is sent with each login.
		json.addProperty("CdaInstallation", "it.e-gate.telvevia.client");
		DebugLog.d(json.toString());

		String api_url = Environment.getApiDomain(activity)
				+ activity.getResources().getString(R.string.api_auth_login);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exception,
							Response<JsonObject> result) {

						// A transport failure is only logged: no dialog is shown, the progress
						// dialog is left as it is, and func never runs.
						if (exception != null) {

							DebugLog.e(exception.getMessage());

							exception.printStackTrace();
						} else {

							if (result != null) {

								DebugLog.d("Header: "
										+ result.getHeaders().getResponseCode());

								// The status code alone picks the branch; the body is read only in
								// the OK case.
								switch (result.getHeaders().getResponseCode()) {

								case HttpResponseCode.STATUS_OK:
									// Session Token ok

									DebugLog.i("Sessiontoken Aggiornato");

									// The new token is the string in the Value field of the login
									// response.
									String session_token = result.getResult().get(
											"Value").getAsString();
									DebugLog.d("SessionToken: " + session_token);

									// Store session token
									SecurePreferences mSecurePrefs = new SecurePreferences(
											activity);
									// Stored before CheckSoftwareVersion starts, so the func it
									// eventually runs reads this token when it repeats a request.
									mSecurePrefs.edit()
											.putString(
													PREFS_SESSION_TOKEN,
													session_token).commit();
									// Be sure software Version is OK
									CheckSoftwareVersion(activity, session_token, deviceToken, func);

									break;
								// Both statuses mean the device token is no longer accepted. The
								// user goes to the welcome screen, which finishes this activity,
								// and the toast is then shown with the finishing activity as its
								// context.
								case HttpResponseCode.STATUS_UNAUTHORIZED:
								case HttpResponseCode.STATUS_FORBIDDEN: // Forbidden
									DebugLog.i("Errore di accesso");

									// Apre di nuovo l'activity di registrazione
									openWelcomeActivity(activity);
									// The toast text is hard-coded here rather than taken from
									// resources, like the other access-error messages in this
									// class.
									Toast.makeText(activity, "Errore di accesso",
											Toast.LENGTH_LONG).show();

									break;
								// Any other status shows the default error, and the pending func
								// is dropped.
								default:
									// get session token KO
									showExternalCrouton(activity, activity.getResources().getString(R.string.error_ws_default));
									break;
								}
							} else {
								// get session token KO
								showExternalCrouton(activity, activity.getResources().getString(R.string.error_ws_default));
							}
						}
					}
				});
	}

	public static void CheckSoftwareVersion(final Activity activity, final String session_token, final String device_token, final Callable<Void> func) {
		// Sends the app's versionName prefixed with "a" and decides whether func may run. OK runs
		// func directly. Upgrade-required shows a notice and runs func anyway. Forbidden shows a
		// dialog that finishes the activity and never runs func. If the package lookup fails, an
		// empty version string is sent.
		DebugLog.i("###CheckSoftwareVersion call");

		String version = "";
		PackageManager manager = activity.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(activity.getPackageName(), 0);
			// Example: versionName 2.3.1 is sent as CurrentVersion "a2.3.1".
			version = "a" + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.e(e.getLocalizedMessage());
		}

		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("CurrentVersion", version);
		DebugLog.d("json: "+json);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_system_validate_version);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {
					@Override
					public void onCompleted(Exception exception, Response<JsonObject> result) {

						// As in refreshSessionToken, a transport failure is only logged and func
						// does not run.
						if (exception!=null) {

							DebugLog.e(exception.getMessage());

							exception.printStackTrace();
						} else {
							if (result != null) {

								DebugLog.d("Header: " + result.getHeaders().getResponseCode());

								// A null response is skipped entirely, so neither func nor any
								// error dialog follows.
								switch (result.getHeaders().getResponseCode()) {

									case HttpResponseCode.STATUS_OK:
										DebugLog.d("Version is Ok");
										// Perform function after checking
										try {
											// Exceptions from func are caught and printed so they
											// do not escape into Ion's callback.
											func.call();
										}
										catch(Exception e_function) {
											e_function.printStackTrace();
										}

										break;

									// This status still lets the session continue. The notice is
									// informational, and the pending request proceeds.
									case HttpResponseCode.STATUS_UPGRADE_REQUIRED: // Upgrade Required
										// Perform function after checking
										DebugLog.d("version upgrade required");
										// The notice is shown without waiting for OK, and func
										// runs straight after, so a repeated request goes ahead
										// behind the dialog.
										ShowVersionUpgradeRequired(activity);
										try {
											func.call();
										}
										catch(Exception e_function) {
											e_function.printStackTrace();
										}
										break;

									// The server refuses this version outright. The dialog
									// finishes the activity, and func is dropped.
									case HttpResponseCode.STATUS_FORBIDDEN: // Forbiden
										DebugLog.d("version forbiden error");
										ShowVersionForbidenDialog(activity);
										break;

									default:
										// Version KO
										showExternalCrouton(activity, activity.getResources().getString(R.string.error_ws_default));
										break;
								}
							}
						}
					}
				});
	}

	/**
	 * Builds a non-cancelable dialog whose only button finishes the given activity. Because it
	 * cannot be dismissed otherwise, the user cannot stay on this screen.
	 */
	private static void ShowVersionForbidenDialog(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(activity, AlertDialog.THEME_HOLO_DARK));
		builder.setMessage(
				activity.getResources().getString(
						R.string.system_forbiden_version))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Finishing the activity is the only way out of this dialog, since
						// setCancelable(false) blocks back and outside touches.
						activity.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	

	/**
	 * The OK button does nothing, so this dialog only informs. CheckSoftwareVersion has already
	 * decided to continue.
	 */
	private static void ShowVersionUpgradeRequired(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
		builder.setMessage(
				activity.getResources().getString(
						R.string.system_upgrade_version))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// Empty handler: the dialog closes itself when the button is pressed.
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}


	// Push Notifications
	public static void getPushList(final Activity activity, final String session_token, final String device_token,
								   final Callable<Void> func, boolean showProgress) {

		// Fetches the pushes for the recipient type in messages_recipient_type and replaces the
		// whole Push table with them, then runs func. The delete and the inserts share one
		// transaction, so a failure on any element restores the previous rows.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("MessageType", activity.getResources().getString(R.string.messages_recipient_type)); 

		DebugLog.i("###PushList call");

		// With showProgress false nothing is opened here, but the success paths below still call
		// hideLoadindProgressDlg. That closes whatever shared dialog is showing at that moment.
		if (showProgress)
			showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_push_getlistpush);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonArray().withResponse()
				.setCallback(new FutureCallback<Response<JsonArray>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonArray> result) {

						// A null response is ignored. The exception argument is looked at only
						// once an OK status is seen.
						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:

								// An OK status that still carries an exception shows the default
								// error and stores nothing.
								if (exhandler != null) {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									JsonArray parsed_result = result.getResult();

									// PARSE DATA AND SAVE ON DATABASE

									ActiveAndroid.beginTransaction();
									// On a parsing error the transaction is rolled back
									// and the callback is skipped
									parsing: {
										// Use try/finally to rollback results in
										// case of error
										try {

											// DELETING old data
											new Delete().from(Push.class).execute();

											// Elements are mapped one at a time by
											// Push.pupulatePushObject and saved. An
											// SQLiteException is logged with TAG, and any other
											// exception is logged as a parsing error. Both leave
											// the labelled block.
											for (int i = 0, size = parsed_result.size(); i < size; i++) {
												try {
													JsonObject object_json = parsed_result.get(i).getAsJsonObject();

													Push push = new Push();
													// Each element becomes a new Push row. Rows are
													// never updated in place, because the table was
													// emptied just above.
													push.pupulatePushObject(object_json);
													push.save();
													DebugLog.i("push saved");
												} catch (SQLiteException sqlLiteException) {
													Log.e(TAG, "Error: "+sqlLiteException.getMessage());
													sqlLiteException.printStackTrace();
													// Leaving the labelled block skips
													// setTransactionSuccessful, func and the hide. The
													// finally still runs, so the transaction is closed
													// either way.
													break parsing;
												}
												catch (Exception exp) {
													DebugLog.e("Error on parsing");
													exp.printStackTrace();
													break parsing;
												}
											}
											// Reached only when every element was saved. An empty
											// array also reaches it, which leaves the Push table
											// empty because the delete above always runs.
											ActiveAndroid
													.setTransactionSuccessful();
										} finally {
											ActiveAndroid.endTransaction();
										}

										try {
											// Runs after endTransaction, so func reads the
											// committed rows.
											func.call();
										}
										catch(Exception e) {
											e.printStackTrace();
										}

										hideLoadindProgressDlg();
									}

								}

								break;

							// No content leaves the stored Push rows untouched and still runs
							// func.
							case HttpResponseCode.STATUS_NO_CONTENT:
								try {
									func.call();
								}
								catch(Exception e) {
									e.printStackTrace();
								}

								hideLoadindProgressDlg();

								break;
							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");
								break;
							// Unlike most calls, forbidden here only refreshes the token; the
							// empty Callable does not fetch the list again.
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {
										return null;
									}
								};

								// The login and version check still run in full, so a refused
								// version or login is handled there even though nothing follows.
								APITelvevia.refreshSessionToken(activity, device_token, callable);
								break;

							default:
								showExternalCrouton(activity, activity.getResources()
										.getString(R.string.error_ws_default));
								break;
							}

						}
					}
				});
	}

	public static void getPushDetail(final Activity activity, final String session_token, final String device_token,
									 final Push push, final ResponseListener listener, boolean showProgress) {

		// Fetches one push, identified by PrgPush and PrgPushInvio, and keeps only that push in
		// the PushDetail table, which is cleared first. The saved object is then handed to
		// listener.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("MessageType", activity.getResources().getString(R.string.messages_recipient_type));
		// Both keys come from a Push the caller already has, for example a row stored by
		// getPushList.
		json.addProperty("PrgPush", push.getPrgPush());
		json.addProperty("PrgPushInvio", push.getPrgPushInvio());

		Log.e("JSON", json.toString());

		DebugLog.i("###PushDetail call");

		if (showProgress)
			showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_push_getpush);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler,
							Response<JsonObject> result) {

						// The exception is printed here for every status. On OK it is also handled
						// below with an error dialog.
						if(exhandler!=null)
							exhandler.printStackTrace();

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:

								// OK with an exception shows the default error; listener is not
								// called.
								if (exhandler != null) {

									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									// Created before the try because the compiler does not treat
									// the assignment inside the nested try as always reached. The
									// object passed to listener is the one built and saved below.
									PushDetail pushDetail = new PushDetail();

									JsonObject parsed_result = result.getResult();

									// PARSE DATA AND SAVE ON DATABASE

									ActiveAndroid.beginTransaction();
									// On a parsing error the transaction is rolled back
									// and the listener is not notified
									parsing: {
										// Use try/finally to rollback results in
										// case of error
										try {
											// DELETING old data
											new Delete().from(PushDetail.class).execute();

											try {
												// The result is already a JsonObject;
												// getAsJsonObject returns the same object.
												JsonObject object_json = parsed_result.getAsJsonObject();

												pushDetail = new PushDetail();
												pushDetail.pupulatePushObject(object_json);
												pushDetail.save();
												DebugLog.i("push saved");
											} 
											catch (Exception exp) {
												DebugLog.e("Error on parsing");
												exp.printStackTrace();
												// Leaving the block here skips
												// setTransactionSuccessful, listener and the hide.
												// The finally still ends the transaction.
												break parsing;
											}

											ActiveAndroid
													.setTransactionSuccessful();
										} finally {
											ActiveAndroid.endTransaction();
										}

										try {
											// Exceptions from listener are caught and printed.
											listener.onResponseReceived(pushDetail);
										}
										catch(Exception e) {
											e.printStackTrace();
										}
										
										hideLoadindProgressDlg();
									}

								}

								break;

							// No content passes null to listener, so implementations must accept a
							// null response.
							case HttpResponseCode.STATUS_NO_CONTENT:

								listener.onResponseReceived(null);

								hideLoadindProgressDlg();

								break;
							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							// As in getPushList, the Callable is empty: the token is refreshed,
							// but the detail is not requested again and listener is not called.
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {
										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:
								showExternalCrouton(activity, activity.getResources()
										.getString(R.string.error_ws_default));
								break;
							}

						}
					}
				});

	}

	// MESSAGES
	public static void getMessages(final Activity activity, final String session_token,
				final String device_token, final Callable<Void> func, boolean showProgress) {

		// Fetches the message list and replaces the Message table with it, then runs func. Each
		// element is copied field by field through JsonUtil getters keyed by the server's field
		// names. The delete and the inserts share one transaction.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("MessageType", activity.getResources().getString(R.string.messages_recipient_type));
		
		DebugLog.i("###Message call");

		if (showProgress)
			showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_messages_getmessages);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonArray().withResponse()
				.setCallback(new FutureCallback<Response<JsonArray>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonArray> result) {

						// A null response is ignored, just as in the push calls.
						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:
								
								if (exhandler != null) {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									JsonArray parsed_result = result.getResult();

									// PARSE DATA AND SAVE ON DATABASE

									ActiveAndroid.beginTransaction();
									// On a parsing error the transaction is rolled back
									// and the callback is skipped
									parsing: {
										// Use try/finally to rollback results in
										// case of error
										try {
											// DELETING old data
											new Delete().from(Message.class)
													.execute();

											// Elements are stored in response order. One failing
											// element discards the whole batch, the delete
											// included.
											for (int i = 0, size = parsed_result.size(); i < size; i++) {
												try {
													JsonObject object_json = parsed_result.get(i).getAsJsonObject();

													Message message = new Message();
													
													// The read flag from the server is stored here;
													// setMessageAsRead later checks it to avoid a second
													// request.
													message.setBlnRead(JsonUtil.getJsonBooleanField(object_json, "BlnRead"));
													message.setDatCreaz(JsonUtil.getJsonStringField(object_json, "DatCreaz"));
													message.setDatLastMod(JsonUtil.getJsonStringField(object_json, "DatLastMod"));
													message.setDesCorpo(JsonUtil.getJsonStringField(object_json, "DesCorpo"));
													message.setDesOggetto(JsonUtil.getJsonStringField(object_json, "DesOggetto"));
													message.setFlgMessageType(JsonUtil.getJsonIntField(object_json, "FlgMessageType"));
													message.setFlgRecipientType(JsonUtil.getJsonIntField(object_json, "FlgRecipientType"));
													message.setFlgSenderType(JsonUtil.getJsonIntField(object_json, "FlgSenderType"));
													
													// The Prg fields are integer ids. PrgMessaggio is
													// the column that setMessageAsRead selects on.
													message.setPrgContattoCreaz(JsonUtil.getJsonIntField(object_json, "PrgContattoCreaz"));
													message.setPrgContattoLastMod(JsonUtil.getJsonIntField(object_json, "PrgContattoLastMod"));
													message.setPrgMessaggio(JsonUtil.getJsonIntField(object_json, "PrgMessaggio"));
													message.setPrgParent(JsonUtil.getJsonIntField(object_json, "PrgParent"));
													message.setPrgRecipient(JsonUtil.getJsonIntField(object_json, "PrgRecipient"));
													message.setPrgSender(JsonUtil.getJsonIntField(object_json, "PrgSender"));
													
													message.save();
													DebugLog.i("message saved");

												}
												catch (Exception exp) {
													DebugLog.e("Error on parsing");
													exp.printStackTrace();
													break parsing;
												}
											}
											// An empty array also ends here, leaving the Message
											// table empty.
											ActiveAndroid.setTransactionSuccessful();
										} finally {
											ActiveAndroid.endTransaction();
										}

										try {
											func.call();
										}
										catch(Exception e) {
											e.printStackTrace();
										}

										hideLoadindProgressDlg();
									}
								}
								break;

							// No content keeps the stored messages and runs func anyway.
							case HttpResponseCode.STATUS_NO_CONTENT:

								try {
									func.call();
								}
								catch(Exception e) {
									e.printStackTrace();
								}

								hideLoadindProgressDlg();

								break;
							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							// This Callable calls getMessages again with the original func and
							// showProgress once the token is refreshed. The dialog already showing
							// is reused, because showLoadindProgressDlg returns early while one is
							// up.
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										// The token is read inside call(), after
										// refreshSessionToken has stored the new one, not when the
										// Callable is built.
										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										getMessages(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
												device_token, func,
												 showProgress);

										return null;
									}
								};

								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:
								showExternalCrouton(activity, activity.getResources()
										.getString(R.string.error_ws_default));

								break;
							}

						}
					}
				});
	}
	
	public static void setMessageAsRead(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final int msgId, boolean showProgress) 
	{

		// Looks up the local copy first and contacts the server only if it is still unread. A row
		// with PrgMessaggio equal to msgId must already be stored; if several match, the first is
		// used.
		List<Message> listMessages = new Select()
				.from(Message.class)
				.where("PrgMessaggio = ?", msgId).execute();
		final Message msg = listMessages.get(0);
		// An already read message needs no request: func runs at once and the shared dialog is
		// hidden.
		if(msg.isBlnRead()){
			//il messaggio è già stato aperto e letto
			//quindi aggiornato il conteggio dei messaggi.
			try {
				func.call();
			}
			catch(Exception e) {
				e.printStackTrace();
			}				
			hideLoadindProgressDlg();
		}else{
			JsonObject json = new JsonObject();
			json.addProperty("SessionToken", session_token);
			json.addProperty("MessageID", msgId);

			DebugLog.i("###setMessageAsRead call");

			if (showProgress)
				showLoadindProgressDlg(activity);
			DebugLog.d(json.toString());

			String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_messages_markmessageasread);
			// The response is read as an array, but only its status is used.
			Ion.with(activity).load(api_url).setJsonObjectBody(json)
					.asJsonArray().withResponse()
					.setCallback(new FutureCallback<Response<JsonArray>>() {

						@Override
						public void onCompleted(Exception exhandler, 
								Response<JsonArray> result) {

							if (result != null) {

								DebugLog.d("Header: "
										+ result.getHeaders().getResponseCode());

								switch (result.getHeaders().getResponseCode()) {

								// OK and no-content are treated alike.
								case HttpResponseCode.STATUS_OK:
								case HttpResponseCode.STATUS_NO_CONTENT:
									
									if (exhandler != null) {
										showExternalCrouton(activity, activity.getResources()
												.getString(R.string.error_ws_default));
										DebugLog.e(exhandler
												.getMessage());
										exhandler.printStackTrace();
									} else {
										ActiveAndroid.beginTransaction();
										try {

											// The local row is marked read in its own transaction
											// before func runs, so func sees BlnRead true.
											msg.setBlnRead(true);
											msg.save();
											ActiveAndroid
													.setTransactionSuccessful();
										} finally {
											ActiveAndroid.endTransaction();
										}

										// func runs only after the server confirmed and the row
										// was saved.
										try {
											func.call();
										}
										catch(Exception e_function) {
											e_function.printStackTrace();
										}

										hideLoadindProgressDlg();

									}

									break;
								case HttpResponseCode.STATUS_UNAUTHORIZED:
									showExternalCrouton(activity, "Errore di accesso");

									break;
								case HttpResponseCode.STATUS_FORBIDDEN:

									// update session token and recall the call
									Callable<Void> callable = new Callable<Void>() {
										@Override
										public Void call() {

											SecurePreferences mSecurePrefs = new SecurePreferences(
													activity);
											// The retry repeats the local lookup. If the message
											// was marked read in the meantime, func runs without
											// another request.
											setMessageAsRead(
													activity,
													mSecurePrefs.getString(
															PREFS_SESSION_TOKEN,
															""), device_token,
													func, msgId, showProgress);

											return null;
										}
									};

									APITelvevia.refreshSessionToken(activity, device_token, callable);

									break;

								default:
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));

									break;
								}
							}
						}
					});
		}
		
	}
	
	// USER LOGOUT
	public static void userLogout(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func) {

		// Ends the session on the server; only the status is used. On OK or no-content, func runs
		// and the dialog is hidden. This method clears no stored token or preference.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);

		DebugLog.i("###userLogout call");

		// Always shows a cancelable dialog; there is no showProgress parameter here.
		showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity)  + activity.getResources().getString(R.string.api_auth_logout);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							// No-content counts as success here, as in other calls that expect no
							// body.
							case HttpResponseCode.STATUS_OK:
							case HttpResponseCode.STATUS_NO_CONTENT:

								if (exhandler != null) {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									try {
										func.call();
									}
									catch(Exception e_function) {
										e_function.printStackTrace();
									}

									hideLoadindProgressDlg();

								}
								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										// The retry passes the same func with the token stored by
										// refreshSessionToken.
										userLogout(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, func);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								showExternalCrouton(activity, activity.getResources()
										.getString(R.string.error_ws_default));
								break;
							}

						}
					}
				});

	}
	
	// CREDITS CALL
	public static void getCreditBalance(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func) {

		// Saves the balance summary into SecurePreferences, replaces the Credit table with
		// CreditList, and then runs func. No progress dialog is opened or closed on the success
		// path.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);

		DebugLog.i("###getCreditBalance call");

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_user_creditbalance);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:

								if (exhandler != null) {

									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									// Only the full body is logged here; the fields are read one
									// by one below.
									DebugLog.i(result.getResult().toString());

									JsonObject parsed_result = result.getResult();

									// PARSE DATA AND SAVE ON DATABASE
									SecurePreferences mSecurePrefs = new SecurePreferences(
											activity);

									// Store credit balance
									Float credit_balance = JsonUtil.getJsonFloatField(
											parsed_result, "Balance");
									// Each value gets its own edit and commit. The earlier values
									// are therefore already saved when a later step fails.
									mSecurePrefs
											.edit()
											.putFloat(PREFS_BALANCE,
													credit_balance).commit();

									// Store transactions count
									int transactions = JsonUtil.getJsonIntField(
											parsed_result, "NoTransactions");
									// The count is stored as an int and the amounts as floats.
									mSecurePrefs
											.edit()
											.putInt(PREFS_NO_TRANSACTIONS,
													transactions).commit();

									// Store credits guadagnati CreditiGuadagnati
									Float credits_guadagnati = JsonUtil
											.getJsonFloatField(parsed_result,
													"CreditGuadagnati");
									mSecurePrefs.edit()
											.putFloat(PREFS_CREDITS_GUADAGNATI,
													credits_guadagnati).commit();

									// Store bonus entrata
									Float bonus_entrata = JsonUtil.getJsonFloatField(
											parsed_result, "BonusEntrata");
									mSecurePrefs
											.edit()
											.putFloat(PREFS_BONUS_ENTRATA,
													bonus_entrata).commit();
									
									// Store crediti push spendibili subito
									Float creditiPushSpendibiliSubito = JsonUtil.getJsonFloatField(
											parsed_result, "CreditiPushSpendibiliSubito");
									mSecurePrefs
											.edit()
											.putFloat(PREFS_CREDIT_PUSH_SPENDIBILI_SUBITO,
													creditiPushSpendibiliSubito).commit();

									// Get credit array
									JsonArray parsed_result_array = parsed_result
											.get("CreditList").getAsJsonArray();

									// The preferences above are already committed when CreditList
									// is read, so they stay saved whatever happens to the list.
									DebugLog.d("I have " + parsed_result_array.size()
											+ "  credits");

									ActiveAndroid.beginTransaction();
									// On a parsing error the transaction is rolled back
									// and the callback is skipped
									parsing: {
										try {
											
											// Old credits are deleted only when the new list has
											// entries. An empty CreditList keeps the previous
											// rows, whereas getPushList and getMessages empty
											// their tables.
											if(parsed_result_array.size()>0)
												new Delete().from(Credit.class).execute();

											for (int i = 0, size = parsed_result_array.size(); i < size; i++) {
												try {
													JsonObject object_json = parsed_result_array
															.get(i).getAsJsonObject();

													Credit credit = new Credit();
													// CreditId is the element's 1-based position in the
													// response, so ids start again from 1 on each
													// refresh. For example, the third element gets 3.
													credit.setCreditId(i + 1);
													credit.setPrgPromoBase(JsonUtil
															.getJsonIntField(object_json,
																	"PrgPromoBase"));
													credit.setCredit(JsonUtil
															.getJsonFloatField(object_json,
																	"Credit"));
													credit.setDatScadenzaCrediti(JsonUtil
															.getJsonStringField(
																	object_json,
																	"DatScadenzaCrediti"));

													credit.setDatCreditiDare(JsonUtil
															.getJsonStringField(
																	object_json, "DatCreditiDare"));

													credit.setPrgPush(JsonUtil
															.getJsonIntField(object_json,
																	"PrgPush"));
													// PrgAziendeList is kept as the raw string from the
													// response, without parsing.
													credit.setPrgAziendeList(JsonUtil
															.getJsonStringField(
																	object_json,
																	"PrgAziendeList"));

													credit.save();
													DebugLog.i("###credit " + (i + 1)
															+ " stored");
												}
												catch (Exception exp) {
													DebugLog.e("Error on parsing");
													exp.printStackTrace();
													break parsing;
												}
											}

											// Reached after every element was saved, or when the
											// list was empty.
											ActiveAndroid.setTransactionSuccessful();
										} finally {
											ActiveAndroid.endTransaction();
										}

										try {
											func.call();
										}
										catch(Exception e_function) {
											e_function.printStackTrace();
										}
									}
								}
								break;

							// No content changes nothing stored and still runs func.
							case HttpResponseCode.STATUS_NO_CONTENT:

								try {
									func.call();
								}
								catch(Exception e_function) {
									e_function.printStackTrace();
								}

								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							// The retry repeats getCreditBalance with the refreshed token and the
							// same func.
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										getCreditBalance(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, func);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:
								showExternalCrouton(activity, activity.getResources()
										.getString(R.string.error_ws_default));

								break;
							}

						}
					}

				});

	}

	// USER CALL
	public static void getTelveviaNotificationEndTransaction(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func) {
		// Shortcut with a null funcKO. Default-status failures are then silent, and the chained
		// calls get null as well.
		getTelveviaNotificationEndTransaction(activity, session_token, device_token, func, null);
	}
	
	public static void getTelveviaNotificationEndTransaction(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final Callable<Void> funcKO) {

		// Asks for the id of the last completed transaction. A positive PrgTransazione is stored
		// and passed to getTelveviaAccountTransaction, which may go on to
		// getTelveviaAccountTransactionDetail with the same func and funcKO. A zero or negative
		// id, or no content, ends here without calling either callback.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);

		DebugLog.i("###getTelveviaNotificationEndTransaction call");

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_user_get_telvevia_notification_end_transaction);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:

								if (exhandler != null) {

									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									// The body is logged in full before PrgTransazione is read.
									DebugLog.i(result.getResult().toString());

									JsonObject parsed_result = result.getResult();

									// PARSE DATA AND SAVE ON DATABASE
									SecurePreferences mSecurePrefs = new SecurePreferences(
											activity);

									// Store transazione ID
									int transaction_id = JsonUtil.getJsonIntField(parsed_result, "PrgTransazione");
									// Example: id 57 is stored under PREFS_LAST_TRANSACTION_ID and
									// then looked up in the list; 0 stops the chain here.
									if (transaction_id > 0) {
										mSecurePrefs
										.edit()
										.putInt(PREFS_LAST_TRANSACTION_ID, transaction_id)
										.commit();
										
										// get infos about last transaction !
										APITelvevia.getTelveviaAccountTransaction(activity, session_token, device_token, func, funcKO, transaction_id);
									}
								}
								break;

							// No content means no finished transaction to report; neither callback
							// runs.
							case HttpResponseCode.STATUS_NO_CONTENT:

								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										getTelveviaNotificationEndTransaction(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, func, funcKO);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:
								// Other statuses call funcKO if one was given. With the short
								// overload, nothing is reported.
								if (funcKO!=null) {
									try {
										funcKO.call();
									}
									catch(Exception e_function) {
										e_function.printStackTrace();
									}
								}
								break;
							}

						}
					}

				});

	}
	
	public static void getTelveviaAccountTransaction(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final int PrgTransazione) {
		// Shortcut with a null funcKO.
		getTelveviaAccountTransaction(activity, session_token, device_token, func, null, PrgTransazione);
	}
	
	public static void getTelveviaAccountTransaction(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final Callable<Void> funcKO, final int PrgTransazione) {

		// Downloads the transaction list. With PrgTransazione 0 it stores every entry and runs
		// func. Otherwise it stores only the matching entry and asks for its detail, or runs
		// funcKO if it is not found. The table is cleared only when the list is non-empty.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);

		DebugLog.i("###getTelveviaAccountTransaction call");

		// Hidden further below, or by getTelveviaAccountTransactionDetail when the targeted
		// transaction was found.
		showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_user_telvevia_account_transaction);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonArray().withResponse()
				.setCallback(new FutureCallback<Response<JsonArray>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonArray> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());
							
							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:

								if (exhandler != null) {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));

									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									DebugLog.i(result.getResult().toString());

									JsonArray parsed_result_array = result.getResult();

									DebugLog.d("I have " + parsed_result_array.size()
											+ "  transactions");
									
									// Reassigned for each element. After the loop it selects what
									// runs next: the detail request, funcKO or func.
									boolean isTargetedTransaction = false;

									ActiveAndroid.beginTransaction();
									// On a parsing error the transaction is rolled back
									// and no callback is invoked
									parsing: {
										try {

											// As in getCreditBalance, an empty list leaves the
											// previous transactions stored.
											if(parsed_result_array.size()>0)
												new Delete().from(TelveviaTransaction.class).execute();

											for (int i = 0, size = parsed_result_array.size(); i < size; i++) {
												try {
													JsonObject object_json = parsed_result_array
															.get(i).getAsJsonObject();

													// verification of transactionID
													if (PrgTransazione==(JsonUtil.getJsonIntField(object_json, "PrgTransazione"))) {
														isTargetedTransaction = true;
													} else {
														isTargetedTransaction = false; 
													}
												
													// With PrgTransazione 0, every element is saved.
													// Otherwise only the matching one is. Example:
													// target 57 and ids 60, 57, 52. 60 is skipped, 57 is
													// saved and starts the detail call, and the loop
													// stops before 52.
													if (PrgTransazione==0 || isTargetedTransaction) {
														TelveviaTransaction transaction = new TelveviaTransaction();
														transaction.setPrgTransazione(JsonUtil.getJsonIntField(object_json, "PrgTransazione"));
														transaction.setDesRagSoc(JsonUtil.getJsonStringField(object_json, "DesRagSoc"));
														transaction.setPrgContatto(JsonUtil.getJsonIntField(object_json, "PrgContatto"));
														transaction.setDatDataTransazione(JsonUtil.getJsonStringField(object_json, "DatDataTransazione"));
														transaction.setCrediti(JsonUtil.getJsonFloatField(object_json, "Crediti"));
														transaction.setSpesaTot(JsonUtil.getJsonFloatField(object_json, "SpesaTot"));
		
														transaction.save();
		
														DebugLog.i("###transaction "
																+ transaction.getPrgTransazione() + " stored");
													
														// The detail request starts before
														// setTransactionSuccessful. Its callback arrives
														// later and reads the row this transaction commits.
														if (isTargetedTransaction) {
															// richiedo i dettagli della transazione
															APITelvevia.getTelveviaAccountTransactionDetail(activity, session_token, device_token, func, transaction.getPrgTransazione());
															// This break leaves only the for loop, so the
															// transaction is still committed.
															// isTargetedTransaction stays true, which skips both
															// branches below; the progress dialog is left for
															// the detail call to hide.
															break;
														} 
													}
												} catch (Exception exp) {
													DebugLog.e("Error on parsing");
													exp.printStackTrace();
													
													// A failing element leaves the block, and neither
													// func nor funcKO runs.
													break parsing;
												}
											}

											// Reached after the loop ends normally or through the
											// targeted break.
											ActiveAndroid.setTransactionSuccessful();
										} finally {
											ActiveAndroid.endTransaction();
										}
										
										// A target was given but is not in the list, so funcKO
										// runs. With a null funcKO, the call throws inside the
										// try, the exception is caught and printed, and the dialog
										// is still hidden.
										if (PrgTransazione!=0 && !isTargetedTransaction) {
											// Targeted transaction not found
											try {
												funcKO.call();
											}
											catch(Exception e_function) {
												e_function.printStackTrace();
											}
											
											hideLoadindProgressDlg();
										}  else if (!isTargetedTransaction) {
											// hide progress if i'm not still in getTelveviaAccountTransactionDetail call
											try {
												// Reached for a full-list request (PrgTransazione 0)
												// once all entries are stored.
												func.call();
											}
											catch(Exception e_function) {
												e_function.printStackTrace();
											}
											
											hideLoadindProgressDlg();
										}
									}

								}
								break;

							case HttpResponseCode.STATUS_NO_CONTENT:

								// No content calls funcKO if present and always hides the dialog.
								if (funcKO!=null) {
									try {
										funcKO.call();
									}
									catch(Exception e_function) {
										e_function.printStackTrace();
									}
								}
								
								hideLoadindProgressDlg();

								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							// The retry keeps PrgTransazione, so the same target is looked up
							// again.
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										// Retries use the six-argument form, so a null funcKO is
										// passed along unchanged.
										getTelveviaAccountTransaction(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, func, funcKO, PrgTransazione);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								// With funcKO, the caller handles the failure and the dialog is
								// hidden. Without it, the default error dialog is shown, and that
								// also hides the dialog.
								if (funcKO!=null) {
									try {
										funcKO.call();
									}
									catch(Exception e_function) {
										e_function.printStackTrace();
									}
									hideLoadindProgressDlg();
								} else {
									showExternalCrouton(activity, activity.getResources()
												.getString(R.string.error_ws_default));
								}

								break;
							}

						}
					}

				});

	}	

	public static void getTelveviaAccountTransactionDetail(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final int transactionDetailID) {
		// Shortcut with a null funcKO.
		getTelveviaAccountTransactionDetail(activity, session_token, device_token, func, null, transactionDetailID);
	}
	
	public static void getTelveviaAccountTransactionDetail(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final Callable<Void> funcKO, final int transactionDetailID) {

		// Adds the detail fields to the TelveviaTransaction row already stored with this id, then
		// runs func. For a merchant's first transaction a question dialog is also shown, but only
		// on MainActivity.
		JsonObject json = new JsonObject();
		// TransactionDetailID is the PrgTransazione of the row that getTelveviaAccountTransaction
		// stored.
		json.addProperty("SessionToken", session_token);
		json.addProperty("TransactionDetailID", transactionDetailID);
		
		DebugLog.i("###getTelveviaAccountTransactionDetail call transactionDetailID:" + transactionDetailID);

		// When chained from getTelveviaAccountTransaction, the dialog is already showing, so this
		// does nothing. It is closed at the end of this callback.
		showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_user_telvevia_account_transaction_detail);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:

								if (exhandler != null) {

									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									// The full detail body is logged before it is copied into the
									// stored row.
									DebugLog.i(result.getResult().toString());

									JsonObject object_json = result.getResult();

									ActiveAndroid.beginTransaction();
									try {

										// executeSingle returns null when no row with this id was
										// stored by getTelveviaAccountTransaction. The setters below
										// then throw and take the rollback path.
										TelveviaTransaction transaction = new Select().from(TelveviaTransaction.class)
												.where("prgTransazione = ?", transactionDetailID).executeSingle();
										
										try {
											// The detail amounts are added to the existing row, so
											// the fields saved from the list call stay as they
											// were.
											transaction.setTotaleConto(JsonUtil.getJsonFloatField(object_json, "TotaleConto"));
											transaction.setPagato(JsonUtil.getJsonFloatField(object_json, "Pagato"));
											transaction.setValCreditiSpesi(JsonUtil.getJsonFloatField(object_json, "ValCreditiSpesi"));
											transaction.setValCreditiBase(JsonUtil.getJsonFloatField(object_json, "ValCreditiBase"));
											transaction.setValCreditiPlus(JsonUtil.getJsonFloatField(object_json, "ValCreditiPlus"));
											transaction.setValCreditiSaldi(JsonUtil.getJsonFloatField(object_json, "ValCreditiSaldi"));
											transaction.setValCreditiCompleanno(JsonUtil.getJsonFloatField(object_json, "ValCreditiCompleanno"));
											transaction.setValCreditiFedelta(JsonUtil.getJsonFloatField(object_json, "ValCreditiFedelta"));
											transaction.setValCreditiFirstVisit(JsonUtil.getJsonFloatField(object_json, "ValCreditiFirstVisit"));
											transaction.setValCreditiGuadagnati(JsonUtil.getJsonFloatField(object_json, "ValCreditiGuadagnati"));
											transaction.setValCreditiTelvevia(JsonUtil.getJsonFloatField(object_json, "ValCreditiTelvevia"));
											transaction.setFlgPaymentType(JsonUtil.getJsonStringField(object_json, "FlgPaymentType"));
											transaction.setValoreBlnPrimaTransazioneMerchant(JsonUtil.getJsonBooleanField(object_json, "BlnPrimaTransazioneMerchant"));
											
											transaction.save();

											// BlnPrimaTransazioneMerchant decides whether to ask
											// the first-visit question. The answer goes to
											// setTransactionFeedback for this transaction id.
											if (transaction.getValoreBlnPrimaTransazioneMerchant()) {

												// On other activities the row is still saved and
												// func still runs; only the question is left out.
												if (activity instanceof MainActivity) {
													String title = "Grazie per aver usato Telvevia!";
													// The merchant name is read from the detail
													// response, not from the stored row's DesRagSoc.
													String message = "Era la prima volta che acquistavi da " + JsonUtil.getJsonStringField(object_json, "DesRagSoc") + "?";
													showAlertDialog(title, message, activity, transactionDetailID, session_token);
												}
											}											
											
											DebugLog.i("###transaction detail "
													+ transaction.getPrgTransazione() + " stored");
										} 
										catch (Exception exp) {
											DebugLog.e("Error on parsing");
											exp.printStackTrace();
											// This break leaves the switch, not a loop.
											// setTransactionSuccessful, func and the hide are all
											// skipped, and the finally still ends the transaction.
											break;
										}

										ActiveAndroid.setTransactionSuccessful();
									} finally {
										ActiveAndroid.endTransaction();
									}

									try {
										// func runs after the detail is committed, so it can read
										// the completed row.
										func.call();
									}
									catch(Exception e_function) {
										e_function.printStackTrace();
									}
									
									hideLoadindProgressDlg();
								}
								break;

							// No content calls funcKO if present and hides the dialog.
							case HttpResponseCode.STATUS_NO_CONTENT:

								if (funcKO!=null) {
									try {
										funcKO.call();
									}
									catch(Exception e_function) {
										e_function.printStackTrace();
									}
								}
								
								hideLoadindProgressDlg();

								break;
							case HttpResponseCode.STATUS_UNAUTHORIZED:
								
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:
								
								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										getTelveviaAccountTransactionDetail(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, func, funcKO, transactionDetailID);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								// With funcKO null, a status outside the handled cases leads to no
								// action.
								if (funcKO!=null) {
									try {
										funcKO.call();
									}
									catch(Exception e_function) {
										e_function.printStackTrace();
									}
									hideLoadindProgressDlg();
								}

								break;
							}

						}
					}

				});

	}	
	
	public static void setTransactionFeedback(final Activity activity, final int value, final int transactionID, final String session_token) {
		// Reports whether this was the user's first purchase at the merchant: 1 for yes and 0 for
		// no, as sent by showAlertDialog's buttons. It takes no callback, shows no dialog and
		// never retries. Every status other than OK is ignored.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("TransactionID", transactionID);
		// The int answer is sent as a number under BlnPrimaVisitaMerchant.
		json.addProperty("BlnPrimaVisitaMerchant",value);

		DebugLog.i("###setTransactionVote call");

		// The try covers only building and starting the request. Exceptions thrown later inside
		// the callback are outside it.
		try {
			String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_user_set_transaction_feedback);
			Ion.with(activity).load(api_url).setJsonObjectBody(json)
					.asJsonObject().withResponse()
					.setCallback(new FutureCallback<Response<JsonObject>>() {

						@Override
						public void onCompleted(Exception exhandler, 
								Response<JsonObject> result) {
							
							if (result != null) {

								DebugLog.d("Header: "
										+ result.getHeaders().getResponseCode());

								switch (result.getHeaders().getResponseCode()) {

								case HttpResponseCode.STATUS_OK:
									
									// Even on OK, an exception is only logged; the user sees
									// nothing.
									if (exhandler != null) {
										DebugLog.e(exhandler
												.getMessage());
										exhandler.printStackTrace();
									}
									break;

								default:
									break;
								}
							}
						}
		
					});
		} catch(Exception exp) {
			DebugLog.e("Error on parsing");
			exp.printStackTrace();
		}
	}
	
	public static void setTransactionVote(final Activity activity, final String session_token, final String device_token,
			final int transactionID, final int voteValue) {

		// Sends the user's vote for a transaction. There is no callback, so the caller learns of
		// failures only through the error dialogs. On forbidden, the same vote is sent again with
		// the refreshed token.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("TransactionID", transactionID);
		json.addProperty("VoteValue", voteValue);

		DebugLog.i("###setTransactionVote call");

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_user_set_transaction_vote);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result!=null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:

								if (exhandler != null) {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								}
								break;

							case HttpResponseCode.STATUS_NO_CONTENT:

								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							// The retry repeats the vote with the same transactionID and
							// voteValue.
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(activity);
										// Reads the token stored by refreshSessionToken at the
										// time the retry runs.
										setTransactionVote(
												activity,
												mSecurePrefs.getString(PREFS_SESSION_TOKEN, ""),
												device_token, transactionID, voteValue);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));

								break;
							}

						}
					}

				});

	}

	/**
	 * Asks a yes/no question that can only be closed with one of its buttons. Each button sends
	 * the answer through setTransactionFeedback, using the given transaction id and session token.
	 */
	public static void showAlertDialog(String title, String message, final Activity activity, final int transactionDetailID, final String sessionToken) {
		AlertDialog.Builder alertDialogBuilder= new AlertDialog.Builder(activity);
		
		// A null or empty title leaves the dialog without a title bar.
		if (title!=null && !title.isEmpty())
			alertDialogBuilder.setTitle(title);
		
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)

				.setNegativeButton(R.string.dialog_confirm_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								// No sends 0 and yes sends 1. The dialog closes itself after
								// either button.
								APITelvevia.setTransactionFeedback(activity, 0, transactionDetailID, sessionToken);
							}
				})

				.setPositiveButton(R.string.dialog_confirm_si,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							APITelvevia.setTransactionFeedback(activity, 1, transactionDetailID, sessionToken);
						}
				});
		
		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	// USER PROFILE CALL
	public static void updateUserUseEuroCredits(final Activity activity, final String session_token,
			final String device_token, final boolean useEuroCredits) {

		// Changes one profile flag by nesting BlnUseEuroCredits inside a Profile object. The
		// loading dialog is non-cancelable for this request. PREFS_USER_USE_EURO_CREDITS is not
		// written here; getUserProfileData writes it on its next run.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		
		JsonObject json_profile = new JsonObject();
		json_profile.addProperty("BlnUseEuroCredits", useEuroCredits);
		
		// The server expects the edited fields inside Profile, next to SessionToken at the top
		// level.
		json.add("Profile", json_profile);

		DebugLog.i("###updateUserUseEuroCredits call");

		// false makes this dialog non-cancelable, unlike the one-argument form used elsewhere.
		showLoadindProgressDlg(activity, false);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_user_editprofile);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:
							case HttpResponseCode.STATUS_NO_CONTENT:

								// An exception on a success status shows the error dialog, which
								// also closes the loading dialog.
								if (exhandler != null) {

									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {
									// Success only closes the dialog; no callback is taken or run.
									hideLoadindProgressDlg();
								}
								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(activity);
										updateUserUseEuroCredits(
												activity,
												mSecurePrefs.getString(PREFS_SESSION_TOKEN, ""),
												device_token, useEuroCredits);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));

								break;
							}

						}
					}

				});

	}

	public static void getUserProfileData(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func) {

		// Copies the profile fields into SecurePreferences and then runs func. No dialog is
		// opened. No-content has no case of its own and falls to the default error.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);

		DebugLog.i("###getUserProfileData call");

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_user_getprofile);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:

								if (exhandler != null) {

									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									DebugLog.i(result.getResult().toString());

									JsonObject parsed_result = result.getResult();

									// PARSE DATA AND SAVE ON DATABASE
									SecurePreferences mSecurePrefs = new SecurePreferences(
											activity);

									// Store user email
									String email = JsonUtil.getJsonStringField(
											parsed_result, "Email");
									// Each field is committed separately, in the order read.
									mSecurePrefs
											.edit()
											.putString(
													PREFS_USER_EMAIL,
													email).commit();
																		
									// Store user Name and Surname
									String name_surname = JsonUtil.getJsonStringField(
											parsed_result, "Name") + " " + 
											JsonUtil.getJsonStringField(parsed_result, "Surname");
									// For example, Name A and Surname B are stored as "A B".
									mSecurePrefs
											.edit()
											.putString(
													PREFS_USER_NAME_SURNAME,
													name_surname).commit();
									
									// Store user BlnUseEuroCredits
									boolean blnUseEuroCredits =  JsonUtil.getJsonBooleanField(parsed_result, "BlnUseEuroCredits");
									mSecurePrefs
											.edit()
											.putBoolean(
													PREFS_USER_USE_EURO_CREDITS,
													blnUseEuroCredits).commit();

									// Store user BlnRequestPasswordPagamenti
									boolean blnRequestPasswordPagamenti =  JsonUtil.getJsonBooleanField(parsed_result, "BlnRequestPasswordPagamenti");
									mSecurePrefs
											.edit()
											.putBoolean(
													PREFS_USER_REQUEST_PASSWORD_PAGAMENTI,
													blnRequestPasswordPagamenti).commit();
									
									// Store user preference privacy1
									// Se è stata memorizzata una preferenza di default la sovrascrivo.
									boolean blnPrivacy1 = JsonUtil.getJsonBooleanField(parsed_result, "AcceptPrivacy1");
									mSecurePrefs
											.edit()
											.putBoolean(
													PREFS_PRIVACY1_SELECTED,
													blnPrivacy1).commit();
									
									// func runs only after all five values are committed, so it
									// reads the new profile.
									try {
										func.call();
									}
									catch(Exception e_function) {
										e_function.printStackTrace();
									}

								}
								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(activity);
										getUserProfileData(
												activity,
												mSecurePrefs.getString(PREFS_SESSION_TOKEN, ""),
												device_token, func);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));

								break;
							}

						}
					}

				});

	}	

	
	
	// PAYMENT CALL
	public static void generatePaymentToken(Activity activity, String session_token,
			String type_payment, String version_http_header, String device_token, boolean useEuroCredits, boolean showProgress) {
		// Requests a payment token and shows it as a QR code through QRWrapper. The activity is
		// cast to BaseFragmentActivity on most paths and to MainActivity on the default status, so
		// the caller must pass such an activity. showProgress opens nothing here; it only decides
		// whether success or the default status hides a dialog the caller opened.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("PaymentType", type_payment);
		// Accumulo is the inverse of useEuroCredits. For example, useEuroCredits true sends
		// Accumulo false.
		json.addProperty("Accumulo", !useEuroCredits);

		DebugLog.i("###generatePaymentToken call");

		String api_url = Environment.getApiDomain(activity.getApplicationContext())
				+ activity.getResources().getString(R.string.api_pay_generatepaymenttoken);
		// Final copies let the anonymous callback below use the parameters.
		final Activity fActivity = activity;
		final boolean fShowProgress = showProgress;
		// The X-Telvevia header carries the version value passed by the caller.
		Ion.with(fActivity).load(api_url)
				.setHeader("X-Telvevia", version_http_header)
				.setJsonObjectBody(json).asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:

								// Errors here use the activity's showCrouton rather than
								// showExternalCrouton.
								if (exhandler != null) {
									((BaseFragmentActivity)fActivity).showCrouton(fActivity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									// The token is the string in the Value field of the response.
									String payment_token = result.getResult()
											.get("Value").getAsString();
									
									// For type "C", the card data stored on the device is appended
									// straight after the token with no separator. For example,
									// token T and data D are encoded as "TD".
									if ("C".equals(type_payment)) {
										// getting cc data stored on sqlite database and append on payment token.
										// If not exist the credit card data show an alert dialog
										String ccData = ((BaseFragmentActivity)fActivity).getCCPaymentData();
										
										// With no stored card data, return ends the callback with
										// a message and no QR code.
										if (ccData==null) {
											
											((BaseFragmentActivity)fActivity).showCrouton(fActivity.getResources().getString(R.string.credit_card_alert_notexist_default));
											
											return;
										} else {
											// The combined string is what the QR code carries.
											payment_token += ccData;
										}
									}

									// The QR code is generated from the final token and shown
									// through the activity passed in.
									QRWrapper qr = new QRWrapper();
									qr.generateQRCode(fActivity,payment_token);

									// Hidden only when the caller says it opened a dialog for this
									// request.
									if (fShowProgress) {
										hideLoadindProgressDlg();
									}

								}
								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								((BaseFragmentActivity)fActivity).showCrouton("Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										// Repeats the request with the same arguments and the
										// token stored by refreshSessionToken.
										generatePaymentToken(activity, new SecurePreferences(activity).getString(PREFS_SESSION_TOKEN, ""), type_payment, version_http_header, device_token, useEuroCredits, showProgress);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								((MainActivity) activity).generatePaymentTokenOnlineKO();

								// The activity's generatePaymentTokenOnlineKO reacts to the
								// failure first, then the caller's dialog is hidden if
								// showProgress is set.
								if (fShowProgress) {
									hideLoadindProgressDlg();
								}

								break;
							}

						}
					}
				});

	}

	// CREDIT CARD CALL
	public static void saveCreditCard(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final JsonObject json) {

		// Registers a card using the caller's JSON body. On 200, any local CreditCardData row with
		// the returned PrgCard is replaced by a new one holding only the PrgCard; activeCreditCard
		// later saves a row carrying the card's Data. The body carries session_token, so the
		// retry after a 403 sends the refreshed one.
		json.addProperty("SessionToken", session_token);
		// The full body is logged after SessionToken is added to it.
		DebugLog.i("###saveCreditCard call");
		DebugLog.d(json.toString());

		// Always shows the cancelable dialog, which success hides and error dialogs close.
		showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_cc_add);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:
								
								if (exhandler != null) {
									
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									// An OK status with no body is treated as an error.
									if (result.getResult()!=null) {

										DebugLog.i(result.getResult().toString());

										JsonObject parsed_result = result.getResult();

										// PARSE DATA AND SAVE ON DATABASE

										ActiveAndroid.beginTransaction();

										try {
											// Get public key object
											JsonObject object_json = parsed_result.get("PublicKey").getAsJsonObject();
											
											// Looks for earlier rows with the returned PrgCard. If
											// any exist, all of them are deleted in the same
											// transaction before one new row is saved, so one row
											// per card remains afterwards.
											CreditCardData creditCardData = new Select().from(CreditCardData.class)
													.where("PrgCard = ?", JsonUtil.getJsonIntField(object_json, "PrgCard")).executeSingle();
											
											// The delete uses the same PrgCard value as the lookup
											// above, read again from PublicKey.
											if(creditCardData!=null)
												new Delete().from(CreditCardData.class).where("PrgCard = ?", JsonUtil.getJsonIntField(object_json, "PrgCard")).execute();

											try {

												// The new row holds only PrgCard; its Data is saved
												// later by activeCreditCard.
												creditCardData = new CreditCardData();
												creditCardData.setPrgCard(JsonUtil.getJsonIntField(object_json, "PrgCard"));
												
												creditCardData.save();
												
												DebugLog.i("###credit card data " + creditCardData.getPrgCard()
														+ " stored");
											} 
											catch (Exception exp) {
												DebugLog.e("Error on parsing");
												exp.printStackTrace();
												// This break leaves the switch. The delete and the
												// insert are rolled back, and func and the hide are
												// skipped.
												break;
											}

											ActiveAndroid.setTransactionSuccessful();
										} finally {
											ActiveAndroid.endTransaction();
										}

										// Runs only after the card row is committed.
										try {
											func.call();
										}
										catch(Exception e_function) {
											e_function.printStackTrace();
										}

										hideLoadindProgressDlg();
									}
									
									else {
										
										showExternalCrouton(activity, activity.getResources()
												.getString(R.string.error_ws_default));
										
									}
								}
								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										// The same JsonObject is sent again. addProperty replaces
										// the old SessionToken in it with the refreshed one.
										saveCreditCard(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, func, json);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								// Error bodies carry a Message string. If it is not empty it is
								// shown to the user; otherwise the default error is.
								if (result.getResult()!=null) {
									String error_string = result.getResult().get("Message").getAsString();
									if (!error_string.isEmpty()) {
										DebugLog.e("Message: "+error_string);
										showExternalCrouton(activity, error_string);
									} else {
										showExternalCrouton(activity, activity.getResources()
												.getString(R.string.error_ws_default));
									}
								} else {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
								}

								break;
							}

						}
					}
				});

	}

	public static void getListCreditCards(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func) {

		// Replaces the CreditCard table with the server's list and then runs func. No dialog is
		// opened here.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);

		DebugLog.i("###getListCreditCards call");

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_cc_list);
		Ion.with(activity).load(api_url).setJsonObjectBody(json).asJsonArray().withResponse()
				.setCallback(new FutureCallback<Response<JsonArray>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonArray> result) {
						
						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:

								if (exhandler != null) {

									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									// An OK status with no body shows the default error, and func
									// does not run.
									if (result.getResult()!=null) {
										DebugLog.i(result.getResult().toString());

										JsonArray parsed_result_array = result.getResult();

										DebugLog.d("I have " + parsed_result_array.size()
												+ " credit cards");

										// PARSE DATA AND SAVE ON DATABASE

										ActiveAndroid.beginTransaction();
										// On a parsing error the transaction is rolled back
										// and the callback is skipped
										parsing: {
											try {

												// The table is cleared only when the list has cards,
												// so an empty array leaves the stored cards in
												// place.
												if(parsed_result_array.size()>0)
													new Delete().from(CreditCard.class).execute();


												for (int i = 0, size = parsed_result_array.size(); i < size; i++) {
													try {

														JsonObject object_json = parsed_result_array.get(i).getAsJsonObject();

														CreditCard card = new CreditCard();
														// Each card is rebuilt in full from the response,
														// including its DefaultCard flag.
														card.setPrgCard(JsonUtil.getJsonIntField(object_json, "PrgCard"));
														card.setDefault(JsonUtil.getJsonBooleanField(object_json, "DefaultCard"));
														card.setTipoCarta(JsonUtil.getJsonStringField(object_json, "TipoCarta"));
														card.setNumFinaleCarta(JsonUtil.getJsonStringField(object_json, "NumFinaleCarta"));
														card.setHolderName(JsonUtil.getJsonStringField(object_json, "HolderName"));
														card.setExpirationMonth(JsonUtil.getJsonIntField(object_json, "ExpirationMonth"));
														card.setExpirationYear(JsonUtil.getJsonIntField(object_json, "ExpirationYear"));
														card.setScadenza(JsonUtil.getJsonStringField(object_json, "Scadenza"));

														card.save();
														DebugLog.i("CreditCard "
																+ card.getPrgCard() + " stored");
													} 
													catch (Exception exp) {
														DebugLog.e("Error on parsing");
														exp.printStackTrace();
														break parsing;
													}
												}

												ActiveAndroid.setTransactionSuccessful();
											} finally {
												ActiveAndroid.endTransaction();
											}

											try {
												func.call();
											}
											catch(Exception e) {
												e.printStackTrace();
											}
										}

									} else {
										
										showExternalCrouton(activity, activity.getResources()
												.getString(R.string.error_ws_default));
									}

								}

								break;

							case HttpResponseCode.STATUS_NO_CONTENT: // Nessun risultato

								// No content keeps the stored cards and runs func anyway.
								try {
									func.call();
								}
								catch(Exception e_function) {
									e_function.printStackTrace();
								}

								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(activity);
										getListCreditCards(
												activity,
												mSecurePrefs.getString(PREFS_SESSION_TOKEN, ""),
												device_token, func);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));

								break;
							}

						}
					}

				});

	}
	
	public static void activeCreditCard(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final JsonObject json, final int prgCardToActive) {

		// addProperty replaces any SessionToken already in the caller's JSON, so the same object
		// can be resent with a refreshed token. The response PrgCard must equal prgCardToActive
		// before a CreditCardData row with PrgCard and Data is saved.
		json.addProperty("SessionToken", session_token);
		DebugLog.i("###activeCreditCard call");
		DebugLog.d(json.toString());

		showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_cc_active);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:
								
								if (exhandler != null) {
									
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									// An OK status with no body shows the default error.
									if (result.getResult()!=null) {
										DebugLog.i(result.getResult().toString());

										JsonObject object_json = result.getResult();
										
										// A mismatch shows an error and stores nothing, and func
										// does not run. For example, asking for 12 and getting
										// back 15 ends here.
										if (JsonUtil.getJsonIntField(object_json, "PrgCard")!=prgCardToActive) {
											showExternalCrouton(activity, activity
															.getResources()
															.getString(
																	R.string.credit_card_active_prg_match_error));
											
											return;
										}

										// PARSE DATA AND SAVE ON DATABASE

										ActiveAndroid.beginTransaction();
										try {

											try {
												// No earlier CreditCardData row for this PrgCard is
												// deleted here before the new one is saved.
												CreditCardData creditCardData = new CreditCardData();
												creditCardData.setPrgCard(JsonUtil.getJsonIntField(object_json, "PrgCard"));
												creditCardData.setData(JsonUtil.getJsonStringField(object_json, "Data"));

												creditCardData.save();
												DebugLog.i("###credit card data " + creditCardData.getPrgCard()
														+ " stored");
											} 
											catch (Exception exp) {
												DebugLog.e("Error on parsing");
												exp.printStackTrace();
												break;
											}

											ActiveAndroid.setTransactionSuccessful();
										} finally {
											ActiveAndroid.endTransaction();
										}

										// func runs after the card data is committed.
										try {
											func.call();
										}
										catch(Exception e_function) {
											e_function.printStackTrace();
										}

										hideLoadindProgressDlg();
									}
									
									else {
										
										showExternalCrouton(activity, activity.getResources()
												.getString(R.string.error_ws_default));
										
									}
								}
								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {
										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										// The retry keeps prgCardToActive, so the match check
										// applies to the repeated response too.
										activeCreditCard(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, func, json, prgCardToActive);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								// The error-body handling is the same as in saveCreditCard.
								if (result.getResult()!=null) {
									String error_string = result.getResult().get("Message").getAsString();
									if (!error_string.isEmpty()) {
										DebugLog.e("Message: "+error_string);
										showExternalCrouton(activity, error_string);
									} else {
										showExternalCrouton(activity, activity.getResources()
												.getString(R.string.error_ws_default));
									}
								} else {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
								}
								break;
							}

						}
					}
				});

	}
	
	public static void setCardDefault(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final int prgCard) {

		// Marks a card as the default on the server. On OK or no-content, func runs; the stored
		// CreditCard rows are not changed here.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("PrgCard", prgCard);

		DebugLog.i("###setCardDefault call");

		showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_cc_default);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result!=null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							// No-content counts as success.
							case HttpResponseCode.STATUS_OK:
							case HttpResponseCode.STATUS_NO_CONTENT:
								
								if (exhandler != null) {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									try {
										func.call();
									}
									catch(Exception e) {
										e.printStackTrace();
									}

									hideLoadindProgressDlg();

								}
								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										setCardDefault(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, func, prgCard);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								// A non-empty server Message is shown as is; otherwise the default
								// error is shown.
								if (result.getResult()!=null) {
									String error_string = result.getResult().get("Message").getAsString();
									if (!error_string.isEmpty()) {
										DebugLog.e("Message: "+error_string);
										showExternalCrouton(activity, error_string);
									} else {
										showExternalCrouton(activity, activity.getResources()
												.getString(R.string.error_ws_default));
									}
								} else {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
								}
								
								break;
							}

						}
					}

				});

	}
	
	public static void removeCard(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final int prgCard) {

		// Removes a card on the server and, after it confirms, deletes the card's rows from both
		// CreditCard and CreditCardData before running func.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("PrgCard", prgCard);

		DebugLog.i("###removeCard call");
		DebugLog.d(json.toString());

		showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_cc_remove);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:
							case HttpResponseCode.STATUS_NO_CONTENT:
					
								if (exhandler != null) {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									// The two deletes run one after the other, outside a
									// transaction, so each takes effect on its own.
									new Delete().from(CreditCard.class).where("PrgCard="+prgCard).execute();
									
									// CreditCardData rows from both saveCreditCard and
									// activeCreditCard match this PrgCard and are removed
									// together.
									new Delete().from(CreditCardData.class).where("PrgCard="+prgCard).execute();
									
									try {
										func.call();
									}
									catch(Exception e) {
										e.printStackTrace();
									}

									hideLoadindProgressDlg();

								}
								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										// The retry repeats the removal for the same prgCard with
										// the refreshed token.
										removeCard(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, func, prgCard);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:
								
								if (result.getResult()!=null) {
									String error_string = result.getResult().get("Message").getAsString();
									if (!error_string.isEmpty()) {
										DebugLog.e("Message: "+error_string);
										showExternalCrouton(activity, error_string);
									} else {
										showExternalCrouton(activity, activity.getResources()
												.getString(R.string.error_ws_default));
									}
								} else {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
								}
								
								break;
							}

						}
					}

				});

	}

	public static void setPreferredMerchant(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> func, final int id_merchant, final boolean removePreferred) {

		// Sets or clears a merchant as preferred; removePreferred picks the endpoint. On success,
		// the stored Merchant's BlnPreferred becomes !removePreferred and func runs.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("PrgAzienda", id_merchant);

		DebugLog.i("###setPreferredMerchant call");

		showLoadindProgressDlg(activity);

		// Example: removePreferred true calls the remove endpoint and stores BlnPreferred false;
		// false calls the set endpoint and stores true.
		String api_url = Environment.getApiDomain(activity) +
				(removePreferred ? activity.getResources().getString(R.string.api_remove_preferred_merchant) : activity.getResources().getString(R.string.api_set_preferred_merchant));
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonArray().withResponse()
				.setCallback(new FutureCallback<Response<JsonArray>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonArray> result) {

						if (result!=null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:
							case HttpResponseCode.STATUS_NO_CONTENT:
							
								if (exhandler != null) {
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									ActiveAndroid.beginTransaction();

									try {
										try {
											// A Merchant row with this prgAzienda must already be
											// stored. If executeSingle returns null, the setter
											// throws and the break below is taken.
											Merchant merchant = new Select().from(Merchant.class)
													.where("prgAzienda = ?", id_merchant).executeSingle();

											// The local flag is changed only after the server
											// accepted the request.
											merchant.setBlnPreferred(!removePreferred);
											
											merchant.save();
											DebugLog.i("###merchant data " + merchant.getPrgAzienda()
													+ " updated");
										} 
										catch (Exception exp) {
											DebugLog.e("Error on parsing");
											exp.printStackTrace();
											// Leaves the switch, so the transaction rolls back and
											// func and the hide are skipped.
											break;
										}

										ActiveAndroid.setTransactionSuccessful();
									} finally {
										ActiveAndroid.endTransaction();
									}

									try {
										func.call();
									}
									catch(Exception e_function) {
										e_function.printStackTrace();
									}

									hideLoadindProgressDlg();
								}
								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										setPreferredMerchant(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, func, id_merchant, removePreferred);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));

								break;
							}

						}
					}
				});
	}

	// AUTHENTICATION CALL
	
	public static void authAuthenticatePin(final Activity activity, final String session_token,
			final String device_token, final Callable<Void> funcOK, final Callable<Void> funcKO, final String pin) {

		// Checks the PIN on the server and runs funcOK or funcKO according to IsAuthentic. An OK
		// status whose IsAuthentic is false counts as a wrong PIN. Transport or server errors show
		// the default error instead, and neither callback runs.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("PIN", pin);

		DebugLog.i("###authAuthenticatePin call");

		showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_auth_authenticate_pin);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:
								
								if (exhandler != null) {
									
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									if (result.getResult()!=null) {
										DebugLog.i(result.getResult().toString());
										
										// The flag is read from the response body; it is not the
										// HTTP status.
										boolean isAuthentic = JsonUtil.getJsonBooleanField(result.getResult(), "IsAuthentic");

										// Hidden before either callback runs, so a callback that
										// shows its own UI does not find the loading dialog still
										// open.
										hideLoadindProgressDlg();
										
										try {
											// Only one of funcOK and funcKO runs, and exceptions
											// from both are caught below.
											if (isAuthentic) {
												funcOK.call();
											} else {
												// Funzione eseguita di default se nessun errore ma pin KO
												funcKO.call();
											}
										}
										catch(Exception e_function) {
											e_function.printStackTrace();
										}

									}
									
									else {
										
										showExternalCrouton(activity, activity.getResources()
												.getString(R.string.error_ws_default));
										
									}
								}
								break;

							case HttpResponseCode.STATUS_UNAUTHORIZED:
								showExternalCrouton(activity, "Errore di accesso");

								break;
							case HttpResponseCode.STATUS_FORBIDDEN:

								// update session token and recall the call
								Callable<Void> callable = new Callable<Void>() {
									@Override
									public Void call() {

										SecurePreferences mSecurePrefs = new SecurePreferences(
												activity);
										authAuthenticatePin(
												activity,
												mSecurePrefs.getString(
														PREFS_SESSION_TOKEN, ""),
														device_token, funcOK, funcKO, pin);

										return null;
									}
								};
								APITelvevia.refreshSessionToken(activity, device_token, callable);

								break;

							default:

								showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));

								break;
							}

						}
					}
				});
	}

	// Register on server the push notification id
	public static void savePushNotification(final Activity activity, final String session_token, final String pushNotificationID) {

		// Registers the device's push id with the server and sets
		// PREFS_PUSH_NOTIFICATION_SAVED_ON_DB on success. Unlike the other calls here, forbidden
		// is handled like unauthorized: the token is not refreshed and only the access error is
		// shown.
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", session_token);
		json.addProperty("PushNotificationID", pushNotificationID);

		DebugLog.i("###authAuthenticatePin call");

		showLoadindProgressDlg(activity);

		String api_url = Environment.getApiDomain(activity) + activity.getResources().getString(R.string.api_push_notification);
		Ion.with(activity).load(api_url).setJsonObjectBody(json)
				.asJsonObject().withResponse()
				.setCallback(new FutureCallback<Response<JsonObject>>() {

					@Override
					public void onCompleted(Exception exhandler, 
							Response<JsonObject> result) {

						if (result != null) {

							DebugLog.d("Header: "
									+ result.getHeaders().getResponseCode());

							switch (result.getHeaders().getResponseCode()) {

							case HttpResponseCode.STATUS_OK:
								
								if (exhandler != null) {
									
									showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));
									DebugLog.e(exhandler
											.getMessage());
									exhandler.printStackTrace();
								} else {

									SecurePreferences mSecurePrefs = new SecurePreferences(activity);
									
									// The flag is written only after the server confirmed, so a
									// failed registration leaves it as it was.
									mSecurePrefs.edit()
									.putBoolean(PREFS_PUSH_NOTIFICATION_SAVED_ON_DB, true)
									.commit();

									hideLoadindProgressDlg();

								}
								break;

							// Here no-content counts as an error, unlike the calls that treat it
							// as success.
							case HttpResponseCode.STATUS_NO_CONTENT:
								
								showExternalCrouton(activity, activity.getResources().getString(R.string.error_ws_default));

								break;
							// Both statuses end the call with the access error; nothing is
							// retried.
							case HttpResponseCode.STATUS_UNAUTHORIZED:
							case HttpResponseCode.STATUS_FORBIDDEN:
								showExternalCrouton(activity, "Errore di accesso");

								break;

							default:

								showExternalCrouton(activity, activity.getResources()
											.getString(R.string.error_ws_default));

								break;
							}

						}
					}
				});
	}
}
