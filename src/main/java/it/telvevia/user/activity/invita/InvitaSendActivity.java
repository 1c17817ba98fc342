/*
 * Lets a user send an invitation text to one or more email addresses or mobile numbers through a
 * web API. The launching intent's "Type" extra picks the mode once views are bound. That choice,
 * stored in InviteType, then steers the contact input type, which contact-data table a picker
 * result is read from, how entries are validated and cleaned, and the InviteType sent to the
 * server. Contacts entered by typing or picked from the system contact picker build up in one
 * comma-separated field. The send menu action checks connectivity and input, posts a JSON request,
 * and handles the HTTP status in a callback, closing the screen on success.
 */
package it.telvevia.user.activity.invita;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;
import it.telvevia.user.util.validation.Validation;
import it.telvevia.user.util.validation.validator.EmailValidator;
import it.telvevia.user.util.validation.validator.MobilePhoneValidator;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;

/**
 * Analytics tracking spans the lifecycle: the tracker is fetched in onCreate and reused in
 * onResume, while onStart and onStop report visibility.
 */
@EActivity
public class InvitaSendActivity extends BaseFragmentActivity {
    @ViewById(R.id.txtBody) TextView txtBody;
    @ViewById(R.id.txtContacts) EditText txtContacts;
    @ViewById(R.id.imgAddContacts) ImageView imgAddContacts;
    private Tracker tracker;
    Validation formFields;
    /**
     * Invite mode shared across the screen: 1 for email, 3 for phone, set only by setPageData. Any
     * other Type extra leaves it at 0, where neither the contact lookup nor the validation branch
     * applies.
     */
    int InviteType;

    /**
     * Request code passed to the contact picker and matched in onActivityResult to recognize its
     * result.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default font is set before setContentView so the inflated views pick it up, while
        // attachBaseContext wraps the context so the library can apply it.
        CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");
        setContentView(R.layout.activity_invita_send);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));

        // The tracker is kept in a field because onResume sets the screen name on it, which relies
        // on onCreate having run first.
        tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The reportActivityStart call here is paired with reportActivityStop in onStop, so the
        // analytics library sees the span during which this screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.set("screen_name", getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else returns the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_send_invita:
                try {
                    SendInvite();
                } catch (JSONException e) {
                    // A JSONException from SendInvite is only logged, leaving the screen open with
                    // no message to the user.
                    DebugLog.e("send_invita:" + e.toString());
                    e.printStackTrace();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.invita_send, menu);
        // Returning true lets the inflated send action appear in the action bar.
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    /**
     * Runs once the annotated views are injected, so txtBody and txtContacts are usable here. Type
     * defaults to 1 only when the intent carries no extras at all. Extras without a "Type" key
     * give getInt's 0, which matches neither branch, leaving InviteType 0, the body empty and the
     * input type unchanged.
     */
    @AfterViews
    public void setPageData(){
        int Type = 1; // Default
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Type = extras.getInt("Type");
        }

        String DefaultInviteText =  "";
        if(Type == 1){
            InviteType = 1;
            DefaultInviteText = getConfigValue(931);
            txtContacts.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }else if(Type == 3){
            InviteType = 3;
            DefaultInviteText = getConfigValue(930);
            txtContacts.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        DebugLog.d("DefaultInviteText:"+DefaultInviteText);
        // A null config value becomes empty so setText never gets null. Stored line breaks arrive
        // as the two characters backslash and n and are turned into real newlines, so such a pair
        // between two words displays as two lines.
        if(DefaultInviteText == null) {
            DefaultInviteText = "";
        }else{
            if(!DefaultInviteText.trim().isEmpty()){
                DefaultInviteText = DefaultInviteText.replace("\\n","\n");
            }
        }
        txtBody.setText(DefaultInviteText);

        SetEventChooseContact();
    }

