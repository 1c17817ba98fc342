/*
 * Shows the locally stored messages that belong to one parent message, whose id arrives as the
 * "MsgId" extra, and lets the user expand a row to read it. ShowMessages reads the id into
 * ParrentMessageId and fills the list from the local table. Each later resume calls getMessages,
 * which, when online, has APITelvevia.getMessages refresh the data and then re-reads the table
 * through a callable. Expanding a collapsed row sends a mark-as-read request; a 403 reply
 * refreshes the session token and repeats it. The send action opens MessageSendActivity_ with this
 * parent id, so the new message joins the same thread.
 */
package it.telvevia.user.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.activeandroid.query.Select;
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
import it.telvevia.user.adapter.MessageDetailListAdapter;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.model.Message;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;

import java.util.List;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class MessageDetailActivity extends BaseFragmentActivity {

	public static int RECIPIENT_TYPE = 1;

	@ViewById(R.id.list_messages)
	ListView lstMessages;

	/**
	 * Id of the parent whose thread is shown. It is 0 until ShowMessages reads the extra. It
	 * serves as the PrgParent filter and is passed on as "ParentId" when composing.
	 */
	private int ParrentMessageId;

    private Tracker tracker;

    /**
     * False until the first onResume, which only flips it, so the list built by ShowMessages is
     * not fetched a second time right away.
     */
    private boolean resumeHasRun = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

		// With AndroidAnnotations, setting the layout injects lstMessages and runs the @AfterViews
		// method ShowMessages, so the list exists before any onResume.
		setContentView(R.layout.activity_message_detail);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));

        // Get tracker.
        tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);

        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());

	}

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so Google Analytics sees this activity's
        // visible span.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        if (!resumeHasRun) {
            // The first resume is skipped: messages are loaded in ShowMessages
            resumeHasRun = true;
            return;
        }
        // Later resumes, for example returning from MessageSendActivity_ after a send, refetch so
        // new messages appear.
        tracker.set("screen_name", getClass().getSimpleName());
        getMessages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu_creami) {
		// Returning true keeps the options menu shown with whatever items super added.
		super.onCreateOptionsMenu(menu_creami);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		// Compose a message in this thread. MsgId 0 and ParentId set to the shown parent make
		// MessageSendActivity send MessageParentID equal to ParrentMessageId.
		case R.id.action_send_message:
			Intent i = new Intent();
			i.setClass(this, MessageSendActivity_.class);
			
			i.putExtra("MsgId", 0);
			i.putExtra("ParentId", ParrentMessageId);

			startActivity(i);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// True marks the item as handled; unknown items go to super above.
		return true;
	}

	@Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so every view this activity inflates goes
        // through the wrapper.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }
	
	/**
	 * Offline this does nothing and the list keeps its current rows. The callable re-reads the
	 * local table once APITelvevia.getMessages invokes it.
	 */
	public void getMessages(){
        if (isConnected(getBaseContext()))
        {
            // The callable reads ParrentMessageId when it runs, so it reloads the thread that is
            // current at that moment.
            Callable<Void> callable = new Callable<Void>() { public Void call() { loadMessages(getMyMessages()); return null; } };
            APITelvevia.getMessages(this.getActualActivity(), getSessionToken(), getDeviceToken(), callable, true);
        }
	}

    @AfterViews
    public void ShowMessages() {
        Bundle extras = getIntent().getExtras();
    	if(extras != null)
    	{
    		// Bundle.getInt returns 0 when the key is absent.
    		ParrentMessageId = extras.getInt("MsgId");
    	}

		loadMessages(getMyMessages());
    }


	List<Message> getMyMessages() {
		// Rows whose PrgParent equals the parent id, newest first by DatCreaz.
		return new Select().from(Message.class).where("PrgParent = ?", ParrentMessageId).orderBy("DatCreaz DESC").execute();
	}

	/**
	 * Each call builds a new adapter that replaces the previous one, and installs a new click
	 * listener. That listener captures this exact list, so a click position always indexes the
	 * rows being shown.
	 */
	private void loadMessages(final List<Message> DataMessages) {
        DebugLog.i("###loadMessages - " + ParrentMessageId);
		final ArrayAdapter<Message> adapter = new MessageDetailListAdapter(getBaseContext(), DataMessages);
		adapter.notifyDataSetChanged();
		lstMessages.setAdapter(adapter);
		lstMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The views are looked up inside the clicked row, so the expanded or collapsed
                // state is held by that row's own views.
                RelativeLayout LayoutDetail = (RelativeLayout)view.findViewById(R.id.LayoutDetail);
                LinearLayout LayoutDetailShort = (LinearLayout)view.findViewById(R.id.LayoutDetailShort);

                ImageView imgExpand = (ImageView)view.findViewById(R.id.imgExpand);
                ImageView imgStatus = (ImageView) view.findViewById(R.id.imgStatus);

                // An expanded row collapses back to its short form with a right arrow and sends
                // nothing. A collapsed row expands and marks the message read.
                if(LayoutDetail.getVisibility() == View.VISIBLE)
                {
                    LayoutDetail.setVisibility(View.GONE);
                    LayoutDetailShort.setVisibility(View.VISIBLE);
                    imgExpand.setImageResource(R.drawable.freccia_tabella_right);
                }
                else{
                    LayoutDetailShort.setVisibility(View.GONE);
                    LayoutDetail.setVisibility(View.VISIBLE);

                    imgExpand.setImageResource(R.drawable.freccia_tabella_down);
                    // INVISIBLE rather than GONE keeps the icon's space, so the row layout does
                    // not shift.
                    imgStatus.setVisibility(View.INVISIBLE);

                    // position indexes DataMessages, the list this adapter was built from.
                    setMessageAsRead(DataMessages.get(position).getPrgMessaggio());
                }
			}
		});
	}

    /**
     * Does nothing offline, and nothing when the local row already has BlnRead set. The message
     * must exist locally, because get(0) on an empty result throws.
     */
    private void setMessageAsRead(final int MessageID)
    {
        if (isConnected(getBaseContext()))
        {
            //Verifico se il messaggio è già stato letto.
            Message msg = new Select().from(Message.class).where("PrgMessaggio = ?", MessageID).execute().get(0);
            if(!msg.isBlnRead()) {

                String session_token = getSessionToken();

                JsonObject job = new JsonObject();
                job.addProperty("SessionToken", session_token);
                job.addProperty("MessageID", MessageID);

                String api_url = Environment.getApiDomain(this) + getResources().getString(R.string.api_messages_markmessageasread);

                DebugLog.d(job.toString());

                // Ion sends the request asynchronously. withResponse exposes the HTTP headers so
                // the status code can be checked, and the callback runs on the UI thread, where
                // showCrouton can touch views.
                Ion.with(this, api_url)
                        .setHeader("X-Telvevia", getVersionHTTPHeader())
                        .setJsonObjectBody(job)
                        .asJsonObject()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonObject> result) {
                                // A null result means no response arrived; here that case is
                                // ignored without any message to the user.
                                if (result != null) {
                                    DebugLog.d("Header: " + result.getHeaders().getResponseCode());

                                    switch (result.getHeaders().getResponseCode()) {
                                        case HttpResponseCode.STATUS_OK:
                                            // A 200 that still carries an exception shows the
                                            // default error. A clean 200 does nothing more.
                                            if(e != null)
                                            {
                                                showCrouton(getResources().getString(R.string.error_ws_default));
                                                DebugLog.e(e.getMessage());
                                                e.printStackTrace();
                                            }
                                            break;
                                        case HttpResponseCode.STATUS_UNAUTHORIZED:
                                            showCrouton("Errore di accesso");
                                            break;
                                        case HttpResponseCode.STATUS_FORBIDDEN:
                                            //Refresh SessionToken
                                            Callable<Void> callable = new Callable<Void>() { public Void call() { setMessageAsRead(MessageID); return null; } };
                                            APITelvevia.refreshSessionToken(getActualActivity(), getDeviceToken(), callable);
                                            break;
                                        case HttpResponseCode.STATUS_INTERNAL_SERVER_ERROR:
                                        // A 500 or any unlisted code is only logged; the user sees
                                        // nothing.
                                        default:
                                            DebugLog.e("SetMessageAsRead: Errore nel server o non previsto nella fase iniziale di registrazione");
                                            break;
                                    }
                                }
                            }
                        });
            }
        }
    }

}
