/*
 * Collects an SMS code and a new password typed twice, and checks them before handing them to
 * changeAccountPasswordByPIN together with the Facebook email, id and token from the fragment
 * arguments and a stored user token. onCreateView reads the arguments and keeps the activity as
 * context. The two @AfterViews methods then set the title, call initPrefs and build the Validation
 * over the three fields. confirm depends on all of that being in place. The Facebook Session is
 * given the activity results and is saved into the instance state.
 */
package it.telvevia.user.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.Session;

import it.telvevia.user.AuthActivity;
import it.telvevia.user.R;
import it.telvevia.user.ui.BaseFragment;
import it.telvevia.user.util.validation.Validation;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class LoginRequestChangePasswordFragment extends BaseFragment {

	@ViewById EditText txt_sms_code;
	@ViewById EditText txt_password;
	@ViewById EditText txt_confirm_password;

	Button btn_annulla;
	Button btn_next;
	Validation formFields;
	Context context;
	String facebook_user_email;
	String facebook_user_id;
	String facebook_access_token;
	String user_token;
	String username;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.fragment_reg_request_change_password, container,
				false);
		// getArguments() must be non-null here, so the fragment has to be created with a Bundle; a
		// key that is absent just leaves the field null.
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

	@Click(R.id.fragment_reg_request_change_password_btn_cancel)
	void closeFragment() {
		// close and return to the previous fragment
		getActivity().onBackPressed();
	}

	@Click(R.id.fragment_reg_request_change_password_btn_next)
	void confirm() {

		String pass = txt_password.getText().toString();
		String repeat_password = txt_confirm_password.getText().toString();
		// validation
		if (formFields.validate()) {
			// Checks run in order: required fields, then length, then equality. So "abc12" against
			// "abc123" reports the length message, not the mismatch.
			if (pass.length() >= 6 && repeat_password.length() >= 6) {
				if (pass.equals(repeat_password)) {
					// The token is read from mSecurePrefs at click time, which assumes initPrefs
					// already ran from setActionBar; a missing entry passes null on.
					user_token = mSecurePrefs.getString("prefs_usertoken", null);
					// The password is read again from the field; it is the same text as pass.
					changeAccountPasswordByPIN(user_token,
							txt_sms_code.getText().toString(),
							txt_password.getText().toString(),
							facebook_access_token, facebook_user_id,
							facebook_user_email);
				} else {
					// password missmatch
					showCrouton(R.string.dialog_password_error);
				}

			} else {
				// password lenght

				showCrouton(R.string.dialog_password_lenght);
			}
		} else {
			formFields.showErrorsDialog(getActivity());
		}
	}

	@AfterViews
	public void setValidator() {
		// Uses the context stored in onCreateView, which runs before the @AfterViews methods.
		formFields = new Validation(context);

		formFields.addView(txt_sms_code, "Codice SMS ricevuto", true)
				.addView(txt_password, "Password", true)
				.addView(txt_confirm_password, "Conferma Password", true);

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
		// The Facebook session is written into the same Bundle so it can be restored if the app is
		// switched away.
		super.onSaveInstanceState(outState);
		final Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	public void myOnKeyDown(int key_code) {

	}
}
