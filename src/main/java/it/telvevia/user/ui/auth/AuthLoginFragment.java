/*
 * Handles sign-in either by email and password or through Facebook. The email login validates both
 * fields, saves the typed credentials in mSecurePrefs and calls loginUser. Without a connection it
 * instead compares the typed values with the stored ones. The Facebook path opens a session, and
 * checkFbSession fetches the /me user once per new or changed session. It hands loginFBUser a
 * callable that continues through checkRegistrationEmail and checkFacebook, which either moves the
 * activity to a password step or prompts for a mobile number and requests a PIN. Screen name and
 * view hit go to the shared tracker on each resume.
 */
package it.telvevia.user.ui.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvevia.user.AuthActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.ui.BaseFragment;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.validation.Validation;
import it.telvevia.user.util.validation.validator.EmailValidator;

import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_auth_login)
public class AuthLoginFragment extends BaseFragment {

  @ViewById(R.id.txt_username)
  AutoCompleteTextView txt_username;
  @ViewById(R.id.txt_password)
  EditText txt_password;
  @ViewById(R.id.btn_login)
  Button btn_login;
  TextView label_joinus;

  /**
   * Last Facebook session for which a /me request was made; isSessionChanged compares against it
   * to skip repeats.
   */
  Session mSession;
  String facebook_access_token;
  String facebook_user_id;
  /**
   * Email taken from the Facebook user data; set before checkRegistrationEmail runs and passed on
   * to the later steps.
   */
  public String facebook_email;

  Validation loginFields;

  /**
   * These three are loaded from preferences by checkFacebook.
   */
  Boolean contact_exists;
  Boolean user_exists;
  String user_login;
  /**
   * Credentials stored by an earlier online login, loaded in startPrefs; startLogin compares
   * against them when offline.
   */
  String email;
  String password;
  Boolean isRegistration;
  private Tracker tracker;

