/*
 * Tests adding, listing, activating, choosing the default and removing payment cards. Each test
 * runs against a fresh StubApiServer and login. Cards are put on the server directly with
 * addOnServer or entered through the add form with fill, and serverCards reads the server's list
 * to check what was stored. CreditCardMainActivity_ shows the cards as ViewPager pages, which page
 * finds by their last four digits. confirm accepts a confirmation dialog and idles the main
 * looper. The add form is also checked for its own validation, server refusals, the activation
 * flow and the step after registration.
 */
package it.telvevia.user.activity.creditcard;

import static it.telvevia.user.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import backend.StubApiServer;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.telvevia.user.AppHost;
import it.telvevia.user.MainActivity_;
import it.telvevia.user.R;
import it.telvevia.user.model.CreditCardData;
import it.telvevia.user.util.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CreditCardActivitiesTest {

    private StubApiServer server;
    private String session;

    @Before
    public void startBackend() throws Exception {
        server = StubApiServer.start(StubApiServer.configuredPort());
        session = AppHost.logIn(server);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private JsonArray serverCards() throws Exception {
        JsonObject ask = new JsonObject();
        ask.addProperty("SessionToken", session);
        Object cards = AppHost.post(server, R.string.api_cc_list, ask);
        // A null reply counts as no cards, so size checks read 0 instead of failing on a cast.
        return cards == null ? new JsonArray() : (JsonArray) cards;
    }

    /**
     * Stores a card on the server without going through the app, with network MASTERCARD, CVV 123
     * and expiry 5/2031.
     */
    private void addOnServer(String number) throws Exception {
        JsonObject card = new JsonObject();
        card.addProperty("SessionToken", session);
        card.addProperty("HolderName", "Mario Rossi");
        card.addProperty("Network", "MASTERCARD");
        card.addProperty("Number", number);
        card.addProperty("CVV", "123");
        card.addProperty("ExpirationMonth", 5);
        card.addProperty("ExpirationYear", 2031);
        AppHost.post(server, R.string.api_cc_add, card);
    }

    /** Fills the add form as a user does, the expiry through the date picker. */
    private static void fill(Activity add, int type, String number, int year, int month) {
        ((Spinner) add.findViewById(R.id.spn_cc_type)).setSelection(type);
        // In the tests below, spinner position 1 is stored as VISA, 2 matches MASTERCARD and 3 is
        // stored as POSTEPAY, while 0 is refused as no type.
        type(add, R.id.txt_cc_number, number);
        type(add, R.id.txt_cc_holder, "Mario");
        type(add, R.id.txt_cc_holder_surname, "Rossi");
        type(add, R.id.txt_cc_cvv, "123");
        add.findViewById(R.id.txt_cc_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are 0-based, so month 3 is passed as 2, and the day is fixed to 1
        // because the field shows only month and two-digit year, e.g. 2030 and 3 give "03/30".
        picker.updateDate(year, month - 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the date set by the picker reaches the field before the caller
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestMessage() {
        // String.valueOf turns a null message into "null", so a dialog without a message fails the
        // equality check rather than throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page of the pager showing the card that ends with these digits. */
    private static View page(ViewPager pager, String last4) {
        // Searches only the pager's current child views, so the card's page must be laid out; the
        // match is on the suffix of the masked number.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (((TextView) pager.getChildAt(i).findViewById(R.id.txt_cc_number)).getText().toString().endsWith(last4))
                return pager.getChildAt(i);
        // A missing page fails the test with the digits searched for.
        throw new AssertionError("no page for " + last4);
    }

    @Test
    public void aCardAddedFromTheEmptyListIsSavedAndListed() throws Exception {
        ActivityController<CreditCardMainActivity_> screen = Robolectric.buildActivity(CreditCardMainActivity_.class).setup();
        CreditCardMainActivity_ main = screen.get();
        AppHost.settle(main);
        ViewPager pager = main.findViewById(R.id.view_pager);
        // With no cards, the adapter holds one placeholder page whose label invites adding a card.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("AGGIUNGI CARTA", ((TextView) pager.getChildAt(0).findViewById(R.id.txt_cc_active_it)).getText().toString());

        main.findViewById(R.id.btn_add_cc).performClick();
        Activity add = AppHost.next();
        // Spinner position 1 and a number typed with spaces; expiry March 2030.
        fill(add, 1, "4111 1111 1111 1111", 2030, 3);
        assertEquals("03/30", ((EditText) add.findViewById(R.id.txt_cc_date)).getText().toString());
        add.findViewById(R.id.btn_save).performClick();
        AppHost.settle(add);
        assertTrue(add.isFinishing());

        // The list is checked after a pause and resume of the main screen.
        screen.pause().resume();
        AppHost.settle(main);
        JsonObject stored = serverCards().get(0).getAsJsonObject();
        assertEquals("Mario Rossi", stored.get("HolderName").getAsString());
        // Position 1 reached the server as VISA, with expiry month 3.
        assertEquals("VISA", stored.get("TipoCarta").getAsString());
        assertEquals(3, stored.get("ExpirationMonth").getAsInt());
        View card = page(pager, "1111");
        assertEquals("**** **** **** 1111", ((TextView) card.findViewById(R.id.txt_cc_number)).getText().toString());
        // The card page shows the expiry as unpadded month/year, unlike the form's "03/30".
        assertEquals("3/2030", ((TextView) card.findViewById(R.id.txt_cc_expire)).getText().toString());
        assertEquals(R.drawable.visa, shadowOf(((android.widget.ImageView) card.findViewById(R.id.img_cc_type)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_cc_inuse).getVisibility());
    }

    @Test
    public void anotherCardIsMadeTheDefaultAndRemoved() throws Exception {
        addOnServer("4111111111111111");
        addOnServer("5555555555554444");
        CreditCardMainActivity_ main = Robolectric.buildActivity(CreditCardMainActivity_.class).setup().get();
        AppHost.settle(main);
        ViewPager pager = main.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());

        // Page 1 holds the second card, which is not the default, so the in-use label is hidden.
        pager.setCurrentItem(1);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txt_cc_inuse).getVisibility());
        page(pager, "4444").findViewById(R.id.txt_cc_default_it).performClick();
        confirm();
        AppHost.settle(main);
        // The second card on the server is now the default, and locally its PrgCard is 2.
        assertTrue(serverCards().get(1).getAsJsonObject().get("DefaultCard").getAsBoolean());
        assertEquals(2, main.getCreditCardDefault().getPrgCard().intValue());
        // The make-default action is hidden once the card is the default.
        assertEquals(View.GONE, page(pager, "4444").findViewById(R.id.txt_cc_default_it).getVisibility());

        // Removes the card on the current page once the confirmation below is accepted.
        main.findViewById(R.id.btn_remove_cc).performClick();
        assertEquals("Vuoi eliminare questa carta?", latestMessage());
        confirm();
        AppHost.settle(main);
        assertEquals(1, serverCards().size());
        assertEquals(1, pager.getAdapter().getCount());

        main.findViewById(R.id.btn_remove_cc).performClick();
        confirm();
        AppHost.settle(main);
        assertEquals(0, serverCards().size());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.container_cc_modify).getVisibility());
        // With both cards removed, the pager falls back to a placeholder whose PrgCard is -1, and
        // the edit container is hidden.
        assertEquals(-1, ((it.telvevia.user.adapter.CreditCardSwipeAdapter) pager.getAdapter()).getItem(0).getPrgCard().intValue());
    }

    @Test
    public void aCardIsActivatedWithItsNumberAndCvvTypedAgain() throws Exception {
        addOnServer("5555555555554444");
        CreditCardMainActivity_ main = Robolectric.buildActivity(CreditCardMainActivity_.class).setup().get();
        AppHost.settle(main);

        // Opens the add form in activation mode for the stored card, prefilled from it.
        main.activeCard();
        Activity add = AppHost.next();
        assertEquals("**** **** **** 4444", ((EditText) add.findViewById(R.id.txt_cc_number)).getHint().toString());
        assertEquals("05/31", ((EditText) add.findViewById(R.id.txt_cc_date)).getText().toString());
        assertFalse(add.findViewById(R.id.spn_cc_type).isEnabled());
        // Position 2 matches the stored card's MASTERCARD network, and the spinner is locked.
        assertEquals(2, ((Spinner) add.findViewById(R.id.spn_cc_type)).getSelectedItemPosition());

        // A number that is not this card's is refused with a not-found message, and the form stays
        // open.
        type(add, R.id.txt_cc_number, "4111111111111111");
        type(add, R.id.txt_cc_cvv, "123");
        add.findViewById(R.id.btn_save).performClick();
        AppHost.settle(add);
        assertEquals("Carta non trovata", latestMessage());
        assertFalse(add.isFinishing());

        // The right number, typed with spaces, is accepted and the form finishes.
        type(add, R.id.txt_cc_number, "5555 5555 5555 4444");
        add.findViewById(R.id.btn_save).performClick();
        AppHost.settle(add);
        assertTrue(add.isFinishing());
        // Activation leaves a CreditCardData row for PrgCard 1 whose data is 32 characters long.
        CreditCardData data = new Select().from(CreditCardData.class).where("PrgCard = ?", 1).executeSingle();
        assertEquals(32, data.getData().length());
    }

    @Test
    public void aFormWithAnEmptyFieldOrNoTypeIsRefusedAndNothingIsSent() throws Exception {
        Activity add = Robolectric.buildActivity(CreditCardAddActivity_.class).setup().get();
        // Saving an empty form lists the missing fields in one message, one per line.
        add.findViewById(R.id.btn_save).performClick();
        assertEquals("Numero della carta: campo obbligatorio\nTitolare: campo obbligatorio\n"
                + "Cognome del titolare: campo obbligatorio\nMese: campo obbligatorio\n"
                + "Tipo di carta: campo obbligatorio\nCVV: campo obbligatorio", latestMessage());

        fill(add, 0, "4111111111111111", 2030, 3);
        add.findViewById(R.id.btn_save).performClick();
        // Position 0 counts as no type, so only that field is named, and nothing is sent to the
        // server.
        assertEquals("Tipo di carta: campo obbligatorio", latestMessage());
        AppHost.settle(add);
        assertFalse(add.isFinishing());
        assertEquals(0, serverCards().size());
    }

    @Test
    public void aNumberTheServerRefusesShowsItsMessage() throws Exception {
        Activity add = Robolectric.buildActivity(CreditCardAddActivity_.class).setup().get();
        // The server refuses this number, and its message is shown as it stands while the form
        // stays open.
        fill(add, 2, "5555555555554445", 2030, 3);
        add.findViewById(R.id.btn_save).performClick();
        AppHost.settle(add);

        assertEquals("Numero di carta non valido", latestMessage());
        assertFalse(add.isFinishing());
    }

    @Test
    public void theCardStepAfterRegistrationGoesOnToTheMainScreen() throws Exception {
        // With PostRegistration set, saving goes on to the main screen instead of only closing the
        // form.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreditCardAddActivity_.class).putExtra("PostRegistration", true);
        Activity add = Robolectric.buildActivity(CreditCardAddActivity_.class, intent).setup().get();
        fill(add, 3, "4111111111111111", 2030, 3);
        add.findViewById(R.id.btn_save).performClick();
        AppHost.settle(add);

        assertEquals(MainActivity_.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        // The registration step counter is stored as 4 in SecurePreferences, and position 3
        // reached the server as POSTEPAY.
        assertEquals(4, new SecurePreferences(add).getInt("REG_STEP_DONE", 0));
        assertEquals("POSTEPAY", serverCards().get(0).getAsJsonObject().get("TipoCarta").getAsString());
    }
}
