/*
 * Tests the account screens: the transaction list, its month filter, the detail view and the
 * first-visit question. Each test logs in against a fresh StubApiServer. It makes purchases with
 * buy, which asks the server for a payment token under the session and redeems it at a merchant's
 * till. It then opens the activities through Robolectric and settles them. List and detail
 * contents are read through their adapters, and the month filter is checked by moving one stored
 * transaction back a month in the local ActiveAndroid table.
 */
package it.telvevia.user.activity.contouollet;

import static it.telvevia.user.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.StubApiServer;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;

import it.telvevia.user.AppHost;
import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.model.TelveviaTransaction;
import it.telvevia.user.util.SecurePreferences;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContoTelveviaActivityTest {

    private StubApiServer server;
    /**
     * Session token from AppHost.logIn, reused in each request body these tests build.
     */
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

    /** A purchase at a merchant's till, paid with a token the user asked for. */
    private JsonObject buy(int merchant, double amount) throws Exception {
        JsonObject pay = new JsonObject();
        pay.addProperty("SessionToken", session);
        // The token request carries the session and PaymentType "M"; the token the server returns
        // goes straight to redeem.
        pay.addProperty("PaymentType", "M");
        return server.redeem(AppHost.call(server, R.string.api_pay_generatepaymenttoken, pay), merchant, amount);
    }

    private Activity openAccount() {
        Activity account = Robolectric.buildActivity(ContoTelveviaActivity_.class).setup().get();
        AppHost.settle(account);
        return account;
    }

    @Test
    public void theAccountListsTheTransactionsAndOpensOnesDetail() throws Exception {
        // Two purchases: 12.00 at merchant 3, then 42.50 at merchant 1.
        buy(3, 12);
        buy(1, 42.5);

        Activity account = openAccount();

        assertEquals("2", text(account, R.id.lblNoTransactionValue));
        // String.format uses the default locale, so the expected text has the same decimal
        // separator as the label.
        assertEquals(String.format("%.2f", 10.21f), text(account, R.id.lblGuadagnatoValue)); // 9.25 at the trattoria, 0.96 at the bookshop
        ListView list = account.findViewById(R.id.list_Transaction);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the later purchase, the one at merchant 1.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Trattoria Da Mario", ((TextView) row.findViewById(R.id.lblAzienda)).getText().toString());
        // "dd MMM yyyy" is 11 characters with a three-letter month, so only that prefix of the
        // date label is compared.
        assertEquals(new DateTime().toString("dd MMM yyyy"), ((TextView) row.findViewById(R.id.lblDate)).getText().toString().substring(0, 11));

        list.performItemClick(row, 0, 0);
        // AppHost.next gives the activity that the item click started.
        Activity detail = AppHost.next();
        AppHost.settle(detail);

        assertEquals("Trattoria Da Mario", text(detail, R.id.lblAzienda));
        assertEquals("Il tuo conto era " + String.format("%.2f", 42.5f) + " €", text(detail, R.id.lblTotaleConto));
        assertEquals(String.format("%.2f", 42.5f), text(detail, R.id.lblPagato));
        // No credits were spent on this purchase, so that row stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.LayoutCreditiSpesi).getVisibility());
        ListView promos = detail.findViewById(R.id.list_Promotions);
        assertEquals(2, promos.getAdapter().getCount());
        // Index 1 is the first-visit promotion, worth 5.00.
        View first = promos.getAdapter().getView(1, null, promos);
        assertEquals("Prima visita", ((TextView) first.findViewById(R.id.lblPromoName)).getText().toString());
        assertEquals(String.format("%.2f", 5f), ((TextView) first.findViewById(R.id.lblPromoValue)).getText().toString());
    }

    @Test
    public void theMonthPickedFiltersTheList() throws Exception {
        buy(1, 10);
        buy(3, 10);
        ContoTelveviaActivity account = (ContoTelveviaActivity) openAccount();
        // The older purchase, as the server lists one of last month.
        DateTime lastMonth = new DateTime().minusMonths(1);
        // Transaction 1 is the purchase at merchant 1; its date is rewritten in the local table
        // only.
        TelveviaTransaction old = new Select().from(TelveviaTransaction.class).where("prgTransazione = ?", 1).executeSingle();
        old.setDatDataTransazione(lastMonth.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"));
        old.save();

        ListView list = account.findViewById(R.id.list_Transaction);
        // Cancel first, then confirm: the same pick of the 15th of last month must change nothing
        // when cancelled and must filter the list when confirmed.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            account.findViewById(R.id.rl_calendar).performClick();
            ContoTelveviaActivity.MyDatePickerDialog picker = (ContoTelveviaActivity.MyDatePickerDialog) ShadowDialog.getLatestDialog();
            // Joda months run from 1 to 12 and DatePicker months from 0 to 11, hence the minus
            // one; March, for example, is passed as 2.
            picker.onDateChanged(picker.getDatePicker(), lastMonth.getYear(), lastMonth.getMonthOfYear() - 1, 15);
            picker.getButton(button).performClick();
            // Idles the main looper so any work the dialog posted has run before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (button == DialogInterface.BUTTON_NEGATIVE) { // cancelled: this month stays
                assertEquals(new DateTime().toString("MMM yyyy"), text(account, R.id.lblMonth));
                // Still this month's listing, with transaction 2 at the top.
                assertEquals(2, ((TelveviaTransaction) list.getAdapter().getItem(0)).getPrgTransazione().intValue());
            }
        }

        // After confirming, only the back-dated transaction 1 remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, ((TelveviaTransaction) list.getAdapter().getItem(0)).getPrgTransazione().intValue());
        assertEquals(lastMonth.toString("MMM yyyy"), text(account, R.id.lblMonth));
    }

    @Test
    public void aDetailTheServerDoesNotHaveSaysTheReceiptIsUnavailable() {
        // 99 is a PrgTransazione the stub has no record of.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionDetailActivity_.class).putExtra("PrgTransazione", 99);
        Activity detail = Robolectric.buildActivity(TransactionDetailActivity_.class, intent).setup().get();
        AppHost.settle(detail);

        assertTrue(text(detail, R.id.lblCreditiGuadagnati).startsWith("Scontrino momentaneamente non disponibile"));
        assertEquals(View.GONE, detail.findViewById(R.id.lblAzienda).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.lay_row_pagato).getVisibility());
    }

    @Test
    public void aFirstPurchaseAtAMerchantAsksAndSendsTheFeedback() throws Exception {
        buy(1, 20);
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(BaseFragmentActivity.PREFS_COACH_MARK_MAIN_DONE, true).commit();

        Activity main = AppHost.launch();
        AppHost.settle(main);
        // The main screen asks for the last purchase when the network comes (back).
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle(main);
        AlertDialog question = null;
        // Scans every shown dialog rather than only the latest, since another dialog can be shown
        // after the question; the last match is kept.
        for (Dialog d : ShadowAlertDialog.getShownDialogs())
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Era la prima volta"))
                question = (AlertDialog) d;
        assertNotNull(question);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(main);

        JsonObject ask = new JsonObject();
        ask.addProperty("SessionToken", session);
        ask.addProperty("TransactionDetailID", 1);
        // The answer reached the server: transaction 1 now has BlnPrimaVisitaMerchant set to 1.
        assertEquals(1, AppHost.post(server, R.string.api_user_telvevia_account_transaction_detail, ask)
                .getAsJsonObject().get("BlnPrimaVisitaMerchant").getAsInt());
    }
}