  private Session.StatusCallback statusCallback = new SessionStatusCallback();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Obtain the shared Tracker instance.
    TelveviaApplication application = (TelveviaApplication) getActivity().getApplication();
    tracker = application.getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The screen name is set first so the view hit sent on each resume carries it.
    tracker.set("screen_name", getClass().getSimpleName());
    tracker.send(new HitBuilders.AppViewBuilder().build());
  }

  @Click(R.id.btn_login)
  void startLogin() {
    // Online, the form is validated and sent. Offline, only credentials saved by an earlier online
    // login can let the user in. Example: with stored email E and password P, typing exactly E and
    // P opens the main activity. Any other input shows the wrong-login message, and with nothing
    // stored the no-connectivity dialog appears.
    if (isConnected(getActivity())) {
      // Online
      checkForm();
    }
    else {
      // Offline
      if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
        showDlgNoConnectivity();
      }
      else {
        // Exact, case-sensitive comparison of both typed fields with the stored values.
        if (txt_username.getText().toString().equals(email) && txt_password.getText().toString().equals(password)) {
          startMainActivity();
        }
        else {
          showCrouton(getResources().getString(R.string.error_wrong_login_data));
        }
      }
    }
  }

  @Click(R.id.link_forgot_pass)
  void showForgotPass() {
    ((AuthActivity) getActivity()).ShowForgotPass();
  }

  @Click(R.id.link_join_us)
  void showRegistration() {
    ((AuthActivity) getActivity()).showRegistrationStep();
  }

  @Click(R.id.btn_facebook_login)
  void startFBLogin() {
    // Puoi effettuare la login e quindi andare dentro l'app
    // Controllando che sia'tutto ok, oppure andare a fare la registrazione

    if (!isConnected(getActivity())) {
      // No Connessione
      showDlgNoConnectivity();
    }
    else {

      // Opens the active Facebook session and allows the login UI; every state change is routed to
      // checkFbSession.
      Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {

        // callback when session changes state
        @Override
        public void call(Session session, SessionState state, Exception exception) {
          checkFbSession(session, state, exception);

        }
      });
    }
  }

  @AfterViews
  public void setUI() {
    // The username field autocompletes from the adapter getEmailAddressAdapter builds.
    txt_username.setAdapter(getEmailAddressAdapter(getActivity()));
    txt_password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Focusing the password field empties it, including a password prefilled by startPrefs.
        if (hasFocus) {
          txt_password.setText("", TextView.BufferType.EDITABLE);
        }
      }
    });
    txt_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done on the keyboard starts login; returning false leaves the action unconsumed, so
        // default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          startLogin();
        }
        return false;
      }
    });
  }

  /*
  * Recupero variabili dalle preferenze dell'app
  */
  @AfterViews
  public void startPrefs() {
    // initPrefs runs before mSecurePrefs is read below.
    initPrefs();
    email = mSecurePrefs.getString("prefs_email", null);
    password = mSecurePrefs.getString("prefs_pwd", null);
    // The fields are prefilled only when both stored values are present and non-empty.
    if ((email != null) && !email.isEmpty() && (password != null) && !password.isEmpty()) {
      txt_username.setText(email);
      txt_password.setText(password);
    }
  }

  /*
   * Inizializzo il Validator
   */
  @AfterViews
  public void setValidator() {
    Context context = getActivity();
    loginFields = new Validation(context);
    // Both fields are required, and the username must also pass EmailValidator.
    loginFields.addView(txt_password, getResources().getString(R.string.reg_auth_password), true);
    loginFields.addView(txt_username, getResources().getString(R.string.reg_auth_email), true)
        .addValidator(txt_username, new EmailValidator(context));
  }

  @AfterViews
  public void setActionBar() {
    ((AuthActivity) getActivity()).setActionBarTitle(R.string.reg_auth_title);
  }

  /*
   * Il form e' valido? ==> Lancia la validazione completa
  */
  public void checkForm() {
    // On success, old tokens are removed and the typed credentials saved before the login call, so
    // a later offline attempt in startLogin compares against them.
    if (loginFields.validate()) {
      clearAuthUserData();

      // commit writes synchronously, so both values are stored before loginUser starts.
      mSecurePrefs.edit().putString("prefs_email", txt_username.getText().toString()).commit();
      mSecurePrefs.edit().putString("prefs_pwd", txt_password.getText().toString()).commit();
      // Chiamata al WebService di login
      loginUser(txt_username.getText().toString(), txt_password.getText().toString());
    }
    else {
      // Visualizza gli errori nella dialog
      loginFields.showErrorsDialog(getActivity());
    }
  }

  /**
   * Removes the user, device and session tokens; the two methods below remove successively fewer
   * of the same keys. apply writes in the background.
   */
  private void clearAuthUserData() {
    mSecurePrefs
        .edit()
        .remove("prefs_usertoken")
        .remove("prefs_devicetoken")
        .remove("prefs_sessiontoken")
        .apply();
  }

  private void clearAuthDeviceData() {
    mSecurePrefs
        .edit()
        .remove("prefs_devicetoken")
        .remove("prefs_sessiontoken")
        .apply();
  }

  private void clearAuthSessionData() {
    mSecurePrefs
        .edit()
        .remove("prefs_sessiontoken")
        .apply();
  }

  private void checkFbSession(Session session, SessionState state, Exception exception) {

    // Only an opened session triggers a request; a closed one is just logged, and other states are
    // ignored.
    if (session.isOpened()) {

      // make request to the /me API
      if (mSession == null || isSessionChanged(session)) {
        // Reached only for the first session or a changed one; storing it here makes a repeat
        // report of the same session skip the /me request, so one login does not start several.
        mSession = session;

        Log.v("AuthLoginFragment", "Logged in using facebook");
        Request.newMeRequest(session, new Request.GraphUserCallback() {
          @Override
          public void onCompleted(GraphUser user, Response response) {
            if (user != null) {
              facebook_user_id = user.getId();
              // Token and user id are kept in fields for the later Facebook steps.
              facebook_access_token = session.getAccessToken();
              // Callable handed to loginFBUser; when run, it checks the Facebook user map for an
              // email and continues with checkRegistrationEmail, or shows a message if there is
              // none.
              Callable<Void> callableKO = new Callable<Void>() {
                @Override
                public Void call() {
                  DebugLog.e("###user.asMap().containsKey##: " + user.asMap());
                  if (user.asMap().containsKey("email")) {
                    facebook_email = user.asMap().get("email").toString();
                    checkRegistrationEmail();
                  }
                  else {
                    showCrouton(R.string.fb_email_not_available);
                  }
                  return null;
                }
              };

              loginFBUser(facebook_user_id, facebook_access_token, callableKO);
            }
            else {
              // A null user means no profile came back; only the response is logged.
              DebugLog.e(response.toString());
            }
          }
        }).executeAsync();
      }

    }
    else if (state.isClosed()) {
      Log.v("AuthLoginFragment", "Logged out from facebook");
    }
  }

  /**
   * Requires mSession to be non-null. Returns true if the state differs or the access token
   * differs, with null versus non-null counting as a change. Example: both OPENED with both tokens
   * null gives false; an old null token and a new non-null one gives true.
   */
  private boolean isSessionChanged(Session session) {
    // check if session state changed
    if (mSession.getState() != session.getState()) {
      return true;
    }

    // check if accessToken changed
    if (mSession.getAccessToken() != null) {
      if (!mSession.getAccessToken().equals(session.getAccessToken())) {
        return true;
      }
    }
    else if (session.getAccessToken() != null) {
      return true;
    }

    // access token did not change
    return false;
  }

  /*
   * Verifico se l'e-mail dell'utente esiste gia
   */
  private void checkRegistrationEmail() {
    // Passed to verifyRegistrationEmail; when run it continues with checkFacebook.
    Callable<Void> callable = new Callable<Void>() {
      @Override
      public Void call() {
        checkFacebook();
        return null;
      }
    };
    verifyRegistrationEmail(facebook_email, false, false, "", callable);
  }

  private void checkFacebook() {
    // Read from preferences at call time, defaulting to false or null when the keys are absent.
    contact_exists = mSecurePrefs.getBoolean("prefs_contact_exists", false);
    user_exists = mSecurePrefs.getBoolean("prefs_user_exists", false);
    user_login = mSecurePrefs.getString("prefs_user_login", null);

    // user_exists comes from getBoolean, so unboxing here cannot meet null.
    if (user_exists) {
      // L'utente esiste gia: richiedo la password
      ((AuthActivity) getActivity()).setAuthFragmentLoginRequestPassword(facebook_access_token,
          facebook_email, facebook_user_id);
    }
    else {
      // Richiedo il telefono per procedere con il cambio password
      reguestMobileForFacebook();
    }
  }

  /**
   * After a connectivity check, moves the activity to the first registration step.
   */
  private void facebookRegistration() {
    if (!isConnected(getActivity())) {
      // No Connessione
      showDlgNoConnectivity();
    }
    else {

      ((AuthActivity) getActivity()).setRegFragmentStep1(true);
    }
  }

  private void reguestMobileForFacebook() {
    if (!isConnected(getActivity())) {
      // No Connessione
      showDlgNoConnectivity();
    }
    else {
      // Avvio la registrazione
      showAlertInsertMobile();
    }
  }

  /**
   * Asks for a mobile number in a dialog that the back key cannot cancel, so only its buttons
   * close it.
   */
  public void showAlertInsertMobile() {
    Context context = getActivity();
    LayoutInflater li = LayoutInflater.from(context);
    View promptView = li.inflate(R.layout.dialog_request_mobile_facebook, null);
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
    alertDialogBuilder.setView(promptView);

    final EditText txtMobile = (EditText) promptView.findViewById(R.id.txt_mobile);

    // An empty positive listener is set here and replaced after show(), because getButton returns
    // the button only once the dialog is shown.
    alertDialogBuilder.setCancelable(false)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // We re-define click listener later, so leave empty here!
          }
        })
        .setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
    alertDialogBuilder.setTitle(R.string.dialog_request_mobile_facebook_title);
    final AlertDialog alertD = alertDialogBuilder.create();
    alertD.show();
    // Replacing the button's own click listener removes the dialog's automatic dismiss, which is
    // why dismiss is called explicitly first.
    alertD.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            alertD.dismiss();

            if (!isConnected(getActivity().getApplicationContext())) {
              // No Connessione
              showDlgNoConnectivity();
            }
            else {
              Callable<Void> callable = new Callable<Void>() {
                @Override
                public Void call() {
                  ((AuthActivity) getActivity()).setAuthFragmentLoginChangePasswordRequest(facebook_access_token,
                      facebook_email, facebook_user_id);
                  return null;
                }
              };

              Callable<Void> callableKO = new Callable<Void>() {
                @Override
                public Void call() {
                  facebookRegistration();
                  return null;
                }
              };
              // Requests a PIN for the typed number and the Facebook email; the two callables lead
              // either to the change-password step or to registration.
              generateNewAccountPasswordChangePIN(txtMobile.getText().toString(), facebook_email, true, callable, callableKO);
            }
          }
        }
        );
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
    // Necessario per il sdk di facebook
    Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the active Facebook session in the state bundle so it can be restored with the
    // fragment.
    Session session = Session.getActiveSession();
    Session.saveSession(session, outState);
  }

  /**
   * Sends state changes to checkFbSession, like the anonymous callback in startFBLogin; the
   * statusCallback field holds an instance.
   */
  private class SessionStatusCallback implements Session.StatusCallback {
    @Override
    public void call(Session session, SessionState state, Exception exception) {
      checkFbSession(session, state, exception);
    }
  }
}
