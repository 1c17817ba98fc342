/*
 * Runs the last sign-up screen: the user types the SMS code and sets two consent switches, and on
 * submit two requests go out one after the other. The first sends the user id, the activation code
 * and profile values read from the default SharedPreferences. On a 200 it stores the returned
 * token and progress marker 2 in mSecurePrefs, then starts the second request. The second sends
 * the consent flags, overwrites the token, stores marker 3 and asks AuthActivity to show the
 * post-registration fragment. Both requests share the loading dialog, mSecurePrefs and the same
 * status-code handling, and form validation must pass before the first one is sent.
 */
package it.telvevia.user.ui.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.AuthActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaTermsActivity_;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.ui.BaseFragment;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.validation.Validation;
import it.telvevia.user.util.validation.validator.IntegerValidator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_reg_steptos)
public class RegStepTOSFragment extends BaseFragment {

    /**
     * Bound by field name to the view id of the same name.
     */
    @ViewById
    TextView txtTosTop;
    @ViewById
    EditText txt_smscode;

    private ToggleButton promo_accept_switch, personal_accept_switch;

    /**
     * Each of the three labels opens the same terms activity and passes it a different URL and
     * TITLE pair from resources.
     */
    @Click(R.id.termsOfServiceLabel_1)
    void openTermsActitivy1() {
        Intent i = new Intent(getActivity(), TelveviaTermsActivity_.class);
        i.putExtra("URL", getResources().getString(R.string.condizioni_web_url));
        i.putExtra("TITLE", getResources().getString(R.string.condizioni_title));
        startActivity(i);
    }

    @Click(R.id.termsOfServiceLabel_2)
    void openTermsActivity2() {
        Intent i = new Intent(getActivity(), TelveviaTermsActivity_.class);
        i.putExtra("URL", getResources().getString(R.string.regolamento_web_url));
        i.putExtra("TITLE", getResources().getString(R.string.regolamento_title));
        startActivity(i);
    }

    @Click(R.id.termsOfServiceLabel_3)
    void openTermsActivity3() {
        Intent i = new Intent(getActivity(), TelveviaTermsActivity_.class);
        i.putExtra("URL", getResources().getString(R.string.privacy_web_url));
        i.putExtra("TITLE", getResources().getString(R.string.privacy_title));
        startActivity(i);
    }

    @ViewById
    ViewGroup layout_tos1, layout_tos2, layout_tos3;

    /**
     * Built in setUI and read in showRegistration, so a click can only be handled after the views
     * are bound.
     */
    Validation formFields;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public RegStepTOSFragment() {}

    @AfterViews
    public void startPrefs() {
        initPrefs();
    }


    @AfterViews
    public void setActionBar() {
        ((AuthActivity) getActivity()).setActionBarTitle(R.string.reg_stepTOS_title);
    }

