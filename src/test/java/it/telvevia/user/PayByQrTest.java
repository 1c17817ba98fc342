/*
 * Drives the main screen's payment QR flow end to end against a stub backend. Each test seeds its
 * own StubApiServer, opens MainActivity on it, waits for a QR token and then plays the till's side
 * with server.redeem. It then checks the transaction panel, the balance and the dialogs the app
 * shows. The helpers poll the UI through MainScreen and AppHost rather than sleeping, so each
 * assertion runs once the awaited state has appeared. Online tokens are 32 hex digits and gain a
 * "|1|" suffix when paying by card; offline the QR becomes an "OFF|...|1|" string around an
 * encrypted payload.
 */
package it.telvevia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import backend.StubApiServer;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import it.telvevia.user.model.CreditCard;
import it.telvevia.user.util.jncryptor.AES256JNCryptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class PayByQrTest {

    /**
     * Assigned inside each test, since each one seeds its own backend; stopBackend stops it after
     * every test.
     */
    private StubApiServer server;

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Waits for a QR code matching the pattern on the panel and gives its text. */
    private static String qrCode(MainActivity main, String pattern) {
        // A one-slot array lets the lambda store the last QR text it read, so the value the wait
        // tested is the one asserted and returned.
        String[] seen = new String[1];
        MainScreen.frames(main, () -> (seen[0] = MainScreen.qr(main)) != null && seen[0].matches(pattern));
        // Checked again after frames returns, so a wait that ends without a match fails here and
        // reports the last text seen.
        assertTrue(seen[0] + " is not " + pattern, seen[0].matches(pattern));
        return seen[0];
    }

    private static void waitForCrouton(String message) {
        // The message is read from the latest alert dialog only, so an older dialog with the same
        // text can satisfy the wait; ShadowAlertDialog.reset is used before a repeated check.
        MainScreen.await(message, () -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    private static void waitForTransaction(MainActivity main) {
        // Needs both the visible panel and a filled merchant label, so the label assertions that
        // follow do not run against an empty layout.
        MainScreen.frames(main, () -> main.slidingup_transaction_inside.getVisibility() == View.VISIBLE
                && !MainScreen.text(main, R.id.lblAzienda).isEmpty());
    }

    private static void enterPin(MainActivity main, String pin) {
        // Clicking the QR area opens the PIN dialog; the PIN goes into its field and is confirmed
        // with the positive button.
        main.findViewById(R.id.layout_qr).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txt_dialog_pin)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void payingInCashEarnsCreditsAndTheTillsRedemptionShowsTheTransaction() throws Exception {
        server = MainScreen.server(seed -> { });
        MainActivity main = MainScreen.open(server, null);
        // Exactly 32 lowercase hex digits with no suffix: an online token for paying in cash.
        String token = qrCode(main, "[0-9a-f]{32}");

        main.findViewById(R.id.btn_card).performClick(); // no card: cash it stays
        waitForCrouton(main.getString(R.string.credit_card_alert_notexist_default));
        assertTrue(((RadioButton) main.findViewById(R.id.btn_cash)).isChecked());

        // Plays the till by redeeming the token at merchant 1 for 42.50, which the panel reports
        // as 9.25 credits earned.
        server.redeem(token, 1, 42.50);
        waitForTransaction(main);
        assertEquals("Trattoria Da Mario", MainScreen.text(main, R.id.lblAzienda));
        assertEquals("pagato in contanti", MainScreen.text(main, R.id.lblPagatoDes));
        assertTrue(MainScreen.text(main, R.id.lblCreditiGuadagnati).contains("9.25 crediti"));
        // A first purchase at a merchant also raises this question; answering yes is sent to the
        // server, and the loop below polls the transaction detail until it carries
        // BlnPrimaVisitaMerchant.
        AlertDialog firstVisit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Era la prima volta che acquistavi da Trattoria Da Mario?", shadowOf(firstVisit).getMessage());
        firstVisit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JsonObject[] tx = new JsonObject[1];
        AppHost.runUntil(() -> (tx[0] = MainScreen.post(server, R.string.api_user_telvevia_account_transaction_detail,
                "TransactionDetailID", main.endTransaction_id).getAsJsonObject()).has("BlnPrimaVisitaMerchant"));
        assertEquals(1, tx[0].get("BlnPrimaVisitaMerchant").getAsInt());

        main.findViewById(R.id.btn_close_transaction).performClick();
        // Waits for the integer part to update; 14,25 is the 5.00 welcome bonus plus the 9.25
        // earned, split across the integer and decimal labels.
        MainScreen.frames(main, () -> MainScreen.text(main, R.id.txt_balance_int).equals("14"));
        assertEquals("14,25", MainScreen.text(main, R.id.txt_balance_int) + MainScreen.text(main, R.id.txt_balance_dec));
        assertEquals(View.VISIBLE, main.layout_qr_inside.getVisibility());
    }

    @Test
    public void anExpiredSessionGetsTheTokenWithTheRenewedOne() throws Exception {
        server = MainScreen.server(seed -> { });
        MainActivity main = MainScreen.open(server, null);
        // The token issued under the valid session, kept so the renewed one can be told apart.
        String first = qrCode(main, "[0-9a-f]{32}");
        AppHost.settle(main);
        MainScreen.prefs().edit().putString(BaseFragmentActivity.PREFS_SESSION_TOKEN, "scaduta").commit(); // the server answers 403
        main.generateQR();
        // The negative lookahead rejects a token equal to the first, so only a token issued after
        // the session was renewed passes.
        qrCode(main, "(?!" + first + ")[0-9a-f]{32}");
    }

    @Test
    public void spendingTheCreditsOnATokenTheTimerRefreshes() throws Exception {
        // The seed hook sets the second system parameter's ValueSysParametro to "3" before the app
        // is opened.
        server = MainScreen.server(seed -> seed.getAsJsonArray("parameters").get(1).getAsJsonObject().addProperty("ValueSysParametro", "3"));
        MainActivity main = MainScreen.open(server, null);
        qrCode(main, "[0-9a-f]{32}");

        main.findViewById(R.id.toggle_knob).performClick(); // SPENDI
        assertTrue(main.toggle_type_credits_fragment.isOn());
        assertTrue(MainScreen.prefs().getBoolean("prefs_user_use_euro_credits", false));
        AppHost.settle(main); // a token asked for before the choice may still be on its way
        // MainScreen.qr is read once, when the pattern is built, so the wait accepts only a token
        // other than the one on screen at this point.
        String refreshed = qrCode(main, "(?!" + MainScreen.qr(main) + ")[0-9a-f]{32}");

        // Redeems 12.00 at merchant 2; 5.00 of credits are spent, leaving 12 − 5 = 7.00 to pay.
        server.redeem(refreshed, 2, 12);
        waitForTransaction(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.LayoutCreditiSpesi).getVisibility());
        assertEquals("5.00", MainScreen.text(main, R.id.lblCreditiSpesi)); // the welcome bonus
        assertEquals("7.00", MainScreen.text(main, R.id.lblPagato));
    }

    @Test
    public void payingByCardAsksThePinAndOfflineTheQrCarriesTheCard() throws Exception {
        server = MainScreen.server(seed -> { });
        // The callback registers a card and turns on BlnRequestPasswordPagamenti, so paying by
        // card needs the PIN.
        MainActivity main = MainScreen.open(server, () -> {
            MainScreen.post(server, R.string.api_cc_add, "Number", "4111111111111111", "CVV", "123", "ExpirationMonth", 12,
                    "ExpirationYear", 2030, "HolderName", "Mario Rossi", "Network", "VISA");
            MainScreen.post(server, R.string.api_user_editprofile, "Profile", MainScreen.json("BlnRequestPasswordPagamenti", true));
        });
        qrCode(main, "[0-9a-f]{32}");
        AppHost.runUntil(() -> main.getCreditCardDefault() != null); // the card list is fetched at start
        main.findViewById(R.id.btn_card).performClick();
        // Switching to card appends "|1|" to the token, and the lock icon stays visible until the
        // PIN is accepted.
        String token = qrCode(main, "[0-9a-f]{32}\\|1\\|");
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_lock).getVisibility());

        enterPin(main, "sbagliato");
        waitForCrouton("Password non corretta");
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_lock).getVisibility());
        enterPin(main, "segreta1");
        // Polls until the lock leaves VISIBLE, then checks it became INVISIBLE rather than GONE.
        AppHost.runUntil(() -> main.findViewById(R.id.img_lock).getVisibility() != View.VISIBLE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.img_lock).getVisibility());

        server.redeem(token, 1, 20);
        waitForTransaction(main);
        assertEquals("pagato con carta", MainScreen.text(main, R.id.lblPagatoDes));
        // After closing, a fresh card token different from the redeemed one is expected.
        main.findViewById(R.id.btn_close_transaction).performClick();
        qrCode(main, "(?!" + token.substring(0, 32) + ")[0-9a-f]{32}\\|1\\|"); // still by card

        AppHost.settle(main); // no online token may arrive after going offline
        MainScreen.offline();
        main.generateQR();
        // Offline the QR is "OFF|", a Base64 payload, then "|1|".
        String offline = qrCode(main, "OFF\\|.+\\|1\\|");
        // Strips the 4-character "OFF|" prefix and the 3-character "|1|" suffix, leaving only the
        // Base64 ciphertext.
        String cipher = offline.substring(4, offline.length() - 3);
        // Base64-decodes and decrypts with AES256JNCryptor; the plain text is a "|"-separated list
        // whose first field is the device token.
        String[] plain = new String(new AES256JNCryptor().decryptData(Base64.decode(cipher, Base64.DEFAULT),
                "OFFLINE_QR_PASSWORD_PLACEHOLDER".toCharArray())).split("\\|");
        assertEquals(main.getDeviceToken(), plain[0]);
        assertEquals("C1", plain[2] + plain[3]); // by card, earning

        // Clearing the default flag on the stored card leaves no default card, so the next
        // generateQR raises the no-card alert.
        CreditCard card = new Select().from(CreditCard.class).executeSingle();
        card.setDefault(false);
        card.save();
        // Clears earlier dialogs so the wait below reads a dialog raised by this generateQR.
        ShadowAlertDialog.reset();
        main.generateQR();
        waitForCrouton(main.getString(R.string.credit_card_alert_notexist_default));
    }
}
