package it.telvevia.user.ui.auth;

import it.telvevia.user.AuthActivity;
import it.telvevia.user.R;
import it.telvevia.user.ui.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

@EFragment(R.layout.fragment_post_registration)
public class PostRegistrationFragment extends BaseFragment {

	/**
	 * Codes passed to initPrefs to mark which button started the flow. startTelvevia uses the
	 * no-argument form instead.
	 */
	int START_ADD_CARD = 1;
	int START_HELP = 2;
	int START_TELVEVIA = 3;

	@AfterViews
	public void setActionBar() {
		((AuthActivity) getActivity())
				.setActionBarTitle(R.string.post_registrazione_title);
	}

	@Click(R.id.btn_coachmark_creditcard)
	public void AddCard() {
		if (!isConnected(getActivity())) {
			showDlgNoConnectivity();
		} else {
			initPrefs(START_ADD_CARD);
			// check whether session token and device token were already
			// obtained, otherwise generate them
			String session_token = mSecurePrefs.getString("prefs_sessiontoken",
					null);
			String device_token = mSecurePrefs.getString("prefs_devicetoken",
					null);
			// A device is registered if either token is missing. Only when both exist does this go
			// straight to finishing with the card flow.
			if (session_token == null || (device_token == null))
				registerDevice();
			else
				FinishRegisterationAddCreditCard();

		}

	}

	@Click(R.id.btn_help_coachmarks)
	public void launchCoachmark() {
		// Unlike the other two buttons, this calls initPrefs before the connectivity check, so it
		// runs even when offline.
		initPrefs(START_HELP);
		if (!isConnected(getActivity())) {
			showDlgNoConnectivity();
		} else {
			// check whether session token and device token were already
			// obtained, otherwise generate them
			String session_token = mSecurePrefs.getString("prefs_sessiontoken",
					null);
			String device_token = mSecurePrefs.getString("prefs_devicetoken",
					null);
			if (session_token == null || (device_token == null))
				registerDevice();
			else
				FinishRegisterationWithHelp();

		}

	}

	@Click(R.id.btn_coachmark_ok)
	public void startTelvevia() {

		if (!isConnected(getActivity()))
			showDlgNoConnectivity();
		else {
			initPrefs();
			// check whether session token and device token were already
			// obtained, otherwise generate them
			String session_token = mSecurePrefs.getString("prefs_sessiontoken",
					null);
			String device_token = mSecurePrefs.getString("prefs_devicetoken",
					null);
			// Same token check as the other buttons, but this one finishes without the card or
			// help step.
			if (session_token == null || (device_token == null))
				registerDevice();
			else
				FinishRegisteration();
		}

	}

}
