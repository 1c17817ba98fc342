/*
 * Checks that the choice to spend euro credits makes a round trip through the server and changes
 * what the till deducts. paymentQr captures the QR text from the log line the app writes while
 * generating a token. The test redeems such a token twice: before the choice no credits are spent,
 * and after it 12 are. It ends by setting the balance preference to 0 and then 2, and checks which
 * views the credits panel shows.
 */
package it.telvevia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.StubApiServer;

import com.google.gson.JsonObject;

import it.telvevia.user.util.SecurePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UseEuroCreditsTest {

    private StubApiServer server;

    @Before
    public void startBackend() throws Exception {
        server = StubApiServer.start(StubApiServer.configuredPort());
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** The text of the QR code the main screen generates for a payment. */
    private static String paymentQr(MainActivity main) {
        // Clears the log first so only lines from this request are scanned; the last matching line
        // wins, and null is returned if none appears.
        ShadowLog.clear();
        main.generateQRPaymentToken();
        AppHost.settle(main);
        String qr = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains("Genero il qr code per ")) qr = item.msg.substring(item.msg.indexOf(" per ") + 5);
        return qr;
    }

    @Test
    public void theChoiceIsKeptOnTheServerReadBackAndSpendsTheCreditsAtTheTill() throws Exception {
        AppHost.registerDevice(server, "mario.rossi@example.it", "segreta1");
        SecurePreferences prefs = new SecurePreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean(BaseFragmentActivity.PREFS_COACH_MARK_MAIN_DONE, true).commit();
        MainActivity main = (MainActivity) AppHost.launch();
        AppHost.settle(main);
        assertFalse(main.getPrefsUseEuroCredits());
        // Before the choice, a 20.00 purchase at merchant 1 spends 0 credits.
        assertEquals(0, server.redeem(paymentQr(main), 1, 20).get("ValCreditiSpesi").getAsDouble(), 0);

        main.updateUserUseEuroCredits(true);
        AppHost.settle(main);
        // Removing the local flag means the true read back after setUserProfileData has to come
        // from the server's profile.
        prefs.edit().remove("prefs_user_use_euro_credits").commit();
        main.setUserProfileData();
        AppHost.settle(main);
        assertTrue(main.getPrefsUseEuroCredits());

        JsonObject tx = server.redeem(paymentQr(main), 1, 20);
        // 5 + 2 + 5 = 12 credits spent on the same 20.00 bill.
        assertEquals(5 + 2 + 5, tx.get("ValCreditiSpesi").getAsDouble(), 0.001);

        // All spent: the credits panel shows its empty state, until the balance grows again.
        prefs.edit().putFloat("prefs_balance", 0).commit();
        main.updateCretitsBalanceView();
        prefs.edit().putFloat("prefs_balance", 2).commit();
        main.updateCretitsBalanceView();
        // The panel is checked after the balance went from 0 back to 2.
        android.view.View panel = main.deadlineCreditsFragment.getView();
        assertEquals(android.view.View.VISIBLE, panel.findViewById(R.id.layout_txt_info).getVisibility());
        assertEquals(android.view.View.VISIBLE, panel.findViewById(R.id.txt_guadagnato).getVisibility());
        assertEquals(android.view.View.GONE, panel.findViewById(R.id.txt_info_crediti).getVisibility());
    }
}