    @AfterViews
    public void setUI() {

        // Because the search runs from the activity root, these ids must be unique in the whole
        // activity layout, not just in this fragment.
        promo_accept_switch = (ToggleButton)getActivity().findViewById(R.id.promo_accept_switch);
        personal_accept_switch = (ToggleButton)getActivity().findViewById(R.id.personal_accept_switch);

        // Enlarges the code field while it has focus; setTextSize(float) takes scaled pixels, so
        // this switches between 18sp and 16sp.
        txt_smscode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    txt_smscode.setTextSize(18);
                } else {
                    txt_smscode.setTextSize(16);
                }
            }
        });

        // Holds the fields to be checked; the SMS code field is the only one added here.
        formFields = new Validation(getActivity()); //lista dei campi alla quale aggiungiamo i componenti

        // Registers the SMS code field under its visible label with an IntegerValidator, so
        // validate() runs that check on the field's text.
        formFields.addView(txt_smscode, getResources().getString(R.string.reg_step2_smscode), true)
                .addValidator(txt_smscode, new IntegerValidator(getActivity()));

        // default values for checkboxes
        personal_accept_switch.setChecked(false);
        promo_accept_switch.setChecked(false);
    }

    @Click(R.id.btn_registration)
    void showRegistration() {
        // Nothing is sent while validation fails; the collected errors are shown in a dialog
        // instead.
        if (formFields.validate()) {
            sendRegStepTOS();
        } else {
            formFields.showErrorsDialog(getActivity());
        }
    }

    // -------------------------------------------------------------------
    // Web service
    // -------------------------------------------------------------------
    private void sendRegStepTOS() {
        JsonObject json = new JsonObject();
        // UserIDCrypt falls back to an empty string when no user id was saved.
        json.addProperty("UserIDCrypt", mSecurePrefs.getString("prefs_userid", ""));
        // A saved activation code takes priority; the code typed in txt_smscode is used only when
        // prefs_activationcode is absent.
        json.addProperty("ActivationCode", mSecurePrefs.getString("prefs_activationcode", txt_smscode.getText().toString()));
        // Adds ConventionCode, CityId, BirthDate and Gender to the same object before it is sent.
        json = fillWithSavedValues(json);

        DebugLog.i("json: " + json);

        // The dialog is hidden first thing in the callback, so it closes on every outcome,
        // including no response.
        APITelvevia.showLoadindProgressDlg(getActivity());
        String api_url = Environment.getApiDomain(getActivity()) + getResources().getString(R.string.api_reg_registeruser_step2);
        // Sends json as the request body with the version header and parses the reply as a
        // JsonObject. withResponse keeps the headers so the status code can be read.
        Ion.with(getActivity(), api_url)
                .setHeader("X-Telvevia", getVersionHTTPHeader())
                .setJsonObjectBody(json)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        APITelvevia.hideLoadindProgressDlg();
                        // With a null result (no answer) the generic error is shown.
                        if (result == null)
                            showCrouton(getResources().getString(R.string.error_ws_default));
                        else {
                            DebugLog.d("Header: " + result.getHeaders().getResponseCode());
                            // The HTTP status decides the branch, checked before Ion's exception.
                            switch (result.getHeaders().getResponseCode()) {
                                case HttpResponseCode.STATUS_OK:
                                    // Even with a 200, a non-null exception is treated as a
                                    // failure and shows the generic error.
                                    if (e == null) {
                                        // The token is the string in the response's "Value" field.
                                        String user_token = result.getResult().get("Value").getAsString();

                                        // salvo il REG_STEP_id fatto nelle prefs
                                        mSecurePrefs.edit().putInt("REG_STEP_DONE", 2).commit();
                                        // salvo user_token in sicure_prefs
                                        mSecurePrefs.edit().putString("prefs_usertoken", user_token).commit();

                                        // Step 3 starts only after the step 2 token and progress
                                        // marker have been committed, and only while the user is
                                        // still on this screen.
                                        if (getActivity() != null)
                                            sendRegStep3(); // richiamo lo step 3
                                    } else {
                                        // The message is always the generic one; the exception
                                        // text goes only to the log.
                                        String error = getResources().getString(R.string.error_ws_default);
                                        showCrouton(error);
                                        DebugLog.e(e.getMessage());
                                        e.printStackTrace();
                                    }
                                    break;
                                // 401 and 403 share one handler.
                                case HttpResponseCode.STATUS_UNAUTHORIZED:
                                case HttpResponseCode.STATUS_FORBIDDEN:
                                    // 401/403 bodies carry an error code in "Message" that is
                                    // turned into a resource name, e.g. code 7 looks up
                                    // "error_api_7". Without a body or a Message the generic
                                    // error is shown.
                                    if (result.getResult() == null || !result.getResult().has("Message")) {
                                        showCrouton(getResources().getString(R.string.error_ws_default));
                                        break;
                                    }
                                    String error_code = result.getResult().get("Message").getAsString();
                                    String error_message = getStringResourceByName("error_api_" + error_code);
                                    // In step 2 the mapped message appears in a dialog titled
                                    // "Errore:".
                                    showAlertDialog("Errore:", error_message);
                                    break;
                                // A 404 is handled the same as any other unlisted status.
                                case HttpResponseCode.STATUS_NOT_FOUND:
                                default:
                                    showCrouton(getResources().getString(R.string.error_ws_default));
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * Called only after step 2 succeeds, so prefs_usertoken already holds the step 2 token when
     * this request is built.
     */
    private void sendRegStep3() {
        JsonObject json = new JsonObject();
        json.addProperty("UserIDCrypt", mSecurePrefs.getString("prefs_userid", ""));
        // Uses the same fallback as step 2: a saved activation code wins over the typed one.
        json.addProperty("ActivationCode", mSecurePrefs.getString("prefs_activationcode", txt_smscode.getText().toString()));
        // The promo switch maps to AcceptPrivacy1 and the personal-data switch to AcceptPrivacy2,
        // each sent as 1 when checked and 0 otherwise; both start unchecked in setUI.
        json.addProperty("AcceptPrivacy1", promo_accept_switch.isChecked() ? 1 : 0);
        json.addProperty("AcceptPrivacy2", personal_accept_switch.isChecked() ? 1 : 0);

        DebugLog.i("json: " + json);

        // A new loading dialog is shown for this request; step 2's dialog was hidden before this
        // method was called.
        APITelvevia.showLoadindProgressDlg(getActivity());
        String api_url = Environment.getApiDomain(getActivity()) + getResources().getString(R.string.api_reg_registeruser_step3);
        Ion.with(getActivity(), api_url)
                .setHeader("X-Telvevia", getVersionHTTPHeader())
                .setJsonObjectBody(json)
                .asJsonObject()
                .withResponse()
                .setCallback(new FutureCallback<Response<JsonObject>>() {
                    @Override
                    public void onCompleted(Exception e, Response<JsonObject> result) {
                        APITelvevia.hideLoadindProgressDlg();
                        if (result == null)
                            showCrouton(getResources().getString(R.string.error_ws_default));
                        else {
                            DebugLog.d("Header: " + result.getHeaders().getResponseCode());
                            switch (result.getHeaders().getResponseCode()) {
                                case HttpResponseCode.STATUS_OK:
                                    if (e == null) {
                                        // This token replaces the one saved in step 2 under the
                                        // same key.
                                        String user_token = result.getResult().get("Value").getAsString();

                                        // salvo il REG_STEP_id fatto nelle prefs
                                        mSecurePrefs.edit().putInt("REG_STEP_DONE", 3).commit();
                                        // salvo user_token in sicure_prefs
                                        mSecurePrefs.edit().putString("prefs_usertoken", user_token).commit();

                                        // go to next fragment, if the user is still on this screen
                                        if (getActivity() != null)
                                            ((AuthActivity) getActivity()).setFragmentPostRegistration();
                                    } else {
                                        String error = getResources().getString(R.string.error_ws_default);
                                        showCrouton(error);
                                        DebugLog.e(e.getMessage());
                                        e.printStackTrace();
                                    }
                                    break;
                                case HttpResponseCode.STATUS_UNAUTHORIZED:
                                case HttpResponseCode.STATUS_FORBIDDEN:
                                    // Same body check as in step 2: without a body or a Message
                                    // field the generic error is shown.
                                    if (result.getResult() == null || !result.getResult().has("Message")) {
                                        showCrouton(getResources().getString(R.string.error_ws_default));
                                        break;
                                    }
                                    String error_code = result.getResult().get("Message").getAsString();
                                    String error_message = getStringResourceByName("error_api_" + error_code);
                                    // Unlike step 2, the mapped message appears as a long Toast,
                                    // not a dialog.
                                    Toast.makeText(getActivity(), error_message, Toast.LENGTH_LONG).show();
                                    break;
                                case HttpResponseCode.STATUS_NOT_FOUND:
                                default:
                                    showCrouton(getResources().getString(R.string.error_ws_default));
                                    break;
                            }
                        }
                    }
                });
    }

    /**
     * utility per recuperare da SharedPreference i valori salvati
     */
    private JsonObject fillWithSavedValues(JsonObject json) {
        // A null argument is returned unchanged, without reading any preferences.
        if (json != null) {
            // These values come from the app's default SharedPreferences, not from mSecurePrefs.
            SharedPreferences sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String ConventionCode = sharedPreferences.getString("ConventionCode", "");
            // Missing values fall back to CityId 1, a single-space BirthDate, an empty
            // ConventionCode and the reg_step2_gender string for Gender.
            int CityId = sharedPreferences.getInt("CityId", 1);
            String BirthDate = sharedPreferences.getString("BirthDate", " ");
            String Gender = sharedPreferences.getString("Gender", getString(R.string.reg_step2_gender)); // default se non specificato

            json.addProperty("ConventionCode", ConventionCode);
            json.addProperty("CityId", CityId);
            json.addProperty("BirthDate", BirthDate);
            json.addProperty("Gender", Gender);
        }
        // Returns the same object it was given, now with four more properties.
        return json;
    }

}
