/*
 * Tests the messages screens under Robolectric against a stub backend: the thread list, the thread
 * detail and the composer, with a user logged in before each test through Backends.logIn. Read
 * flags are checked on the backend's own message list. Replies must land in their thread and new
 * messages must start threads. Empty or offline sends must be refused, and a dropped connection
 * must show the default error.
 */
package it.telvevia.user.activity.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import backend.StubApiServer;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.telvevia.user.AppHost;
import it.telvevia.user.MainScreen;
import it.telvevia.user.R;
import it.telvevia.user.model.Message;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private StubApiServer server;
    /**
     * The session token returned at login, which messages() sends to read the backend's view of
     * the user's messages.
     */
    private String session;

    @Before
    public void setUp() throws Exception {
        server = StubApiServer.start(StubApiServer.configuredPort());
        session = Backends.logIn(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aThreadOpensMarkedReadAndAReplyShowsInIt() throws Exception {
        Activity messages = Robolectric.buildActivity(MessagesActivity_.class).setup().get();
        ListView threads = messages.findViewById(R.id.list_messages);
        // The backend starts the user with one thread, so the list is ready when it holds exactly
        // one row.
        AppHost.runUntil(() -> threads.getAdapter() != null && threads.getAdapter().getCount() == 1);
        // A visible status image marks the thread as unread before it is opened.
        assertEquals(View.VISIBLE, rowView(threads, 0).findViewById(R.id.imgStatus).getVisibility());
        int thread = ((Message) threads.getAdapter().getItem(0)).getPrgMessaggio();

        // Opening a thread must pass its id as "MsgId" and mark it read on the backend, which
        // isRead polls for.
        shadowOf(threads).performItemClick(0);
        Intent opened = shadowOf(messages).getNextStartedActivity();
        assertEquals(thread, opened.getIntExtra("MsgId", -1));
        AppHost.runUntil(() -> isRead(thread));
        assertTrue(isRead(thread));

        ActivityController<MessageDetailActivity_> detailController = Robolectric.buildActivity(MessageDetailActivity_.class, opened).setup();
        ListView thread1 = detailController.get().findViewById(R.id.list_messages);
        assertEquals(1, thread1.getAdapter().getCount());
        Message first = (Message) thread1.getAdapter().getItem(0);
        View row = rowView(thread1, 0);
        // Tapping a row swaps the short layout for the full one and marks that message read.
        shadowOf(thread1).performItemClick(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.LayoutDetail).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.LayoutDetailShort).getVisibility());
        AppHost.runUntil(() -> isRead(first.getPrgMessaggio()));
        assertTrue(isRead(first.getPrgMessaggio()));

        row.findViewById(R.id.btnReply).performClick();
        // The reply is started through the application context, so it is read from the
        // application's shadow and not the activity's.
        Intent reply = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(thread, reply.getIntExtra("ParentId", -1));
        Activity send = Robolectric.buildActivity(MessageSendActivity_.class, reply).setup().get();
        Spinner subject = send.findViewById(R.id.spnSubject);
        assertFalse(subject.isEnabled()); // the thread's subject is kept; an unknown one shows the first entry
        assertEquals(0, subject.getSelectedItemPosition());
        ((EditText) send.findViewById(R.id.txtBody)).setText("Come uso i crediti?");
        // The composer's send button reuses the menu id action_send_invita.
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_invita));
        AppHost.runUntil(send::isFinishing);
        assertEquals("Messaggio inviato", ShadowToast.getTextOfLatestToast());

        // Pause and resume make the detail fetch again. Index 0 then holds the reply, so the
        // newest message is listed first.
        detailController.pause().resume();
        AppHost.runUntil(() -> thread1.getAdapter().getCount() == 2);
        assertEquals("Come uso i crediti?", ((Message) thread1.getAdapter().getItem(0)).getDesCorpo());
    }

    @Test
    public void aNewMessageStartsAThreadInTheList() throws Exception {
        ActivityController<MessagesActivity_> controller = Robolectric.buildActivity(MessagesActivity_.class).setup();
        ListView threads = controller.get().findViewById(R.id.list_messages);
        AppHost.runUntil(() -> threads.getAdapter() != null && threads.getAdapter().getCount() == 1);

        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_send_message));
        Intent compose = shadowOf(controller.get()).getNextStartedActivity();
        Activity send = Robolectric.buildActivity(MessageSendActivity_.class, compose).setup().get();
        Spinner subject = send.findViewById(R.id.spnSubject);
        assertTrue(subject.isEnabled());
        // Subject position 2 is expected to come back as the new thread's subject "Gestione
        // carte", listed at the top.
        subject.setSelection(2);
        ((EditText) send.findViewById(R.id.txtBody)).setText("La mia carta non viene accettata");
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_invita));
        AppHost.runUntil(send::isFinishing);

        controller.pause().resume();
        AppHost.runUntil(() -> threads.getAdapter().getCount() == 2);
        assertEquals("Gestione carte", ((Message) threads.getAdapter().getItem(0)).getDesOggetto());
    }

    @Test
    public void anEmptyMessageIsRefusedAndOfflineNothingIsSentOrFetched() throws Exception {
        Activity send = Robolectric.buildActivity(MessageSendActivity_.class).setup().get();
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_invita));
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // An empty body gets the default backend error, not a validation message, and the composer
        // stays open.
        assertEquals(send.getString(R.string.error_ws_default), shadowOf(error).getMessage().toString());
        assertFalse(send.isFinishing());

        Robolectric.buildActivity(MessagesActivity_.class).setup(); // stores the welcome thread
        // Two local rows means the thread and its message are stored in the ActiveAndroid table,
        // which the offline list below reads.
        AppHost.runUntil(() -> new Select().from(Message.class).execute().size() == 2);
        MainScreen.offline();
        ((EditText) send.findViewById(R.id.txtBody)).setText("Ciao");
        send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_invita));
        Activity offline = Robolectric.buildActivity(MessagesActivity_.class).setup().get();
        ListView threads = offline.findViewById(R.id.list_messages);
        // After MainScreen.offline() the list shows the stored thread without waiting for the
        // network.
        assertEquals(1, threads.getAdapter().getCount()); // the stored copy, at once
        assertFalse(send.isFinishing());
        assertEquals(2, messages().size()); // the welcome thread and its message: nothing was sent
    }

    @Test
    public void aSendThatNeverReachesTheBackendShowsTheError() throws Exception {
        Activity send = Robolectric.buildActivity(MessageSendActivity_.class).setup().get();
        ((EditText) send.findViewById(R.id.txtBody)).setText("Ciao");
        try (ServerSocket dropped = AppHost.dropConnections(server)) {
            send.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_invita));
            // Exactly one default error, and the composer stays open.
            assertEquals(1, Backends.errorsShown(1));
        }
        assertFalse(send.isFinishing());
    }

    /**
     * Each call is a new round trip to the backend, so the result reflects its current state.
     */
    private JsonArray messages() throws Exception {
        return Backends.post(server, R.string.api_messages_getmessages, session).getAsJsonArray();
    }

    /**
     * Returns false when the id is not in the list, so runUntil keeps waiting. Checked exceptions
     * are wrapped so this can be used inside a lambda. Each loop step calls messages() again.
     */
    private boolean isRead(int id) {
        try {
            for (int i = 0; i < messages().size(); i++) {
                JsonObject m = messages().get(i).getAsJsonObject();
                if (m.get("PrgMessaggio").getAsInt() == id) return m.get("BlnRead").getAsBoolean();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /**
     * populateItems lays out the rows, so getChildAt can return them. The index is a child index,
     * which equals the adapter position only while the list starts at its first item.
     */
    private static View rowView(ListView list, int position) {
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }
}
