/*
 * Lets a signed-in user view and edit their profile. Once the views are bound, the profile is
 * fetched with the session token and copied into the text fields and spinners. Pressing OK
 * validates the form, requires the birth date to give an age of at least 18, and then sends the
 * edited values back. Each server call sends a JSON body through Ion with the version header,
 * shows a progress dialog while pending and branches on the HTTP status; a 403 on save or account
 * deletion refreshes the session token and repeats the same call. Phone and password changes
 * happen on separate screens, and the birth date is picked in a dialog that writes into the static
 * txt_birthdate view.
 */
package it.telvevia.user.activity.profile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.JsonUtil;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;
import it.telvevia.user.util.validation.Validation;
import it.telvevia.user.util.validation.validator.EmailValidator;
import it.telvevia.user.util.validation.validator.MobilePhoneValidator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class EditProfileActivity extends BaseFragmentActivity {
    /**
     * This is the only request code the activity starts another screen with, and onActivityResult
     * ignores results that carry any other code.
     */
    static int REQUEST_CHANGE_PHONE = 1;

    @ViewById EditText txt_mobilephone;
    @ViewById TextView txt_name;
    @ViewById EditText txt_surname;
    @ViewById AutoCompleteTextView txt_email;
    @ViewById EditText txt_password;
    /**
     * Static so the nested static DatePickerFragment can read and write it without a reference to
     * the activity; it holds the view from whichever instance bound it last.
     */
    @ViewById static TextView txt_birthdate;
    @ViewById EditText txt_cap;
    @ViewById Spinner spn_city;
    @ViewById Spinner spn_gender;

    /**
     * When true, setProfileValues sends new_phone as Phone; when false the Phone key is left out
     * of the update entirely.
     */
    private Boolean PhoneChanged = false;

    private String new_phone;
    private String new_password;

    //Form data validator
    Validation formFields;

    /**
     * Assigned in onCreate and used again in onResume, so it must be set before the activity
     * resumes.
     */
    Tracker tracker;

    /**
     * Opens the phone change screen. Its result comes back in onActivityResult under
     * REQUEST_CHANGE_PHONE.
     */
    @Click(R.id.txt_mobilephone)
    void changeMobilePhone() {
        // When isConnected reports no connection the tap is simply ignored, with no message in
        // this method.
        if(isConnected(getBaseContext())) {
            Intent intent = new Intent(this, ChangePhoneActivity_.class);
            startActivityForResult(intent, REQUEST_CHANGE_PHONE);
        }
    }

    /**
     * Started without a request code, so this screen gets no result back and the password field
     * keeps its masked placeholder afterwards.
     */
    @Click(R.id.txt_password)
    void setPassword() {
        if(isConnected(getBaseContext())) {
            Intent intent = new Intent(this, ChangePasswordActivity_.class);
            startActivity(intent);
        }
    }

    /**
     * Only the positive button reaches deleteAccountWs. The negative button has no listener, so it
     * just closes the dialog.
     */
    @Click(R.id.btn_delete_account)
    void deleteAccount() {
        if(isConnected(getBaseContext())) {
            // Wrapping the context in AppBaseTheme styles the dialog with that theme rather than
            // with the activity's own.
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppBaseTheme))
                    .setMessage(getResources().getString(R.string.dialog_delete_account_message))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            deleteAccountWs();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Sends the session token to the delete-account endpoint and logs the user out on a clean 200.
     * On 403 it refreshes the session token and passes a callable that calls this method again, so
     * the deletion is retried with the new token. Connectivity is checked again here because that
     * retry enters directly rather than through deleteAccount.
     */
    void deleteAccountWs(){
        if(isConnected(getBaseContext())) {


            JsonObject json = new JsonObject();
            json.addProperty("SessionToken", getSessionToken());

            showLoadindProgressDlg();

            // The full URL is the environment's API domain followed by the endpoint path taken
            // from string resources.
            String api_url = Environment.getApiDomain(EditProfileActivity.this) + getResources().getString(R.string.api_user_deleteaccount);

            Ion.with(this).load(api_url)
                    .setHeader("X-Telvevia", getVersionHTTPHeader())
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            // The dialog is hidden first on every outcome; the later hide calls
                            // inside the cases repeat this.
                            hideLoadindProgressDlg();
                            // A null response means no HTTP answer came back, and it is reported
                            // with the same default error as an unexpected status.
                            if (result != null) {
                                DebugLog.d("Header: " + result.getHeaders().getResponseCode());
                                switch (result.getHeaders().getResponseCode()) {
                                    case HttpResponseCode.STATUS_NO_CONTENT: //No news
                                        hideLoadindProgressDlg();
                                        break;
                                    case HttpResponseCode.STATUS_OK: // ok
                                        // A 200 status that arrives together with an exception
                                        // counts as a failure, so logout happens only when the
                                        // request also completed without an error.
                                        if (e != null) {
                                            showCrouton(getResources().getString(R.string.error_ws_default));
                                            DebugLog.e(e.getMessage());
                                            e.printStackTrace();
                                            return;
                                        }
                                        hideLoadindProgressDlg();
                                        logout();
                                        break;
                                    case HttpResponseCode.STATUS_UNAUTHORIZED: // access token non valido
                                        showCrouton("Errore di accesso");
                                        break;
                                    case HttpResponseCode.STATUS_FORBIDDEN: // session token scaduto
                                        // After refreshSessionToken has obtained a new token, the
                                        // callable reruns the whole deletion. getActualActivity
                                        // and getDeviceToken come from the base activity.
                                        Callable<Void> callable = new Callable<Void>() {
                                            @Override
                                            public Void call() {
                                                deleteAccountWs();
                                                return null;
                                            }
                                        };
                                        APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callable);
                                        break;
                                    default:
                                        showCrouton(getResources().getString(R.string.error_ws_default));
                                        break;
                                }
                            } else {
                                showCrouton(getResources().getString(R.string.error_ws_default));
                            }
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

        // The annotation names no layout, so the layout is set here. The generated subclass binds
        // the @ViewById fields and runs the @AfterViews methods once setContentView returns, so
        // those fields are null before this line.
        setContentView(R.layout.activity_profile_edit);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));

        // The view hit is sent once per creation, so a recreated activity, for example after
        // rotation, sends another one.
        tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.AppViewBuilder().build());

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so that analytics sees when this screen becomes
        // visible and when it stops being visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getClass returns the running class, which is the generated subclass, so the screen name
        // recorded is EditProfileActivity_.
        tracker.set("screen_name", this.getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * The real password is never loaded. Html.fromHtml turns the br tag into a line break and the
     * small tag into a smaller caption under the mask, and tapping the field opens the
     * change-password screen.
     */
    @AfterViews
    public void setUI() {

        String htmlText = "**********"+"<br><small>"+"Cambia Password"+"</small>";
        txt_password.setText(Html.fromHtml(htmlText));
    }

    /**
     * Every context this activity uses goes through CalligraphyContextWrapper, which is given the
     * fontPath attribute to read from views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    /**
     * The checks run in order: connection, then the field validators registered in setValidator,
     * then the age check. A validation failure opens an error dialog, an age under 18 shows a
     * crouton, and the form is sent only when all checks pass.
     */
    @Click(R.id.btn_ok)
    void sendFormData() {
        if (isConnected(getBaseContext())) {
            if (formFields.validate()) {
                if (!CheckAgeRestriction()) {
                    showCrouton(getResources().getString(R.string.reg_step2_error_AgeRestriction));
                }else {
                    setProfileValues();
                }
            }
            else {
                formFields.showErrorsDialog(this);
            }
        }
    }

    /**
     * The action bar's up arrow behaves exactly like the cancel button and ends the screen with
     * RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_value;
        switch (item.getItemId()) {
            case android.R.id.home:
                btn_cancel();
                ret_value = true;
                break;

            default:
                ret_value = super.onOptionsItemSelected(item);
                break;
        }
        return ret_value;
    }

    /**
     * A RESULT_OK from the phone screen puts its newPhone extra into the field. A cancelled result
     * or any other request code leaves the field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // are we handling the intent we expect?
        if (requestCode == REQUEST_CHANGE_PHONE) {
            if (resultCode == RESULT_OK){
                txt_mobilephone.setText(data.getStringExtra("newPhone"));
            }
        }
    }

    /**
     * Ends the screen with RESULT_CANCELED so the caller can tell that nothing was saved.
     */
    @Click(R.id.btn_cancel)
    void btn_cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Name, surname, email and phone are registered as required, and email and phone also get
     * format validators. Birth date, txt_cap, city and gender are not registered; the birth date
     * is checked separately by CheckAgeRestriction when the form is sent.
     */
    @AfterViews
    public void setValidator() {
        formFields = new Validation(this);

        formFields.addView(txt_name, getResources().getString(R.string.reg_step1_name), true);
        formFields.addView(txt_surname, getResources().getString(R.string.reg_step1_surname), true);
        formFields.addView(txt_email, getResources().getString(R.string.reg_step1_email), true)
                .addValidator(txt_email, new EmailValidator(this));
        formFields.addView(txt_mobilephone, getResources().getString(R.string.reg_step1_mobile), true)
                .addValidator(txt_mobilephone, new MobilePhoneValidator(this));
    }

    /**
     * Turns day/month/year text into year-month-day. Parsing accepts unpadded numbers, so day 5 of
     * month 3 written as 5/3/YYYY becomes YYYY-03-05. Empty or unparseable input prints the
     * exception and returns an empty string, which is then sent as BirthDate and makes getAge
     * return 0.
     */
    private String conversionISODate(String italian_date) {
        SimpleDateFormat form = new SimpleDateFormat("dd/MM/yyyy");
        Date date = null;
        try {
            date = form.parse(italian_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            return "";
        }
        SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd");
        return postFormater.format(date);
    }

    /**
     * Turns the server's date-time text into day/month/year for display, so a value for day 5 of
     * month 3 shows as 05/03/YYYY. Parsing stops after the seconds, so any trailing text is
     * ignored, and an unparseable value gives an empty string.
     */
    private String conversionISODate2(String iso_date) {
        SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = null;
        try {
            date = form.parse(iso_date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            return "";
        }
        SimpleDateFormat postFormater = new SimpleDateFormat("dd/MM/yyyy");
        return postFormater.format(date);
    }

    /**
     * Runs once the views are bound, so the form is filled from the server each time the activity
     * is created.
     */
    @AfterViews
    void setProfileInfo() {
        getProfile(getSessionToken());
    }

    /**
     * Builds the Profile object from the current form and sends it with the session token. On a
     * clean 200 it returns RESULT_OK and closes the screen. On 403 it refreshes the token and
     * calls itself again, which rereads the form at the moment of the retry.
     */
    private void setProfileValues(){
        if (isConnected(getBaseContext())) {
            JsonObject json = new JsonObject();
            json.addProperty("SessionToken", getSessionToken());

            JsonObject json_profile = new JsonObject();
            json_profile.addProperty("Name", txt_name.getText().toString());
            json_profile.addProperty("Surname", txt_surname.getText().toString());
            json_profile.addProperty("Email", txt_email.getText().toString());

            if (PhoneChanged) {
                json_profile.addProperty("Phone", new_phone);
            }

            // The spinner position indexes the parallel key array, so position 2 sends the integer
            // parsed from the third key. Each city key must therefore be numeric text, or
            // Integer.valueOf throws NumberFormatException.
            String[] city_key = getResources().getStringArray(R.array.form_entries_city_key);
            json_profile.addProperty("CityId", Integer.valueOf(city_key[spn_city.getSelectedItemPosition()]));

            String[] gender_key = getResources().getStringArray(R.array.form_entries_gender_key);
            String gender = gender_key[spn_gender.getSelectedItemPosition()];
            // An empty gender key is sent as a single space instead of an empty string.
            if (gender.isEmpty()) {
                gender = " ";
            }

            json_profile.addProperty("Gender", gender);
            json_profile.addProperty("CAP", txt_cap.getText().toString());
            // The field holds day/month/year, as written by the picker or by getProfile, and is
            // sent as year-month-day, or as an empty string if it cannot be parsed.
            json_profile.addProperty("BirthDate", conversionISODate(txt_birthdate.getText().toString()));

            json.add("Profile", json_profile);
            DebugLog.d(json_profile.toString());
            showLoadindProgressDlg();

            String api_url = Environment.getApiDomain(EditProfileActivity.this) + getResources().getString(R.string.api_user_editprofile);

            Ion.with(this).load(api_url)
                    .setHeader("X-Telvevia", getVersionHTTPHeader())
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            hideLoadindProgressDlg();
                            if (result != null) {
                                DebugLog.d("Header: " + result.getHeaders().getResponseCode());
                                switch (result.getHeaders().getResponseCode()) {
                                    case HttpResponseCode.STATUS_NO_CONTENT: //No news
                                        DebugLog.d("No news good news!");
                                        break;
                                    case HttpResponseCode.STATUS_OK: // ok
                                        if (e != null) {
                                            showCrouton(getResources().getString(R.string.error_ws_default));
                                            DebugLog.e(e.getMessage());
                                            e.printStackTrace();
                                            return;
                                        }
                                        hideLoadindProgressDlg();
                                        setResult(RESULT_OK);
                                        finish();
                                        break;
                                    case HttpResponseCode.STATUS_UNAUTHORIZED: // access token non valido
                                        showCrouton("Errore di accesso");
                                        break;
                                    case HttpResponseCode.STATUS_FORBIDDEN: // session token scaduto
                                        Callable<Void> callable = new Callable<Void>() {
                                            @Override
                                            public Void call() {
                                                setProfileValues();
                                                return null;
                                            }
                                        };
                                        APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callable);
                                        break;
                                    default:
                                        showCrouton(getResources().getString(R.string.error_ws_default));
                                        break;
                                }
                            } else {
                                showCrouton(getResources().getString(R.string.error_ws_default));
                            }
                        }
                    });
        }
    }

    /**
     * Fetches the profile for the given token and copies each field into the form. Unlike the save
     * and delete calls, a 403 here only shows an access error and does not refresh the token or
     * retry. Ion delivers the callback on the main thread, so the views can be set directly.
     */
    protected void getProfile(final String session_token) {
        if (isConnected(getBaseContext())) {

            JsonObject json = new JsonObject();
            json.addProperty("SessionToken", session_token);

            showLoadindProgressDlg();

            String api_url = Environment.getApiDomain(EditProfileActivity.this) + getResources().getString(R.string.api_user_getprofile);

            Ion.with(this).load(api_url)
                    .setHeader("X-Telvevia", getVersionHTTPHeader())
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            hideLoadindProgressDlg();
                            if (result != null) {
                                DebugLog.d("Header: " + result.getHeaders().getResponseCode());
                                switch (result.getHeaders().getResponseCode()) {
                                    case HttpResponseCode.STATUS_OK: // ok
                                        if (e != null) {
                                            showCrouton(getResources().getString(R.string.error_ws_default));
                                            DebugLog.e(e.getMessage());
                                            e.printStackTrace();
                                            return;
                                        }
                                        // The parsed JSON body is read only after both the status
                                        // and the exception have been checked.
                                        JsonObject parsed_result = result.getResult();

                                        String name =JsonUtil.getJsonStringField(parsed_result, "Name");
                                        txt_name.setText(name);

                                        String surname =JsonUtil.getJsonStringField(parsed_result, "Surname");
                                         txt_surname.setText(surname);

                                        String email =JsonUtil.getJsonStringField(parsed_result, "Email");
                                        txt_email.setText(email);

                                        String phone =JsonUtil.getJsonStringField(parsed_result, "Phone");
                                        txt_mobilephone.setText(phone);

                                        String cap =JsonUtil.getJsonStringField(parsed_result, "CAP");
                                        txt_cap.setText(cap);

                                        String birthdate =JsonUtil.getJsonStringField(parsed_result, "BirthDate");
                                        // The server's date-time value is shown as dd/MM/yyyy, the
                                        // form that conversionISODate reads back when the form is
                                        // saved.
                                        birthdate = conversionISODate2(birthdate);
                                        txt_birthdate.setText(birthdate);

                                        int city =JsonUtil.getJsonIntField(parsed_result, "CityId");
                                        String gender =JsonUtil.getJsonStringField(parsed_result, "Gender");

                                        // Selection is found by matching against the key array
                                        // rather than the displayed labels. A CityId of 7 becomes
                                        // the text 7 and is compared case-insensitively with each
                                        // key, and with no match position 0 is selected.
                                        spn_city.setSelection(
                                                getIndex(spn_city, String.valueOf(city), R.array.form_entries_city_key));

                                        spn_gender.setSelection(getIndex(spn_gender, String.valueOf(gender), R.array.form_entries_gender_key));

                                        hideLoadindProgressDlg();
                                        break;
                                    case HttpResponseCode.STATUS_UNAUTHORIZED: // Invalid Access Token
                                        showCrouton("Errore di accesso");
                                        break;
                                    case HttpResponseCode.STATUS_FORBIDDEN: // Session Token scaduto
                                        showCrouton("Errore di accesso");
                                        break;
                                    default:
                                        showCrouton(getResources().getString(R.string.error_ws_default));

                                        break;
                                }
                            } else {
                                showCrouton(getResources().getString(R.string.error_ws_default));
                            }
                        }
                    });
        }
    }

    /**
     * Linear search that returns the first key equal to myString, ignoring case, or 0 when none
     * matches, so a missing value selects the first entry. Precondition: the key array has at
     * least as many entries as the spinner's adapter, because keys[i] is read for every adapter
     * position.
     */
    private int getIndex(Spinner spinner, String myString, int array_string){

        String[] keys = getResources().getStringArray(array_string);

        for (int i=0;i<spinner.getAdapter().getCount();i++){
                if (keys[i].equalsIgnoreCase(myString)){
                    return i;
                }
        }
        return 0;
    }

    /**
     * The fragment writes its result straight into txt_birthdate, so nothing here waits for it.
     */
    @Click(R.id.txt_birthdate)
    void showBirthDateDialog() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Nested and static so the framework can recreate it through its no-argument constructor. It
     * reaches the birth date field through the static view rather than through a reference to the
     * activity.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();

            // If the field holds a date in the reg_step2_birthdate_format pattern, the picker
            // opens on that date; otherwise, or if parsing fails, it opens on today.
            if(txt_birthdate.getText().toString() != null  && txt_birthdate.getText().toString().length()>0) {
                DateFormat df = new SimpleDateFormat(getString(R.string.reg_step2_birthdate_format)); //se riesco a leggere data da txt_birthdate volgio farei vedere quella
                try {
                    c.setTime(df.parse(txt_birthdate.getText().toString()));
                } catch (java.text.ParseException e1) {
                    e1.printStackTrace();
                }
            }

            // Calendar.MONTH is zero-based, which is also what DatePickerDialog expects, so the
            // values are passed on unchanged.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // Setting the maximum to the current time prevents picking a birth date in the future.
            dialog.getDatePicker().setMaxDate(new Date().getTime());
            return dialog;
        }

        /**
         * The month arrives zero-based, so 1 is added: picking day 5 of the third month gives
         * month 2 and writes 5/3/YYYY, unpadded, which conversionISODate still parses.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            txt_birthdate.setText(String.valueOf(day) + "/" + String.valueOf(month + 1) + "/" + String.valueOf(year));
        }
    }

    /**
     * Converts the displayed date to year-month-day and rejects ages under 18. An empty or
     * unparseable date becomes an empty string, getAge then returns 0, and the check fails.
     */
    private Boolean CheckAgeRestriction(){

        String birthdate = conversionISODate(txt_birthdate.getText().toString());

        int age = getAge(birthdate);

        if (age < 18) {
                return false;
        }else {
            return true;
        }
    }

    /**
     * Counts the completed years between DOB, given as year-month-day, and today. Formatting and
     * reparsing today drops the time of day, so only calendar days are compared. For someone born
     * on day 20 of month 6, checking on day 19 of month 6 eighteen years later gives factor -1 and
     * age 17; one day later it gives 18. A DOB that fails to parse leaves age at 0.
     */
    private int getAge(String DOB) {

        int age = 0;
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            final Calendar today = Calendar.getInstance();
            Calendar cal1 = new GregorianCalendar();
            Calendar cal2 = new GregorianCalendar();

            int factor = 0;

            Date date1 = sdf.parse(DOB);
            // today's date without the time of day
            Date date2 = sdf.parse(sdf.format(today.getTime()));
            cal1.setTime(date1);
            cal2.setTime(date2);

            // birthday not reached yet this year
            int curMonth = cal2.get(Calendar.MONTH);
            int dobMonth = cal1.get(Calendar.MONTH);
            if (curMonth < dobMonth
                    || (curMonth == dobMonth && cal2.get(Calendar.DAY_OF_MONTH) < cal1.get(Calendar.DAY_OF_MONTH))) {
                factor = -1;
            }

            age = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR) + factor;

            DebugLog.d("birthdate: "+DOB+" ("+date1+"), Age: "+age);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return age;
    }

}
