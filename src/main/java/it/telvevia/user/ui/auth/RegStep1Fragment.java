/*
 * Runs the first registration screen. It collects name, surname, email, password twice, mobile
 * phone, convention code, city, birth date and gender, and can prefill some of them from a
 * Facebook profile. One Facebook Session stays active: onCreateView makes sure it exists,
 * startFBLogin opens it, and state changes reach checkFbSession, which loads the profile and
 * records the id and token that sendRegStep1 later adds to the request. The send button goes
 * through sendFormData, which runs the checks before sendRegStep1 posts JSON to the API. On an OK
 * answer the user id and credentials go to mSecurePrefs, the other fields go to mInSecurePrefs,
 * and the activity moves to the terms step.
 */
package it.telvevia.user.ui.auth;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import it.telvevia.user.AuthActivity;
import it.telvevia.user.R;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.ui.BaseFragment;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.validation.Validation;
import it.telvevia.user.util.validation.validator.EmailValidator;
import it.telvevia.user.util.validation.validator.MobilePhoneValidator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment
public class RegStep1Fragment extends BaseFragment {
    
    /**
     * Set only after a Facebook profile has been loaded; it decides whether sendRegStep1 adds the
     * Facebook id and token to the request body.
     */
    boolean isFacebook = false;

    /**
     * Filled in checkFbSession from the profile id and the session's access token, and read only
     * while isFacebook is true.
     */
    String facebook_user_id, facebook_access_token;
    
