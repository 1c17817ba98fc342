/*
 * Drives the invite screens under Robolectric against a stub HTTP backend that is started fresh
 * for each test and stopped after it. The tests check that mail and SMS invites picked from a fake
 * address book reach the backend, and that invited friends show in a grid with their registration
 * state. They also check that malformed input, missing settings and dropped connections produce
 * the expected dialogs. Before each test a device is registered and logged in, and the session
 * token and the main coach-mark flag are stored where the app reads them. Helpers open the send
 * screen by type, answer the contact picker, complete a friend's registration and find grid cells
 * by label.
 */
package it.telvevia.user.activity.invita;

import static it.telvevia.user.AppHost.dialogMessage;
import static it.telvevia.user.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubApiServer;

import com.google.gson.JsonObject;

import it.telvevia.user.AppHost;
import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.util.SecurePreferences;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InvitaTest {

    /** The phone's address book: contact id, e-mail, phone. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row is contact id, e-mail, phone. The id in column 0 is compared with the first
         * selection argument. The phones keep spaces and punctuation, so tests can see that the
         * screen shows a number as written while the backend gets digits only.
         */
        static final String[][] PEOPLE = {
                {"7", "anna.bianchi@example.it", "347 765 4321"},
                {"8", "luca.verdi@example.it", "(333) 111-2222"}};

        /**
         * Picks the column only by URI: the Email content URI gets an e-mail column, and any other
         * URI gets a phone column. The projection, selection text and order are ignored, and only
         * args[0] is matched. For example, args {"8"} on a phone URI yields one row "(333)
         * 111-2222", while an unknown id yields an empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            boolean email = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
            MatrixCursor rows = new MatrixCursor(new String[] {email ? ContactsContract.CommonDataKinds.Email.DATA
                    : ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] person : PEOPLE) {
                if (person[0].equals(args[0])) rows.addRow(new Object[] {email ? person[1] : person[2]});
            }
            return rows;
        }

        /**
         * Only query has content; these overrides return true, null or zero and store nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private StubApiServer server;

    @Before
    public void startBackend() throws Exception {
        server = StubApiServer.start(StubApiServer.configuredPort());
        JsonObject device = new JsonObject();
        // The device token from registration goes into the login request; the login answer is the
        // session token stored below.
        device.addProperty("DeviceToken", AppHost.registerDevice(server, "mario.rossi@example.it", "segreta1"));
        // The session token is written under the key the app's screens read, so every screen in
        // these tests acts as this logged-in user.
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(BaseFragmentActivity.PREFS_COACH_MARK_MAIN_DONE, true)
                .putString(BaseFragmentActivity.PREFS_SESSION_TOKEN, AppHost.call(server, R.string.api_auth_login, device)).commit();
        // Attaching the provider under the ContactsContract authority routes the app's contact
        // lookups to the fake address book above.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void friendsInvitedByMailFromTheContactsAreListedAndCanBeInvitedAgain() throws Exception {
        Activity main = AppHost.launch();
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 3, 3);
        ActivityController<InvitaMainActivity_> invita = Robolectric.buildActivity(InvitaMainActivity_.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // A condition that never holds makes runUntil wait out its whole span, so the screen's
        // startup backend calls have finished before the asserts.
        AppHost.runUntil(() -> false);
        assertTrue(text(invita.get(), R.id.txtInviteBonus).contains("5 crediti"));
        // No invites exist yet, so the friends section stays hidden.
        assertEquals(View.GONE, invita.get().findViewById(R.id.LayoutFriendsList).getVisibility());

        invita.get().findViewById(R.id.LayoutEmail).performClick();
        Activity send = AppHost.next();
        assertEquals("Ciao!\nTi invito a provare Telvevia: iscriviti e guadagna crediti nei negozi della tua citta'.",
                text(send, R.id.txtBody));
        // Two picks add both e-mails, joined by a comma and a line break.
        pickContact(send, "7");
        pickContact(send, "8");
        assertEquals("anna.bianchi@example.it,\nluca.verdi@example.it", text(send, R.id.txtContacts));
        shadowOf(send).clickMenuItem(R.id.action_send_invita);
        AppHost.runUntil(send::isFinishing);
        // The backend must hold the body exactly as shown on the send screen.
        assertEquals(text(send, R.id.txtBody), server.lastMessageTo("anna.bianchi@example.it"));

        // The second friend completes registration, so the grid should count one of the two as
        // registered; pause and resume make the screen fetch the list again.
        register("Luca", "luca.verdi@example.it", "3331112222");
        invita.pause().resume();
        GridView grid = invita.get().findViewById(R.id.GridInvitedFriends);
        AppHost.runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        assertTrue(text(invita.get(), R.id.txtFriendsInfo).contains("2 amici di cui 1 iscritti"));

        View anna = cellOf(grid, "anna.bianchi@example.it");
        anna.performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("anna.bianchi@example.it", text(popup, R.id.txtDetail));
        popup.findViewById(R.id.btnSendInvitiation).performClick();
        // Waits until the last message to the first address differs from the original body, which
        // shows the re-invite has arrived.
        AppHost.runUntil(() -> !text(send, R.id.txtBody).equals(server.lastMessageTo("anna.bianchi@example.it")));
        // A re-invite from the popup sends the value getConfigValue returns for 512, not the body
        // typed earlier.
        assertEquals(invita.get().getConfigValue(512), server.lastMessageTo("anna.bianchi@example.it"));

        cellOf(grid, "luca.verdi@example.it").performClick();
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // A registered friend's popup hides the resend button.
        assertEquals(View.INVISIBLE, popup.findViewById(R.id.btnSendInvitiation).getVisibility());
    }

    @Test
    public void anSmsInviteGoesToTheContactsNumberWrittenPlain() {
        Activity send = sendScreen(3);
        pickContact(send, "8");
        assertEquals("(333) 111-2222", text(send, R.id.txtContacts));
        ((TextView) send.findViewById(R.id.txtBody)).setText("Vieni su Telvevia!");
        shadowOf(send).clickMenuItem(R.id.action_send_invita);
        AppHost.runUntil(send::isFinishing);
        assertEquals("Vieni su Telvevia!", server.lastMessageTo("3331112222"));
    }

    /**
     * One bad entry in a comma-separated list refuses the whole send. The first address and the
     * first number are valid, yet nothing reaches either of them.
     */
    @Test
    public void aMalformedAddressOrNumberIsRefusedAndNothingIsSent() {
        Activity mail = sendScreen(1);
        ((TextView) mail.findViewById(R.id.txtBody)).setText("Ciao");
        ((TextView) mail.findViewById(R.id.txtContacts)).setText("anna.bianchi@example.it, anna@");
        shadowOf(mail).clickMenuItem(R.id.action_send_invita);
        assertEquals(mail.getString(R.string.validation_email), dialogMessage());

        Activity sms = sendScreen(3);
        ((TextView) sms.findViewById(R.id.txtBody)).setText("Ciao");
        ((TextView) sms.findViewById(R.id.txtContacts)).setText("3471234568, 12345");
        shadowOf(sms).clickMenuItem(R.id.action_send_invita);
        assertEquals(sms.getString(R.string.validation_mobilephone), dialogMessage());

        // A full wait first, so a send started in the background would have had time to arrive
        // before the null checks.
        AppHost.runUntil(() -> false);
        assertNull(server.lastMessageTo("anna.bianchi@example.it"));
        assertNull(server.lastMessageTo("3471234568"));
    }

    @Test
    public void beforeTheAppHasItsSettingsTheScreenOpensAndInvitesTheBackendCannotTakeSaySo() throws Exception {
        // An invite of type 1 is posted straight to the backend, so the grid has a cell without
        // using the send screen.
        JsonObject invite = new JsonObject();
        invite.addProperty("SessionToken", new SecurePreferences(RuntimeEnvironment.getApplication()).getString(BaseFragmentActivity.PREFS_SESSION_TOKEN, ""));
        invite.addProperty("InviteType", 1);
        invite.add("Contacts", new com.google.gson.JsonParser().parse("[{\"ContactID\":\"anna.bianchi@example.it\"}]"));
        AppHost.post(server, R.string.api_user_invite_friends, invite);
        // The screen is built directly instead of from the main screen, and with the settings
        // missing it shows a bonus of 0.
        Activity invita = Robolectric.buildActivity(InvitaMainActivity_.class).setup().get();
        AppHost.settle(invita);
        assertTrue(text(invita, R.id.txtInviteBonus).contains("0 crediti"));

        // While the returned socket is open, backend calls fail; closing it at the end of the try
        // block restores the server.
        try (ServerSocket dropped = AppHost.dropConnections(server)) {
            Activity send = sendScreen(1);
            ((TextView) send.findViewById(R.id.txtBody)).setText("Ciao");
            ((TextView) send.findViewById(R.id.txtContacts)).setText("anna.bianchi@example.it");
            shadowOf(send).clickMenuItem(R.id.action_send_invita);
            // The resend from the grid popup is the second call that must fail, next to the send
            // screen's own.
            cellOf(invita.findViewById(R.id.GridInvitedFriends), "anna.bianchi@example.it").performClick();
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnSendInvitiation).performClick();
            // Both say so; no progress dialog stays.
            Supplier<List<String>> shown = () -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                    .map(d -> String.valueOf(shadowOf((AlertDialog) d).getMessage())).collect(Collectors.toList());
            String error = send.getString(R.string.error_ws_default);
            AppHost.runUntil(() -> shown.get().equals(Arrays.asList(error, error)));
            assertEquals(Arrays.asList(error, error), shown.get());
        }
    }

    @Test
    public void theFacebookFriendsScreenTellsThatFacebookCannotBeReached() {
        Activity friends = Robolectric.buildActivity(FacebookFriendsListActivity_.class).setup().get();
        assertEquals(friends.getString(R.string.error_wrong_login_fb_data), dialogMessage());
    }

    /**
     * The "Type" extra chooses the channel; these tests use 1 for e-mail and 3 for SMS.
     */
    private Activity sendScreen(int type) {
        return Robolectric.buildActivity(InvitaSendActivity_.class,
                new Intent(RuntimeEnvironment.getApplication(), InvitaSendActivity_.class).putExtra("Type", type)).setup().get();
    }

    /** Picks a contact from the address book the way the contact picker answers. */
    private static void pickContact(Activity send, String contactId) {
        // The add-contact button must start an ACTION_PICK. Its result is faked as the Contacts
        // URI with the id appended, for example ".../contacts/8", which the app then resolves
        // through the fake provider.
        send.findViewById(R.id.imgAddContacts).performClick();
        Intent picker = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        shadowOf(send).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
    }

    /** A friend completes the registration on the backend. */
    private void register(String name, String email, String phone) throws IOException {
        // Step 1 returns the encrypted user id, and the backend sends an activation message to the
        // phone. Step 2 and step 3 reuse the same body.
        JsonObject user = new JsonObject();
        user.addProperty("Name", name);
        user.addProperty("Surname", "Verdi");
        user.addProperty("Email", email);
        user.addProperty("Password", "segreta1");
        user.addProperty("Phone", phone);
        JsonObject steps = new JsonObject();
        steps.addProperty("UserIDCrypt", AppHost.call(server, R.string.api_reg_registeruser_step1, user));
        // The activation code is taken as every digit in the last message to the phone; replaceAll
        // drops all non-digits.
        steps.addProperty("ActivationCode", server.lastMessageTo(phone).replaceAll("\\D", ""));
        AppHost.call(server, R.string.api_reg_registeruser_step2, steps);
        AppHost.call(server, R.string.api_reg_registeruser_step3, steps);
    }

    /**
     * Each cell is built fresh by the adapter with no recycled view, so clicks go through the
     * listeners the adapter sets on it. A missing label fails the test with that label.
     */
    private static View cellOf(GridView grid, String label) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (text(cell, R.id.txtInfoUser).equals(label)) return cell;
        }
        throw new AssertionError("no cell " + label);
    }
}