    private void SetEventChooseContact(){
        // Tapping the add-contacts image opens the system contact picker, and the choice comes
        // back through onActivityResult.
        imgAddContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLaunchContactPicker(v);
                DebugLog.d("Launch ContactPicker");
            }
        });
    }

    /**
     * The picker returns a contact URI whose last path segment is the contact id used in
     * onActivityResult.
     */
    public void doLaunchContactPicker(View view) {
        Intent contactPickerIntent =
                new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other non-OK results only log a warning and leave the field as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    DebugLog.d("Contact picked, InviteType:"+InviteType);
                    Cursor cursor = null;
                    String ContactInfo = "";
                    try {
                        Uri result = data.getData();
                        DebugLog.d("Got a contact result: "
                                + result.toString());

                        // The id selects the chosen contact's rows from the email or phone table
                        // according to InviteType. Only the first row is read, so a contact with
                        // several addresses adds just one.
                        String id = result.getLastPathSegment();
                        if(InviteType == 1) {
                            cursor = getContentResolver().query(
                                    CommonDataKinds.Email.CONTENT_URI, null,
                                    CommonDataKinds.Email.CONTACT_ID + "=?",
                                    new String[]{id}, null);
                            int emailIdx = cursor.getColumnIndex(CommonDataKinds.Email.DATA);
                            if (cursor.moveToFirst()) {
                               ContactInfo = cursor.getString(emailIdx);
                               DebugLog.d("Got email: " + ContactInfo);
                            } else {
                               DebugLog.w("No results");
                            }
                        }else if(InviteType == 3){
                            cursor = getContentResolver().query(
                                    CommonDataKinds.Phone.CONTENT_URI, null,
                                    CommonDataKinds.Phone.CONTACT_ID + "=?",
                                    new String[]{id}, null);
                            int phoneIdx = cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                            if (cursor.moveToFirst()) {
                                ContactInfo = cursor.getString(phoneIdx);
                                DebugLog.d("Got phone: " + ContactInfo);
                            } else {
                                DebugLog.w("No results");
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, such as a missing result URI, is logged and falls through
                        // to finally, which still closes the cursor and shows the empty-result
                        // toast.
                        DebugLog.e("Failed to get contact data:"+ e);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // An empty ContactInfo shows the toast instead of changing the field. This
                        // happens when no row is found, the lookup fails, or InviteType is neither
                        // 1 nor 3.
                        if(ContactInfo.length() == 0){
                            Toast.makeText(this, "No email found for contact.",
                                    Toast.LENGTH_LONG).show();
                        }else{
                            txtContacts.setText(((txtContacts.getText().toString().isEmpty())?"":txtContacts.getText() + ",\n") + ContactInfo);
                        }
                    }
                    break;
            }

        } else {
            DebugLog.w("Warning: activity result not ok");
        }
    }

    private void SendInvite() throws JSONException {
        // With no connectivity only a dialog is shown and nothing is sent.
        if (!isConnected(getBaseContext())) {
            showDlgNoConnectivity();
        }else{
            if(txtBody.getText().toString().trim().isEmpty()){
                showCrouton("inserire un testo");
                return;
            }

            String session_token = getSessionToken();

            JsonArray jsonArrContacts = new JsonArray();
            String[] arrContacts = txtContacts.getText().toString().trim().replace('\n',' ').split(",");
            if(arrContacts.length == 0) {
                showCrouton("inserire un contatto");
                return;
            }else{
                // Validation sees the entries before phone cleanup.
                if(!FormValidatore(arrContacts, InviteType)){
                    return;
                }

                for (int i = 0; i < arrContacts.length; i++) {
                    String contact = arrContacts[i].trim();
                    // Phone entries lose parentheses, dashes and all whitespace, so "(333)
                    // 123-4567" becomes "3331234567".
                    if(InviteType == 3) contact = contact.replace('(',' ').replace(')',' ').replace('-',' ').replaceAll("\\s+","");

                    JsonObject obj = new JsonObject();
                    obj.addProperty("ContactID", contact);
                    jsonArrContacts.add(obj);
                }
            }

            DebugLog.d("ContactIDs:" + jsonArrContacts.toString());

            // Request body sent to the invite endpoint: the session token, the mode, the list of
            // {"ContactID": ...} objects and the untrimmed body text.
            JsonObject json = new JsonObject();
            json.addProperty("SessionToken", session_token);
            json.addProperty("InviteType", InviteType);
            json.add("Contacts", jsonArrContacts);
            json.addProperty("InvitationText", txtBody.getText().toString());
            String api_url = Environment.getApiDomain(this) + getResources().getString(R.string.api_user_invite_friends);

            // Asynchronous request carrying a version header. The response is parsed as a JSON
            // object and passed, together with its HTTP headers, to the callback below.
            Ion.with(this, api_url)
                    .setHeader("X-Telvevia", getVersionHTTPHeader())
                    .setJsonObjectBody(json)
                    .asJsonObject()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<JsonObject>>() {
                        @Override
                        public void onCompleted(Exception e, Response<JsonObject> result) {
                            // With no response at all, such as a network failure, the generic error
                            // is shown.
                            if(result != null) {
                                DebugLog.d("Header: "+ result.getHeaders().getResponseCode());
                                switch (result.getHeaders().getResponseCode()) {
                                    case HttpResponseCode.STATUS_OK://OK
                                        // A 200 status can still come with an exception, for
                                        // instance when the body cannot be parsed as JSON, and
                                        // that case is shown as a failure rather than success.
                                        if(e != null){
                                            showCrouton(getResources().getString(R.string.error_ws_default));
                                            DebugLog.e(e.getMessage());
                                            e.printStackTrace();
                                        }else{
                                            Toast.makeText(getBaseContext(), (InviteType == 1?"Email inviata":"Messaggio inviato"), Toast.LENGTH_SHORT).show();
                                            // Success closes the screen after a toast whose
                                            // wording depends on the mode.
                                            finish();
                                        }
                                        break;
                                    case HttpResponseCode.STATUS_BAD_REQUEST://BAD REQUEST
                                        if(result.getResult() == null){
                                            showCrouton(getResources().getString(R.string.error_ws_default));
                                        }else{
                                            // For a bad request the server's "Message" text is
                                            // shown to the user as is.
                                            String error_generic_string = result.getResult().get("Message").getAsString();
                                            showCrouton(error_generic_string);
                                            DebugLog.e("Error Message: " + error_generic_string);
                                        }
                                        break;
                                    case HttpResponseCode.STATUS_UNAUTHORIZED://UNAUTHORIZED
                                    case HttpResponseCode.STATUS_FORBIDDEN://FORBIDDEN
                                        if(result.getResult() == null){
                                            showCrouton(getResources().getString(R.string.error_ws_default));
                                        }else{
                                            // For unauthorized and forbidden responses "Message"
                                            // holds a code. It is turned into a localized string
                                            // by looking up the resource named error_api_ plus
                                            // that code.
                                            String error_code = result.getResult().get("Message").getAsString();
                                            String error_message = getStringResourceByName("error_api_"+error_code);
                                            showCrouton(error_message);
                                            DebugLog.e("Error Message: " + error_message);
                                        }
                                        break;
                                    default:
                                        showCrouton(getResources().getString(R.string.error_ws_default));
                                        DebugLog.e("SendInvite: Errore interno nel server");
                                        break;
                                }
                            }else{
                                showCrouton(getResources().getString(R.string.error_ws_default));
                            }
                        }
                    });
        }
    }

    /**
     * Checks every entry against the given mode and returns false at the first failure, after
     * showing the matching message. A mode other than 1 or 3 accepts everything. Email entries are
     * trimmed before matching, while phone entries reach MobilePhoneValidator exactly as split.
     */
    private Boolean FormValidatore(String[] arrContacts, int Type){
        for (int i = 0; i < arrContacts.length; i++) {
            if(Type == 1){
                if (!arrContacts[i].trim().matches(EmailValidator.Pattern)) {
                    showCrouton(getResources().getString(R.string.validation_email));
                    return false;
                }
            }else if(Type == 3){
                if (!(new MobilePhoneValidator(getApplicationContext()).isValid(arrContacts[i]))) {
                    showCrouton(getResources().getString(R.string.validation_mobilephone));
                    return false;
                }
            }
        }

        return true;
    }
}