    /**
     * Used both for the session restore in onCreateView and for the first openForRead, so every
     * state change it receives is routed to checkFbSession.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();
    
    // oggetto per la validazione del form
    Validation formFields;
    
    // CAMPI form di registrazione
    @ViewById
    TextView txt_name; 
    @ViewById
    EditText txt_surname;
    @ViewById
    EditText txt_password; 
    @ViewById
    EditText txt_password2;
    @ViewById
    EditText txt_mobilephone; 
    @ViewById
    AutoCompleteTextView txt_email;
    @ViewById
    EditText txt_codeconv;
    /**
     * The selected position indexes form_entries_city_key in saveDataForNextStep, so the spinner
     * entries and that key array are expected to line up one to one.
     */
    @ViewById
    Spinner txt_city;
    @ViewById
    TextView txt_birthdate;
    /**
     * The selected position indexes form_entries_gender_key; a position outside that array is
     * stored as a blank gender.
     */
    @ViewById
    Spinner spn_gender;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Dismisses a loading dialog that may still be showing before the form is built.
        APITelvevia.hideLoadindProgressDlg();
        
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_reg_step1, container, false);
        
        // supporto al login con FB
        Session session = Session.getActiveSession();
        // Acts only when no session is active. A session saved by onSaveInstanceState is restored
        // first, otherwise a new one is created. Either one becomes the active session that
        // startFBLogin and the callbacks fetch later.
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(getActivity());
            }
            Session.setActiveSession(session);
        }
        
        return view;
    }
    
    @AfterViews
    public void setActionBar() {
        ((AuthActivity)this.getActivity()).setActionBarTitle(R.string.reg_step1_title);
    }
    
    @AfterViews
    public void startPrefs() {
        initPrefs();
    }
    
    @AfterViews
    public void setUI() {
        // Gives the email field completion suggestions from getEmailAddressAdapter for the hosting
        // activity.
        txt_email.setAdapter(getEmailAddressAdapter(getActivity()));
    }
    
    @AfterViews
    public void setBiggerFontOnFocus() {
    }
    
    @AfterViews
    public void readArguments() {
        Bundle bundle = getArguments();
        // controllo se deve partire con il login di Facebook oppure no
        if (bundle!=null){
            // A missing key counts as false, so the Facebook login starts on its own only when the
            // caller put the flag in the arguments.
            Boolean isFacebook = bundle.getBoolean("isFacebook",false);
            if (isFacebook) {
                this.startFBLogin();
            }
        } 
    }
    
    @Click(R.id.btn_facebook_registration)
    void startFBLogin() {
        // Without connectivity only the no-connection dialog is shown, and the session is left as
        // it is.
        if (!this.isConnected(getActivity())) {
            this.showDlgNoConnectivity();
        } else {
            Session session = Session.getActiveSession();
            // A session that was never opened nor closed, such as the one created in onCreateView,
            // is opened from this fragment with email and birthday permissions, and its result
            // reaches checkFbSession through statusCallback. An open or closed session goes
            // through openActiveSession instead, whose callback also ends in checkFbSession.
            if (!session.isOpened() && !session.isClosed()) {
                session.openForRead(new Session.OpenRequest(this)
                        .setPermissions(Arrays.asList("email","user_birthday"))
                        .setCallback(statusCallback));
            } else {
                Session.openActiveSession(getActivity(), true, new Session.StatusCallback() {
                    // callback when session changes state
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        checkFbSession();
                    }
                });
            }
        }
    }
        
    private void checkFbSession() {
        final Session session = Session.getActiveSession();
        // Any state but open is ignored, so the intermediate states reported to the callbacks send
        // no Graph request.
        if (session.isOpened()) {
            // If the session is open, make an API call to get user data
            // and define a new callback to handle the response
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // A null user means the profile request gave no user: only the response is
                        // logged and every field stays editable.
                        if (user != null) {
                            isFacebook = true;
                            facebook_user_id = user.getId();
                            facebook_access_token = session.getAccessToken();
                            
                            // Name and surname are filled from the profile and locked, so the
                            // registration carries the Facebook values.
                            txt_name.setText(user.getFirstName());
                            txt_name.setEnabled(false);
                            txt_name.setFocusable(false);
                            txt_surname.setText(user.getLastName());
                            txt_surname.setEnabled(false);
                            txt_surname.setFocusable(false);
                            
                            txt_email.requestFocus();
                            
                            // The email key is present only when the profile exposes it. In that
                            // case it is filled and locked too, and focus skips to the password,
                            // the first field the user still has to fill.
                            if (user.asMap().containsKey("email")) {
                                txt_email.setText(user.asMap().get("email").toString());
                                txt_email.setEnabled(false);
                                txt_email.setFocusable(false);
                                txt_password.requestFocus();
                            }
                        } else {
                            DebugLog.e(response.toString());
                        }
                    }
                }
            ).executeAsync();
        }
    }    
    
    @AfterViews
    public void setValidator() {
        // Each field is registered as required under its label, and email and mobile also get a
        // format validator. validate() in sendFormData checks them, and showErrorsDialog lists the
        // failures. Convention code, city and gender are not registered.
        formFields = new Validation(getActivity());
        
        formFields.addView(txt_name, getResources().getString(R.string.reg_step1_name),true);
        formFields.addView(txt_surname, getResources().getString(R.string.reg_step1_surname),true);
        // password
        formFields.addView(txt_password, getResources().getString(R.string.reg_step1_password),true);
        // email
        formFields.addView(txt_email, getResources().getString(R.string.reg_step1_email),true).addValidator(txt_email, new EmailValidator(getActivity()) );
        formFields.addView(txt_password2, getResources().getString(R.string.reg_step1_password2),true);
        formFields.addView(txt_mobilephone, getResources().getString(R.string.reg_step1_mobile),true).addValidator(txt_mobilephone, new MobilePhoneValidator(getActivity()) );
        // data di nascita obbligatoria
        formFields.addView(txt_birthdate, getResources().getString(R.string.reg_step2_birthdate),true);
    }
    
    @Click(R.id.btn_send_form)
    void sendFormData() {
        // The checks run in order and stop at the first failure: required and format rules, then a
        // password of at least six characters, then equal passwords. For example, "abc12" fails on
        // length before the two passwords are compared, and only input that passes all three is
        // sent.
        if (formFields.validate()) {
            if (txt_password.getText().length()<6) {
                showCrouton(this.getResources().getString(R.string.reg_step1_error_PasswordLength));
            }
            else {
                if ( ! txt_password.getText().toString().equals(txt_password2.getText().toString()) ) {
                    showCrouton(getResources().getString(R.string.reg_step1_error_PasswordsNotEqual));
                }
                else {
                    sendRegStep1();
                }
            }
                
        }
        else {
            // disegna gli errori in un piccola finestra modale
            formFields.showErrorsDialog(getActivity());
        }
    }
  
    
    /*
     * DATE PICKER
     */
    
    @Click(R.id.txt_birthdate)
    void showBirthDateDialog() {
        // The dialog gets the birth date view itself, so the chosen date is written straight back
        // into the form.
        Step1DatePickerFragment newFragment = new Step1DatePickerFragment();
        newFragment.setTxtBirthdate(txt_birthdate);
        newFragment.show(getFragmentManager(), "datePicker");
    }
    
    /**
     * Edits the birth date field of the screen beneath. The reference is handed over by
     * showBirthDateDialog before show and dropped in onDestroyView.
     */
    public static class Step1DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        TextView txt_birthdate;
        
        public TextView getTxtBirthdate() {
            return txt_birthdate;
        }

        public void setTxtBirthdate(TextView txt_birthdate) {
            this.txt_birthdate = txt_birthdate;
        }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // Recreated by the system (e.g. after a rotation) the dialog has lost the field it was
        // given: it is the birth date field of the screen beneath.
        if (txt_birthdate == null)
            txt_birthdate = (TextView) getActivity().findViewById(R.id.txt_birthdate);

        // Use the date eighteen years ago as the default date in the picker
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -18);
    
        // An empty field leaves the calendar eighteen years back. A filled one is parsed with the
        // reg_step2_birthdate_format pattern, and a parse failure also leaves it eighteen years back.
        if (txt_birthdate.getText().toString()==null || ( txt_birthdate.getText().toString().length()<=0 ) ) {
            // nothing
        }
        else {
            DateFormat df = new SimpleDateFormat(getString(R.string.reg_step2_birthdate_format));// Format of the date defined in the input String
            try {
                c.setTime(df.parse(txt_birthdate.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        
        // Calendar months are zero-based, as DatePickerDialog expects them; onDateSet adds one
        // back when it writes the text.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        
        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // Capping the picker at the current time keeps future birth dates from being chosen.
        dialog.getDatePicker().setMaxDate(new Date().getTime());     
        return dialog;
    }
    
    @Override
    public void onDestroyView()
    {
        // Drops the view reference when the dialog's view is torn down, so the dialog no longer
        // points at the form.
        txt_birthdate = null;
        super.onDestroyView();
    }
    
    /**
     * Writes day/month/year without leading zeros. For example, day 5, month 2 (zero-based, so
     * March) and year 1990 give "5/3/1990". onCreateDialog and conversionISODate parse this text
     * with reg_step2_birthdate_format, so that pattern has to accept it.
     */
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Do something with the date chosen by the user
            txt_birthdate.setText(String.valueOf(day) + "/" + String.valueOf(month + 1) + "/"
                    + String.valueOf(year));
        }
    }
    
    /**
     * Parses the text with the display pattern and reformats it as yyyy-MM-dd; for example,
     * "5/3/1990" under a day/month/year pattern becomes "1990-03-05". A parse failure is only
     * printed and leaves date null.
     */
    private String conversionISODate(String italian_date) {
        // convert format of the date to ISO
        SimpleDateFormat form = new SimpleDateFormat(getString(R.string.reg_step2_birthdate_format));
        Date date = null; // your Date Object
        try {
            date = form.parse(italian_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd");
        return postFormater.format(date);
    }
    
    /*
     * restituisce l'eta' in anni in base alla data di compleanno
     * dateOfBirth deve essere in formato ISO 8601 (AAAA-MM-GG).
     */
    private int getAge(String dateOfBirth) {

        // Stays 0 when a date fails to parse, since the exception is only printed.
        int age = 0;
        try {
            Calendar cal1 = new GregorianCalendar();
            Calendar cal2 = new GregorianCalendar();
            Calendar Today = Calendar.getInstance();
            // formatter
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            
            int factor = 0;
            Date date1 = format.parse(dateOfBirth);
            // Formatting today and parsing it back drops the time of day, so both calendars hold
            // plain dates.
            Date date2 = format.parse(format.format(Today.getTime()));
            cal1.setTime(date1);
            cal2.setTime(date2);
            // One year is subtracted while today's day of year is still before the birth day of
            // year. For example, born 1990-03-05 gives 2020-1990-1 = 29 on 2020-03-01 and 30 on
            // 2020-03-05.
            if (cal2.get(Calendar.DAY_OF_YEAR) < cal1.get(Calendar.DAY_OF_YEAR)) {
                factor = -1;
            }
            age = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR) + factor;
            DebugLog.d("birthdate: "+ dateOfBirth +" ("+date1+"), Age: "+age);
            
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        return age;
    }
    
    /*
     * verifica che l'utente sia maggiorenne in base alla data di nascita
     */
    private Boolean CheckAgeRestriction() {
        // controllo la data di nascita
        String birthdate = this.conversionISODate(txt_birthdate.getText().toString());
        
        // The field is converted to ISO and the age compared with 18: a seventeen-year-old gives
        // false, and eighteen or more gives true.
        if (this.getAge(birthdate)<18) {
            return false;
        }
        return true;
    }

    private void sendRegStep1() {
        if (!this.isConnected(getActivity())) {
            this.showDlgNoConnectivity();
        } else {
                
            // creo il JSON da inviare
            JsonObject json = new JsonObject();
            // Only these five fields go into the body. Convention code, city, birth date and
            // gender are saved locally for later steps after an OK answer.
            json.addProperty("Name", txt_name.getText().toString());
            json.addProperty("Surname", txt_surname.getText().toString());
            json.addProperty("Email", txt_email.getText().toString());
            json.addProperty("Password", txt_password.getText().toString());
            json.addProperty("Phone", txt_mobilephone.getText().toString());
            // if and only if the user wants to register via FB
            if (isFacebook) {
                // The Facebook id and token let the server tie the new account to the profile that
                // prefilled the form.
                json.addProperty("IDFacebook", facebook_user_id);
                json.addProperty("AccessTokenFacebook", facebook_access_token);
            }
            
            // invia via ION
            APITelvevia.showLoadindProgressDlg(getActivity());
            
            // The endpoint is the environment's API domain followed by the step-one path resource.
            String api_url = Environment.getApiDomain(getActivity()) + getResources().getString(R.string.api_reg_registeruser_step1);
            
            // Each call carries the app version header. The answer is read as a JsonObject
            // together with its headers, so the HTTP status can pick the branch below.
            Ion.with(getActivity(), api_url).setHeader("X-Telvevia", getVersionHTTPHeader())
                .setJsonObjectBody(json)
                // return a JsonObject
                .asJsonObject().withResponse().setCallback(new FutureCallback<com.koushikdutta.ion.Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, com.koushikdutta.ion.Response<JsonObject> result) {
                            // The progress dialog is closed first, whatever the outcome.
                            APITelvevia.hideLoadindProgressDlg();
                            
                            // With no response object (no answer), the generic error is shown.
                            if (result==null)
                                showCrouton(getResources().getString(R.string.error_ws_default));
                            else {
                                DebugLog.d("Header: " + result.getHeaders().getResponseCode());
                                
                                switch (result.getHeaders().getResponseCode()) {
                                    case HttpResponseCode.STATUS_OK:
                                        // Even with status OK, a non-null exception means the call
                                        // or the JSON reading failed, so only the generic error is
                                        // shown and nothing is saved.
                                        if (e != null) {    // errore in chiamata connessione
                                            showCrouton(getResources().getString(R.string.error_ws_default));
                                            DebugLog.e(e.getMessage());
                                            e.printStackTrace();
                                        } else {
                                            DebugLog.i("JSON: "+String.valueOf(result.getResult()));
                                            // The Value property of the answer carries the new
                                            // user id.
                                            String prg_user_id = result.getResult().get("Value").getAsString();
                                            
                                            // REG_STEP_DONE set to 1 marks step one as finished.
                                            // Each secure entry is committed on its own.
                                            mSecurePrefs.edit().putInt("REG_STEP_DONE", 1).commit();
                                            
                                            // salvo l'ID di utenza
                                            mSecurePrefs.edit().putString("prefs_userid",prg_user_id).commit();
                                            // salvo la mail e la password
                                            mSecurePrefs.edit().putString("prefs_email_temp",txt_email.getText().toString()).commit();
                                            // Email and password are kept under temporary keys
                                            // next to the user id.
                                            mSecurePrefs.edit().putString("prefs_pwd_temp",txt_password.getText().toString()).commit();
                                            // Runs before the activity switches fragment, while
                                            // the views still hold the entered values.
                                            saveDataForNextStep();
                                            // call the activity and set next step fragment
                                            ((AuthActivity) getActivity()).setRegFragmentStepTOS();
                                        }
                                        break;
                                        
                                    case HttpResponseCode.STATUS_UNAUTHORIZED:
                                    case HttpResponseCode.STATUS_FORBIDDEN:
                                        // quale errore ha ricevuto la API ?
                                        // Without a JSON body or a Message the generic error is shown.
                                        if (result.getResult() == null || !result.getResult().has("Message")) {
                                            showCrouton(getResources().getString(R.string.error_ws_default));
                                            break;
                                        }
                                        // Message holds an error code, and the text shown is the
                                        // string resource named error_api_ plus that code; for
                                        // example, a code 12 looks up error_api_12.
                                        String error_code = result.getResult().get("Message").getAsString();
                                        // cerca nelle strings.xml il relativo testo da visualizzare in base al valore CODE
                                        String error_message = getStringResourceByName("error_api_" + error_code);
                                        showCrouton(error_message);
                                        break;
                                        
                                    // Any other status, such as a server error, gets the generic
                                    // error text.
                                    default:
                                        showCrouton(getResources().getString(R.string.error_ws_default));
                                        break;
                                }
                            }
                        } // end onCompleted
                    }); // end setCallback
        }
     }
        
        
    /*
     * salva su shared le informazioni da riutilizzare negli step successivi
     */
    private void saveDataForNextStep() {
        // salvo in preferences i dati da riutilizzare negli step successivi
        SharedPreferences.Editor editor = mInSecurePrefs.edit();
        
        // An empty convention code is stored as an empty string.
        String value = txt_codeconv.getText().toString();
        if (value==null || ( value.length()<=0 ) ) value="";
        editor.putString("ConventionCode", value); //chiave=valore
        
        // CITY: prende il valore in base alla posizione selezionata nello spinner
        String[] city_key = getResources().getStringArray(R.array.form_entries_city_key);
        // The spinner position picks a key that is parsed as an int; for example, position 2
        // stores the third key of form_entries_city_key.
        editor.putInt("CityId", Integer.valueOf(city_key[txt_city.getSelectedItemPosition()]));
        
        // BIRTHDATE
        String value_date = txt_birthdate.getText().toString();
        if (value_date==null || ( value_date.length()<=0 ) ) value_date=" ";
        // The birth date is stored in ISO form under BirthDate, the key the later steps read.
        editor.putString("BirthDate", this.conversionISODate(value_date)); //chiave=valore
        
        // GENDER
        int gender_spinner_selected_value = spn_gender.getSelectedItemPosition();
        String[] gender_key = getResources().getStringArray(R.array.form_entries_gender_key);
        // A position outside the key array, such as -1 with nothing selected, and an empty key
        // both store a single space.
        if (gender_spinner_selected_value>=0 && gender_spinner_selected_value<gender_key.length) {
            String gender_value = gender_key[spn_gender.getSelectedItemPosition()];
            if (gender_value.isEmpty()) gender_value = " ";
            editor.putString("Gender", gender_value); 
        } else {
            editor.putString("Gender", " ");
        }
        // All four keys are written to mInSecurePrefs in a single commit.
        editor.commit();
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
        // Passes the Facebook login result to the active session; this is how an openForRead
        // started from this fragment completes and reaches statusCallback.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Saves the session state so onCreateView can restore it when the fragment is recreated.
        Session.saveSession(session, outState);
    }
    
    /**
     * Sends every state change to checkFbSession, which acts only once the session is open.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            checkFbSession();
        }
    }
    
}
