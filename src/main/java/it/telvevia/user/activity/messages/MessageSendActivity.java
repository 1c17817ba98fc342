/*
 * Composes a message and posts it to the server. onCreate reads the extras MsgId, ParentId and
 * DesOggetto, then calls SetFormData. When DesOggetto is present, SetFormData preselects the
 * subject spinner and locks it. The send menu item builds a JSON body from the spinner's selected
 * item and the body text, then posts it with Ion. On success the activity shows a toast and
 * finishes. On a 403 it refreshes the token and resends through a callable. Other failures show a
 * crouton.
 */
package it.telvevia.user.activity.messages;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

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
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.concurrent.Callable;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class MessageSendActivity extends BaseFragmentActivity {

	public static int RECIPIENT_TYPE = 1;
	
	/**
	 * Both stay 0 without extras. ParrentMessageId is sent as MessageParentID: 0 when opened from
	 * MessagesActivity, the thread's parent id when opened from MessageDetailActivity.
	 */
	int MessageId, ParrentMessageId;
	/**
	 * Subject text from the caller. When it is null, the spinner stays free for the user to
	 * choose.
	 */
	String DesOggetto;
	
	@ViewById(R.id.spnSubject)
	Spinner spnSubject;
	
	@ViewById(R.id.txtBody)
	EditText txtBody;

    private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

		setContentView(R.layout.activity_message_send);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));

        Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			// getInt returns 0 and getString returns null for a missing key.
			MessageId = extras.getInt("MsgId");
			ParrentMessageId = extras.getInt("ParentId");
            DesOggetto = extras.getString("DesOggetto");
		}

        // Get tracker.
        tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);

        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // Must stay after setContentView, which with AndroidAnnotations injects spnSubject and
        // txtBody; before that, both are null.
        SetFormData();

	}


	
	@Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop for Google Analytics activity tracking.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is set again on each resume, so later hits are attributed to this
        // screen.
        tracker.set("screen_name", getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
        // This item comes from R.menu.message_send, which is inflated in onCreateOptionsMenu.
        case R.id.action_send_invita:
			//Invia Messaggio
			SendMessage();
        	break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu_creami) {
        // Inflate the menu items for use in the action bar
        super.onCreateOptionsMenu(menu_creami);
        MenuInflater inflater = getMenuInflater();
        // Inflating this menu adds the send action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.message_send, menu_creami);
        return true;
    }

	@Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    /**
     * Matches the subject text, ignoring case, to spinner positions 0 to 3. These positions must
     * follow the order of the spinner's entries. For example, "gestione carte" selects 2, and
     * unknown text falls back to 0. Any non-null subject then disables the spinner, even when the
     * text was unknown.
     */
    public void SetFormData(){
        DebugLog.i("###DesOggetto: "+ DesOggetto);
        if(DesOggetto != null)
        {
            if(DesOggetto.equalsIgnoreCase("INFORMAZIONI"))
            {
                spnSubject.setSelection(0);
            }
            else if(DesOggetto.equalsIgnoreCase("PROBLEMI TRANSAZIONI"))
            {
                spnSubject.setSelection(1);
            }
            else if(DesOggetto.equalsIgnoreCase("GESTIONE CARTE"))
            {
                spnSubject.setSelection(2);
            }
            else if(DesOggetto.equalsIgnoreCase("USO DEI CREDITI"))
            {
                spnSubject.setSelection(3);
            }
            else
                spnSubject.setSelection(0);

            spnSubject.setEnabled(false);

        }else
        {
            spnSubject.setSelection(0);
        }
    }

    /**
     * Offline, it returns without sending and without telling the user.
     */
    private void SendMessage(){
		if (isConnected(getBaseContext()))
		{	
				
			String session_token = getSessionToken();
	
			JsonObject job = new JsonObject();
			job.addProperty("SessionToken", session_token);

			// RecipientID, MessageType, SenderType and RecipientType are fixed values; only the
			// parent, subject and body vary.
			job.addProperty("RecipientID", 0);
			job.addProperty("MessageParentID", ParrentMessageId);
			job.addProperty("MessageType", 1);
			job.addProperty("SenderType", 1);
			job.addProperty("RecipientType", 3);
			// The subject is the selected item's string. String.valueOf gives "null" if nothing is
			// selected.
			job.addProperty("Subject", String.valueOf(spnSubject.getSelectedItem()));
			// The text is sent as typed, including when it is empty.
			job.addProperty("Body", txtBody.getText().toString());
			
			String api_url = Environment.getApiDomain(this) + getResources().getString( R.string.api_messages_sendmessage) ;

            DebugLog.d(job.toString());
			
			Ion.with(this, api_url)
			.setHeader("X-Telvevia", getVersionHTTPHeader())
			.setJsonObjectBody(job)
            .asJsonObject()
            .withResponse()
            .setCallback(new FutureCallback<Response<JsonObject>>() {
			    @Override
			    public void onCompleted(Exception e, Response<JsonObject> result) {
                    if (result != null) {
                        DebugLog.d("Header: " + result.getHeaders().getResponseCode());

                        switch (result.getHeaders().getResponseCode()) {
                            // A clean 200 toasts and finishes. That resumes the calling list or
                            // detail screen, which then refetches and shows the new message.
                            case HttpResponseCode.STATUS_OK:
                                if(e != null)
                                {
                                    showCrouton(getResources().getString(R.string.error_ws_default));
                                    DebugLog.e(e.getMessage());
                                    e.printStackTrace();
                                }
                                else
                                { Toast.makeText(getBaseContext(), "Messaggio inviato", Toast.LENGTH_SHORT).show(); finish(); }
                                break;
                            case HttpResponseCode.STATUS_UNAUTHORIZED:
                                showCrouton("Errore di accesso");
                                break;
                            case HttpResponseCode.STATUS_FORBIDDEN:
                                //Refresh SessionToken
                                Callable<Void> callable = new Callable<Void>() { public Void call() { SendMessage(); return null; } };
                                APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callable);
                                break;
                            case HttpResponseCode.STATUS_INTERNAL_SERVER_ERROR:
                            // Unlike the mark-as-read calls in the list screens, a 500 or any
                            // unlisted code is shown to the user here.
                            default:
                                showCrouton(getResources().getString(R.string.error_ws_default));
                                break;
                        }
                    }
                    // No response at all, as on a network error or timeout: nothing was sent.
                    else
                        showCrouton(getResources().getString(R.string.error_ws_default));
			    }
			});
		}
	}
}
