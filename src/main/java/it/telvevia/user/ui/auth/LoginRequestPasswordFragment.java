/*
 * Login screen for a Facebook-linked account where the user types either a password or a mobile
 * number. confirm picks the path from which field is filled. A password alone goes to loginUser
 * with the Facebook email. A phone number alone is validated and sent to
 * generateNewAccountPasswordChangePIN with a Callable that moves AuthActivity to the
 * change-password fragment. Any other combination also goes to loginUser. The forgot-password link
 * opens a dialog that posts the typed email as JSON to the recover-password endpoint through Ion
 * and reports the HTTP status. Fragment arguments, the stored context and the @AfterViews
 * validator must be set up before any click handler runs.
 */
package it.telvevia.user.ui.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.Session;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.AuthActivity;
import it.telvevia.user.R;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.ui.BaseFragment;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.validation.Validation;
import it.telvevia.user.util.validation.validator.MobilePhoneValidator;

import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class LoginRequestPasswordFragment extends BaseFragment {

	@ViewById EditText txt_pass;
	@ViewById EditText txt_cellphone;

	Button btn_annulla;
	Button btn_next;
	Validation formFields;
	Context context;

	String facebook_user_email;
	String facebook_user_id;
	String facebook_access_token;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_reg_request_password,
				container, false);
		// Requires a non-null arguments Bundle; missing keys leave these fields null.
		facebook_user_email = getArguments().getString("bundle_fb_mail");
		facebook_user_id = getArguments().getString("bundle_fb_id");
		facebook_access_token = getArguments().getString("bundle_fb_token");

		context = getActivity();
		return view;
	}

	/**
	 * Set actionbar fragment title
	 */
	@AfterViews
	public void setActionBar() {
		// change the fragment title
		((AuthActivity) getActivity())
				.setActionBarTitle(R.string.reg_request_change_password_title);
		initPrefs();
	}

	@Click(R.id.fragment_reg_request_password_btn_cancel)
	void closeFragment() {
		// close and return to the previous fragment
		getActivity().onBackPressed();
	}

	@Click(R.id.fragment_reg_request_password_btn_next)
	void confirm() {

		// matches("") is true only for an empty string. Phone "" with password "x" logs in. Phone
		// "333" with password "" requests the PIN. Both filled or both empty fall to the final
		// else, which logs in with whatever is in the password field, possibly "".
		if (txt_cellphone.getText().toString().matches("")
				&& txt_pass.getText().toString().length() != 0)
			loginUser(facebook_user_email, txt_pass.getText().toString(),
					true);
		else if (txt_cellphone.getText().toString().length() != 0
				&& txt_pass.getText().toString().matches("")) {
			// Only the phone field is registered in formFields, so this checks just that field;
			// the password branches never validate.
			if (formFields.validate()) {

				// The Callable is not run here; it is handed to
				// generateNewAccountPasswordChangePIN, so the fragment switch happens only when
				// that method calls it.
				Callable<Void> callable = new Callable<Void>() {

					@Override
					public Void call() {

						((AuthActivity) getActivity())
								.setAuthFragmentLoginChangePasswordRequest(
										facebook_access_token,
										facebook_user_email, facebook_user_id);

						return null;
					}
				};

				generateNewAccountPasswordChangePIN(txt_cellphone.getText()
						.toString(), facebook_user_email, true, callable);

			} else {
				formFields.showErrorsDialog(getActivity());
			}
		} else
			loginUser(facebook_user_email, txt_pass.getText().toString(),
					true);
	}

	@AfterViews
	public void setValidator() {
		// Only txt_cellphone is registered, as required and checked by MobilePhoneValidator.
		formFields = new Validation(context);
		// Add elements, you can check multiple elements
		formFields.addView(txt_cellphone, "Cellulare", true).addValidator(
				txt_cellphone, new MobilePhoneValidator(context));
	}

	@Click(R.id.textview_forgot_password)
	public void ShowForgotPass() {
		LayoutInflater li = LayoutInflater.from(context);
		View promptsView = li.inflate(R.layout.dialog_forgot_password, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context, AlertDialog.THEME_HOLO_DARK);

		// set the dialog layout to alertdialog builder
		alertDialogBuilder.setView(promptsView);

		// Looked up in the inflated dialog layout, not the fragment's view.
		final EditText txtEmail = (EditText) promptsView
				.findViewById(R.id.txt_email);

		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							// Left empty because the real handler is attached after show();
							// buttons only exist once the dialog is shown, and replacing the
							// listener stops the default auto-dismiss, so a blank email keeps the
							// dialog open.
							public void onClick(DialogInterface dialog, int id) {

							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		alertDialogBuilder.setTitle(R.string.dialog_forgot_pass_title);

		// create alert dialog
		final AlertDialog alertD = alertDialogBuilder.create();

		// show it
		alertD.show();
		// Must follow show(); getButton returns null before the dialog is shown.
		alertD.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Connectivity is checked on each tap, so the user can retry after
						// reconnecting.
						if (!isConnected(getActivity().getApplicationContext()))
							showDlgNoConnectivity();
						else {
							// An email that is blank after trimming does nothing and the dialog
							// stays open; the text sent below is not trimmed.
							if (!txtEmail.getText().toString().trim().isEmpty()) {
								JsonObject json = new JsonObject();
								json.addProperty("Email", txtEmail.getText()
										.toString());
								DebugLog.i("json: " + json);
								// The endpoint is the environment's API domain followed by the
								// recover-password path from resources.
								String api_url = Environment
										.getApiDomain(getActivity())
										+ getResources()
												.getString(
														R.string.api_rec_recoverpassword);
								Ion.with(
										getActivity().getApplicationContext())
										.load(api_url)
										.setHeader(
												"X-Telvevia",
												getVersionHTTPHeader())
										.setJsonObjectBody(json)
										.asJsonObject()
										.withResponse()
										.setCallback(
												new FutureCallback<Response<JsonObject>>() {

													// Runs asynchronously after the request; a null
													// result shows the generic error before any status
													// is read.
													@Override
													public void onCompleted(
															Exception e,
															Response<JsonObject> result) {
														// A null result, for example when no response
														// arrived, shows the generic error.
														if (result == null)
															showCrouton(getResources()
																	.getString(
																			R.string.error_ws_default));
														else {
															DebugLog.d("Header: "
																	+ result.getHeaders()
																			.getResponseCode());
															// A status of 200 or 204 succeeds only when e is
															// null; with an exception it shows the generic
															// error. 401 and 403 both show the failed-recovery
															// message, and anything else, such as 500, shows the
															// generic error.
															switch (result
																	.getHeaders()
																	.getResponseCode()) {
															case HttpResponseCode.STATUS_OK:
															case HttpResponseCode.STATUS_NO_CONTENT:
																if (e != null) {
																	DebugLog.e(e.getMessage());
																	e.printStackTrace();
																	showCrouton(getResources()
																			.getString(
																					R.string.error_ws_default));
																} else {
																	DebugLog.d("Forgot password successfully done.");
																	alertD.dismiss();
																	showAlertDialog(
																			getResources()
																					.getString(
																							R.string.dialog_forgot_pass_title),
																			getResources()
																					.getString(
																							R.string.alert_forgot_pass_send));
																}
																break;
															case HttpResponseCode.STATUS_UNAUTHORIZED:
																showCrouton(getResources()
																		.getString(
																				R.string.alert_forgot_pass_failed));
																break;
															case HttpResponseCode.STATUS_FORBIDDEN:
																showCrouton(getResources()
																		.getString(
																				R.string.alert_forgot_pass_failed));
																break;
															default:
																showCrouton(getResources()
																		.getString(
																				R.string.error_ws_default));
																break;
															}
														}
													}
												});
								// The dialog closes right after the request is queued, so its
								// outcome is shown later by the callback as a crouton or an alert.
								alertD.dismiss();
							}
						}
					}
				});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(getActivity(), requestCode,
				resultCode, data);
	}

	/**
	 * Save the Facebook session if we should switch apps we will be back with
	 * the session
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The active Facebook session is saved into the state so it survives an app switch.
		final Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	public void myOnKeyDown(int key_code) {
	}
}
