/*
 * Lists the top-level messages, those with PrgParent 0, from the local table, refreshing them from
 * the server when online. getMessages runs once the views are injected and again on every resume
 * after the first. Tapping a row marks that message read on the server, then opens
 * MessageDetailActivity_ with its id, so the detail screen shows that thread. The send action
 * opens MessageSendActivity_ with parent 0. A 403 on mark-as-read refreshes the session token and
 * retries through a callable.
 */
package it.telvevia.user.activity.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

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
import it.telvevia.user.adapter.MessageListAdapter;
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
public class MessagesActivity extends BaseFragmentActivity {

    @ViewById(R.id.list_messages)
    ListView lstMessages;

    private Tracker tracker;

    private boolean resumeHasRun = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

        // With AndroidAnnotations, setting the layout injects lstMessages and then runs the
        // @AfterViews method getMessages.
        setContentView(R.layout.activity_messages);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.telvevia_light_gray)));

        // Get tracker.
        tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);

        // Send a screen view.
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(new HitBuilders.AppViewBuilder().build());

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
        if (!resumeHasRun) {
            // The first resume is skipped: messages are loaded by the @AfterViews call of getMessages
            resumeHasRun = true;
            return;
        }
        // Later resumes, such as returning from the detail or compose screen, set the screen name
        // again and refetch so read states and new messages show.
        tracker.setScreenName(getClass().getSimpleName());
        getMessages();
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
            // Opens the composer for a new top-level message: ParentId 0 is sent as
            // MessageParentID 0, matching the PrgParent 0 filter of this list.
            case R.id.action_send_message:
                Intent i = new Intent();
                i.setClass(this, MessageSendActivity_.class);

                i.putExtra("MsgId", 0);
                i.putExtra("ParentId", 0);

                startActivity(i);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // True marks the item as handled; unknown items go to super above.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu_creami) {
        // Inflate the menu items for use in the action bar
        super.onCreateOptionsMenu(menu_creami);
        MenuInflater inflater = getMenuInflater();
        // Adds the send action handled in onOptionsItemSelected.
        inflater.inflate(R.menu.message, menu_creami);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so every view inflated here goes through the
        // wrapper.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    /**
     * Works the same as the detail screen's version: it skips the request offline or when the
     * local row is already read. A local row with this id must exist, because get(0) on an empty
     * result throws.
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

                // Asynchronous, so the click handler opens the detail screen without waiting. The
                // callback runs on the UI thread.
                Ion.with(this, api_url)
                        .setHeader("X-Telvevia", getVersionHTTPHeader())
                        .setJsonObjectBody(job)
                        .asJsonObject()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<JsonObject>>() {
                            @Override
                            public void onCompleted(Exception e, Response<JsonObject> result) {
                                // A null result, meaning no response, is ignored here without any
                                // message.
                                if (result != null) {
                                    DebugLog.d("Header: " + result.getHeaders().getResponseCode());

                                    switch (result.getHeaders().getResponseCode()) {
                                        case HttpResponseCode.STATUS_OK:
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
                                        // A 500 or any unlisted code is only logged.
                                        default:
                                            DebugLog.e("SetMessageAsRead: Errore interno nel server");
                                            break;
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Runs once the views are injected, so lstMessages is set. The first onResume is skipped to
     * avoid a second fetch. Online, the list is filled only when APITelvevia invokes the callable.
     * Offline, the local copy is shown right away.
     */
    @AfterViews
    public void getMessages() {
        if (isConnected(getBaseContext()))
        {
            // Online, the list stays as it was until APITelvevia runs this callable after its
            // fetch.
            Callable<Void> callable = new Callable<Void>() { public Void call() { loadMessages(getMyMessages()); return null; } };
            APITelvevia.getMessages(this.getActualActivity(), getSessionToken(), getDeviceToken(), callable, true);
        }
        else
            loadMessages(getMyMessages());
    }

    List<Message> getMyMessages() {
        // The literal 0 keeps only top-level messages, newest first by DatCreaz; replies are shown
        // by MessageDetailActivity.
        return new Select().from(Message.class).where("PrgParent = 0").orderBy("DatCreaz DESC").execute();
    }

    /**
     * Each call replaces the adapter and the click listener. The listener captures this list, so
     * positions index the rows on screen.
     */
    private void loadMessages(final List<Message> DataMessages) {
        final ArrayAdapter<Message> adapter = new MessageListAdapter(getBaseContext(), DataMessages);
        adapter.notifyDataSetChanged();
        lstMessages.setAdapter(adapter);
        lstMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list row's PrgMessaggio is both the id to mark read and the parent id of the
                // thread to open.
                int MsgId = DataMessages.get(position).getPrgMessaggio();

                setMessageAsRead(MsgId);

                Intent i = new Intent();
                i.setClass(MessagesActivity.this, MessageDetailActivity_.class);

                // MessageDetailActivity reads this as ParrentMessageId and lists the rows whose
                // PrgParent equals it.
                i.putExtra("MsgId", MsgId);

                MessagesActivity.this.startActivity(i);
            }
        });
    }
}
