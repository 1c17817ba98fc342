/*
 * Drives the app's welcome, registration, login, password-recovery, restart and logout screens
 * under Robolectric, against a StubApiServer. A new server is started before each test and stopped
 * after it. Tests build AuthActivity_ in login or registration mode, or follow the app from its
 * launcher through AppHost. They then type into fields, click, and run the main looper until a
 * screen, a dialog or a stored preference shows the expected result. Tokens are read and written
 * through SecurePreferences, the store AppHost.registerDevice also writes to. This lets a test set
 * up a registered device or check what the app kept. Where a test does not exercise the
 * registration screens, users are created on the backend directly with AppHost calls.
 */
package it.telvevia.user;

import static it.telvevia.user.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import backend.StubApiServer;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.JsonObject;
import com.viewpagerindicator.CirclePageIndicator;

import it.telvevia.user.util.SecurePreferences;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Welcome, registration, login, forgotten password, restart and logout (issue 5). */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {

    /**
     * The registered user's address, which login and the forgotten-password mail also use.
     */
    private static final String EMAIL = "mario.rossi@example.it";
    /**
     * SMS codes are read back with server.lastMessageTo(PHONE), and every character that is not a
     * digit is stripped.
     */
    private static final String PHONE = "3471234567";

    /**
     * Every test starts its server on the same configured port, so stopBackend must stop it before
     * the next test starts.
     */
    private StubApiServer server;

    @Before
    public void startBackend() throws Exception {
        // A device has an ANDROID_ID, which the app sends as DeviceUID.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // configuredPort is the port the app's requests go to. AppHost.post and dropConnections
        // also use server.getPort().
        server = StubApiServer.start(StubApiServer.configuredPort());
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private static SecurePreferences prefs() {
        // This is the same store that AppHost.registerDevice writes the device token to.
        return new SecurePreferences(RuntimeEnvironment.getApplication());
    }

    /** A user registered on the backend (AppHost.registerDevice), on a device that holds no token yet. */
    private void registerUser() throws IOException {
        AppHost.registerDevice(server, EMAIL, "segreta1");
        // registerDevice has just stored the device token. Clearing the store leaves the user
        // known only to the backend, as on a device that was never registered.
        prefs().edit().clear().commit();
    }

    /**
     * Picks the form by its button: btn_login in login mode, btn_send_form in any other mode.
     */
    private static AuthActivity auth(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity_.class).putExtra("MODE", mode);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity_.class, intent).setup().get();
        // The loop waits for that button, because the form may be added to the view tree after
        // setup returns.
        AppHost.runUntil(() -> auth.findViewById(mode == AuthActivity.MODE_LOGIN ? R.id.btn_login : R.id.btn_send_form) != null);
        return auth;
    }

    /** The registration form, in an activity the test can also recreate (as a rotation does). */
    private static ActivityController<AuthActivity_> registration() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthActivity_.class).putExtra("MODE", AuthActivity.MODE_REGISTER);
        // The controller is kept so that a test can call recreate(). After a recreate,
        // screen.get() returns the new activity, so callers read it again rather than keep the old
        // one.
        ActivityController<AuthActivity_> screen = Robolectric.buildActivity(AuthActivity_.class, intent).setup();
        AppHost.runUntil(() -> screen.get().findViewById(R.id.btn_send_form) != null);
        return screen;
    }

    private static void click(Activity activity, int id) {
        // performClick runs the listener at once. Whatever the listener posts or requests still
        // needs the looper run, which callers do with runUntil or expectDialog.
        activity.findViewById(id).performClick();
    }

    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert exists or the latest one was dismissed. A closed alert
        // therefore never matches, even if its text was the same.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Runs until the app shows this message in a dialog. */
    private static void expectDialog(String message) {
        // runUntil gives up quietly after ten seconds. The assertion then reports the message
        // actually shown.
        AppHost.runUntil(() -> message.equals(dialog()));
        assertEquals(message, dialog());
    }

    /**
     * Fills every field of the first registration step. The birth date is typed as day/month/year,
     * the form the picker writes.
     */
    private static void fillStep1(Activity auth, String email, String password, String password2) {
        type(auth, R.id.txt_name, "Mario");
        type(auth, R.id.txt_surname, "Rossi");
        type(auth, R.id.txt_email, email);
        type(auth, R.id.txt_password, password);
        type(auth, R.id.txt_password2, password2);
        type(auth, R.id.txt_mobilephone, PHONE);
        type(auth, R.id.txt_birthdate, "1/2/1980");
    }

    @Test
    public void theWelcomeScreenShowsItsSlidesAndOpensRegistrationOrLogin() {
        Activity welcome = AppHost.launch();
        ViewPager slides = (ViewPager) welcome.findViewById(R.id.view_pager);
        // The welcome pager holds three slides.
        assertEquals(3, slides.getAdapter().getCount());
        assertTrue(welcome.findViewById(R.id.indicator) instanceof CirclePageIndicator);

        click(welcome, R.id.txt_welcome_reg);
        Activity register = AppHost.next();
        // Opening registration finishes the welcome screen, so the login link is tried on a new
        // one below.
        assertTrue(welcome.isFinishing());
        assertNotNull(register.findViewById(R.id.btn_send_form));

        Activity again = Robolectric.buildActivity(WelcomeActivity_.class).setup().get();
        click(again, R.id.txt_welcome_log);
        assertNotNull(AppHost.next().findViewById(R.id.btn_login));
    }

    @Test
    public void registrationGoesThroughTheTermsToTheMainScreen() throws Exception {
        Activity welcome = AppHost.launch();
        click(welcome, R.id.txt_welcome_reg);
        Activity auth = AppHost.next();
        fillStep1(auth, EMAIL, "segreta1", "segreta1");
        // The birth date is emptied so that the value checked next can only come from the picker.
        type(auth, R.id.txt_birthdate, "");
        click(auth, R.id.txt_birthdate);
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero. So (1980, 1, 1) is 1 February 1980, which the field
        // shows as "1/2/1980".
        picker.updateDate(1980, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> ((TextView) auth.findViewById(R.id.txt_birthdate)).length() > 0);
        assertEquals("1/2/1980", ((TextView) auth.findViewById(R.id.txt_birthdate)).getText().toString());
        click(auth, R.id.btn_send_form);
        // btn_registration appears only once step one has been accepted and the terms and SMS-code
        // step is shown.
        AppHost.runUntil(() -> auth.findViewById(R.id.btn_registration) != null);

        click(auth, R.id.termsOfServiceLabel_1);
        // The terms link only records an intent. The test builds that activity itself to check the
        // page it loads and its title.
        Intent terms = shadowOf(auth).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(TelveviaTermsActivity_.class, terms).setup().get();
        assertEquals(auth.getString(R.string.condizioni_web_url), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(auth.getString(R.string.condizioni_title), page.getActionBar().getTitle());

        type(auth, R.id.txt_smscode, "1");
        click(auth, R.id.btn_registration);
        // A code of "1" is refused by the server, and the app shows the refusal as error_api_4.
        expectDialog(auth.getString(R.string.error_api_4));
        type(auth, R.id.txt_smscode, server.lastMessageTo(PHONE).replaceAll("\\D", ""));
        ((ToggleButton) auth.findViewById(R.id.personal_accept_switch)).setChecked(true);
        click(auth, R.id.btn_registration);
        // Registration ends on a coach mark, and its OK button leads to the main coach-mark
        // screen.
        AppHost.runUntil(() -> auth.findViewById(R.id.btn_coachmark_ok) != null);
        click(auth, R.id.btn_coachmark_ok);

        assertEquals(CoachMarkMainActivity_.class, AppHost.next().getClass());
        assertNotNull(prefs().getString(BaseFragmentActivity.PREFS_DEVICE_TOKEN, null));
        assertNotNull(prefs().getString(BaseFragmentActivity.PREFS_SESSION_TOKEN, null));
    }

    @Test
    public void afterRegistrationHelpLeadsToTheMainScreenAndAddCardToTheCardForm() throws Exception {
        // Runs registration steps one to three on the backend directly, without registering a
        // device. It then keeps the user token as the app does after step three, so the
        // post-registration fragment can be opened straight away.
        JsonObject user = new JsonObject();
        for (String[] kv : new String[][] {{"Name", "Mario"}, {"Surname", "Rossi"}, {"Email", EMAIL}, {"Password", "segreta1"}, {"Phone", PHONE}})
            user.addProperty(kv[0], kv[1]);
        JsonObject steps = new JsonObject();
        steps.addProperty("UserIDCrypt", AppHost.call(server, R.string.api_reg_registeruser_step1, user));
        steps.addProperty("ActivationCode", server.lastMessageTo(PHONE).replaceAll("\\D", ""));
        AppHost.call(server, R.string.api_reg_registeruser_step2, steps);
        prefs().edit().putString(BaseFragmentActivity.PREFS_USER_TOKEN, AppHost.call(server, R.string.api_reg_registeruser_step3, steps)).commit();
        AuthActivity auth = auth(AuthActivity.MODE_REGISTER);
        auth.setFragmentPostRegistration();
        AppHost.runUntil(() -> auth.findViewById(R.id.btn_help_coachmarks) != null);

        click(auth, R.id.btn_help_coachmarks);
        Activity help = AppHost.next();
        assertEquals(HelpActivity_.class, help.getClass());
        assertEquals(auth.getString(R.string.help_web_url), shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl());
        // Backing out of help goes on to the main coach-mark screen rather than back to
        // registration.
        help.onBackPressed();
        assertEquals(CoachMarkMainActivity_.class, AppHost.next().getClass());

        click(auth, R.id.btn_coachmark_creditcard);
        Activity card = AppHost.next();
        // The card form lives in another package, so it is compared by class name. The
        // PostRegistration extra must be set when it is opened from here.
        assertEquals("it.telvevia.user.activity.creditcard.CreditCardAddActivity_", card.getClass().getName());
        assertTrue(card.getIntent().getBooleanExtra("PostRegistration", false));
    }

    @Test
    public void theBirthDatePickerOutlivesARotationAndReopensOnTheChosenDate() {
        ActivityController<AuthActivity_> screen = registration();
        click(screen.get(), R.id.txt_birthdate);
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        // The open picker is kept so the next wait can tell it apart from the one the recreated
        // activity shows.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.recreate();
        // A different dialog instance means the recreated activity reopened the picker on its own.
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != before);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1980, 1, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The field is read through screen.get(), because recreate replaced the activity.
        AppHost.runUntil(() -> AppHost.text(screen.get(), R.id.txt_birthdate).length() > 0);
        assertEquals("1/2/1980", AppHost.text(screen.get(), R.id.txt_birthdate));

        click(screen.get(), R.id.txt_birthdate);
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != picker);
        // Reopening the picker after a choice starts it on the chosen year, 1980, not on any
        // default.
        assertEquals(1980, ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getYear());
    }

    @Test
    public void aRotationBeforeTheRegistrationAnswersKeepsTheTermsScreen() throws Exception {
        ActivityController<AuthActivity_> screen = registration();
        fillStep1(screen.get(), EMAIL, "segreta1", "segreta1");
        click(screen.get(), R.id.btn_send_form);
        AppHost.runUntil(() -> screen.get().findViewById(R.id.btn_registration) != null);
        type(screen.get(), R.id.txt_smscode, server.lastMessageTo(PHONE).replaceAll("\\D", ""));
        click(screen.get(), R.id.btn_registration);
        // the device turns between the answers to step 2 and to step 3
        for (long end = System.currentTimeMillis() + 10000; prefs().getInt("REG_STEP_DONE", 0) < 2 && System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).runOneTask();
        screen.recreate();
        // Waits for the recreated activity to finish step three. settle then lets any request
        // still in flight end before the screen is checked.
        AppHost.runUntil(() -> prefs().getInt("REG_STEP_DONE", 0) == 3);
        AppHost.settle(screen.get());
        assertNotNull(screen.get().findViewById(R.id.btn_registration));
    }

    @Test
    public void aCardGivenBeforeTheDeviceIsRegisteredIsSavedOnTheBackendAndNotOnTheDevice() throws Exception {
        registerUser();
        JsonObject login = new JsonObject();
        login.addProperty("Email", EMAIL);
        login.addProperty("Password", "segreta1");
        // The user is logged in through the registration API to get a user token. The device
        // itself stays unregistered.
        prefs().edit().putString(BaseFragmentActivity.PREFS_USER_TOKEN, AppHost.call(server, R.string.api_reg_loginuser, login)).commit();
        AuthActivity auth = auth(AuthActivity.MODE_REGISTER);
        auth.setRegFragmentStepCC();
        AppHost.runUntil(() -> auth.findViewById(R.id.txt_cc_number) != null);
        type(auth, R.id.txt_cc_holder, "Mario Rossi");
        type(auth, R.id.txt_cc_number, "4111111111111111");
        type(auth, R.id.txt_cc_cvv, "123");
        for (int id : new int[] {R.id.spn_cc_type, R.id.spn_cc_month, R.id.spn_cc_year})
            ((Spinner) auth.findViewById(id)).setSelection(5 % ((Spinner) auth.findViewById(id)).getCount());
        click(auth, R.id.btn_save);
        // The number and CVV must not be kept in preferences while the device is still
        // unregistered.
        assertNull(prefs().getString("REG_CC_Number", null));
        assertNull(prefs().getString("REG_CC_Cvv", null));

        assertEquals(CoachMarkMainActivity_.class, AppHost.next().getClass());
        JsonObject session = new JsonObject();
        session.addProperty("SessionToken", prefs().getString(BaseFragmentActivity.PREFS_SESSION_TOKEN, null));
        // The card list for the new session must show the last four digits, "1111", of
        // 4111111111111111.
        assertTrue(String.valueOf(AppHost.post(server, R.string.api_cc_list, session)).contains("\"NumFinaleCarta\":\"1111\""));
    }

    @Test
    public void aLoginOrAPinRequestThatCannotReachTheBackendShowsTheError() throws Exception {
        registerUser();
        AuthActivity auth = auth(AuthActivity.MODE_LOGIN);
        // From here every request is reset at once, so the error dialog comes without waiting for
        // the client's timeout. Closing the socket at the end of the block frees the port.
        try (ServerSocket dropped = AppHost.dropConnections(server)) {
            type(auth, R.id.txt_username, EMAIL);
            type(auth, R.id.txt_password, "segreta1");
            click(auth, R.id.btn_login);
            expectDialog(auth.getString(R.string.error_ws_default));
            // The login alert is closed first. The next expectDialog can then only match the PIN
            // request's alert, which carries the same message.
            AppHost.dialogMessage();

            // Opens the PIN password-request form directly, with the email filled in.
            auth.setAuthFragmentLoginRequestPassword(null, EMAIL, null);
            AppHost.runUntil(() -> auth.findViewById(R.id.txt_cellphone) != null);
            type(auth, R.id.txt_cellphone, PHONE);
            click(auth, R.id.fragment_reg_request_password_btn_next);
            expectDialog(auth.getString(R.string.error_ws_default));
        }
    }

    @Test
    public void registrationChecksItsFormAndShowsTheServersRefusal() throws Exception {
        registerUser();
        AuthActivity auth = auth(AuthActivity.MODE_REGISTER);
        String title = auth.getString(R.string.validation_title);

        click(auth, R.id.btn_send_form);
        // Sending the empty form shows the validation alert, which carries validation_title.
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The address has no @, so the validation message for e-mail appears.
        fillStep1(auth, "mario.rossi-example.it", "segreta1", "segreta1");
        click(auth, R.id.btn_send_form);
        assertTrue(dialog().contains(auth.getString(R.string.validation_email)));
        type(auth, R.id.txt_email, EMAIL);
        type(auth, R.id.txt_password2, "segreta2");
        click(auth, R.id.btn_send_form);
        assertEquals(auth.getString(R.string.reg_step1_error_PasswordsNotEqual), dialog());
        // A five-character password that matches its confirmation still fails the length check.
        type(auth, R.id.txt_password, "corta");
        type(auth, R.id.txt_password2, "corta");
        click(auth, R.id.btn_send_form);
        assertEquals(auth.getString(R.string.reg_step1_error_PasswordLength), dialog());

        type(auth, R.id.txt_password, "segreta1");
        type(auth, R.id.txt_password2, "segreta1");
        click(auth, R.id.btn_send_form);
        // registerUser already registered EMAIL, and the server's refusal is shown as error_api_5.
        expectDialog(auth.getString(R.string.error_api_5));

        AuthActivity login = auth(AuthActivity.MODE_LOGIN);
        // Login checks the address format too: "mario.rossi@" is rejected, and no email is stored.
        type(login, R.id.txt_username, "mario.rossi@");
        type(login, R.id.txt_password, "segreta1");
        click(login, R.id.btn_login);
        assertTrue(dialog().contains(auth.getString(R.string.validation_email)));
        assertNull(prefs().getString(BaseFragmentActivity.PREFS_EMAIL, null));
    }

    @Test
    public void loginShowsAWrongPasswordThenOpensTheMainScreen() throws Exception {
        registerUser();
        AuthActivity auth = auth(AuthActivity.MODE_LOGIN);
        type(auth, R.id.txt_username, EMAIL);
        type(auth, R.id.txt_password, "sbagliata");
        click(auth, R.id.btn_login);
        // A wrong password is shown as error_wrong_login_data, and the form stays open for another
        // try.
        expectDialog(auth.getString(R.string.error_wrong_login_data));

        type(auth, R.id.txt_password, "segreta1");
        click(auth, R.id.btn_login);
        assertEquals(CoachMarkMainActivity_.class, AppHost.next().getClass());
        assertNotNull(prefs().getString(BaseFragmentActivity.PREFS_DEVICE_TOKEN, null));
        assertNotNull(prefs().getString(BaseFragmentActivity.PREFS_SESSION_TOKEN, null));
    }

    @Test
    public void loginRenewsADeviceTokenThatHasExpired() throws Exception {
        registerUser();
        AuthActivity auth = auth(AuthActivity.MODE_LOGIN);
        // With the server's expireNextDevice set, login must still reach the main screen.
        server.expireNextDevice();
        type(auth, R.id.txt_username, EMAIL);
        type(auth, R.id.txt_password, "segreta1");
        click(auth, R.id.btn_login);
        assertEquals(CoachMarkMainActivity_.class, AppHost.next().getClass());
    }

    @Test
    public void facebookLoginThatCannotReachFacebookLeavesTheUserOnTheForm() {
        for (int mode : new int[] {AuthActivity.MODE_LOGIN, AuthActivity.MODE_REGISTER}) {
            AuthActivity auth = auth(mode);
            click(auth, mode == AuthActivity.MODE_LOGIN ? R.id.btn_facebook_login : R.id.btn_facebook_registration);
            // Both Facebook buttons start Facebook's login activity for a result. The test builds
            // that activity and feeds its result back by hand.
            ShadowActivity.IntentForResult started = shadowOf(auth).getNextStartedActivityForResult();
            assertEquals("com.facebook.LoginActivity", started.intent.getComponent().getClassName());
            Activity facebook = Robolectric.buildActivity(com.facebook.LoginActivity.class, started.intent).setup().get();
            // The Facebook login activity finishes at once in this setup, so the session ends as
            // CLOSED_LOGIN_FAILED.
            assertTrue(facebook.isFinishing());
            shadowOf(auth).receiveResult(started.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
            AppHost.runUntil(() -> Session.getActiveSession().getState() == SessionState.CLOSED_LOGIN_FAILED);
            assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
            assertFalse(auth.isFinishing());
            // After the failure the user stays on the same form, and the activity is not
            // finishing.
            assertNotNull(auth.findViewById(mode == AuthActivity.MODE_LOGIN ? R.id.btn_login : R.id.btn_send_form));
        }
    }

    @Test
    public void aForgottenPasswordIsSentByMailAndLogsIn() throws Exception {
        registerUser();
        AuthActivity auth = auth(AuthActivity.MODE_LOGIN);
        // An unknown address comes first and must give alert_forgot_pass_failed. The registered
        // one must give alert_forgot_pass_send.
        for (String email : new String[] {"nessuno@example.it", EMAIL}) {
            click(auth, R.id.link_forgot_pass);
            // The forgotten-password link opens an alert with its own email field and a positive
            // button that sends the request.
            AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) request.findViewById(R.id.txt_email)).setText(email);
            request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            expectDialog(auth.getString(email.equals(EMAIL) ? R.string.alert_forgot_pass_send : R.string.alert_forgot_pass_failed));
        }

        type(auth, R.id.txt_username, EMAIL);
        // The greedy ".* " removes everything up to the last space of the mail. So "Nuova
        // password: abc123" leaves "abc123" as the password.
        type(auth, R.id.txt_password, server.lastMessageTo(EMAIL).replaceAll(".* ", ""));
        click(auth, R.id.btn_login);
        assertEquals(CoachMarkMainActivity_.class, AppHost.next().getClass());
    }

    @Test
    public void aPasswordChangedByPinLogsInWithTheNewPassword() throws Exception {
        registerUser();
        AuthActivity auth = auth(AuthActivity.MODE_LOGIN);
        auth.setAuthFragmentLoginRequestPassword(null, EMAIL, null);
        AppHost.runUntil(() -> auth.findViewById(R.id.txt_cellphone) != null);
        type(auth, R.id.txt_cellphone, PHONE);
        click(auth, R.id.fragment_reg_request_password_btn_next);
        AppHost.runUntil(() -> auth.findViewById(R.id.txt_sms_code) != null);

        // Code "0" is refused, and the server's message is shown as it stands.
        type(auth, R.id.txt_sms_code, "0");
        type(auth, R.id.txt_password, "nuova123");
        type(auth, R.id.txt_confirm_password, "nuova123");
        click(auth, R.id.fragment_reg_request_change_password_btn_next);
        expectDialog("La password non valida o Codice SMS non corretto");
        type(auth, R.id.txt_sms_code, server.lastMessageTo(PHONE).replaceAll("\\D", ""));
        click(auth, R.id.fragment_reg_request_change_password_btn_next);
        // The correct SMS code changes the password and logs in, ending on the main coach-mark
        // screen.
        assertEquals(CoachMarkMainActivity_.class, AppHost.next().getClass());
    }

    @Test
    public void aRestartWithARefusedTokenOpensTheWelcomeScreenAndOfflineTheMainScreenAtOnce() throws Exception {
        // A device token the server does not know sends a restart back to the welcome screen with
        // a toast.
        prefs().edit().putString(BaseFragmentActivity.PREFS_DEVICE_TOKEN, "sconosciuto").commit();
        assertEquals(WelcomeActivity_.class, AppHost.launch().getClass());
        assertEquals("Errore di accesso", ShadowToast.getTextOfLatestToast());

        AppHost.registerDevice(server, EMAIL, "segreta1");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a restart with a registered device opens the main screen at
        // once. No session token is fetched.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(CoachMarkMainActivity_.class, AppHost.launch().getClass());
        assertNull(prefs().getString(BaseFragmentActivity.PREFS_SESSION_TOKEN, null));
    }

    @Test
    public void theVersionCheckLetsAnOldVersionGoOnAndBlocksAForbiddenOne() throws Exception {
        AppHost.registerDevice(server, EMAIL, "segreta1");
        Context app = RuntimeEnvironment.getApplication();
        // Version "0.9" gets the upgrade notice and still reaches the main screen.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        assertEquals(CoachMarkMainActivity_.class, AppHost.launch().getClass());
        assertEquals(app.getString(R.string.system_upgrade_version), dialog());

        // Version "0.8" stops on the splash screen with the forbidden-version alert. Its positive
        // button finishes the splash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.8";
        Activity splash = AppHost.launch();
        assertEquals(SplashScreenActivity.class, splash.getClass());
        assertEquals(app.getString(R.string.system_forbiden_version), dialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(splash::isFinishing);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void logoutFromTheDrawerEndsTheSessionAndReturnsToTheWelcomeScreen() throws Exception {
        AppHost.registerDevice(server, EMAIL, "segreta1");
        // With the main coach mark marked as done, launch settles on MainActivity_ instead of the
        // coach-mark screen.
        prefs().edit().putBoolean(BaseFragmentActivity.PREFS_COACH_MARK_MAIN_DONE, true).commit();
        Activity main = AppHost.launch();
        assertEquals(MainActivity_.class, main.getClass());
        String session = prefs().getString(BaseFragmentActivity.PREFS_SESSION_TOKEN, null);

        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 8, 8);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(WelcomeActivity_.class, AppHost.next().getClass());
        // Logout removes both tokens but keeps the coach-mark flag.
        assertNull(prefs().getString(BaseFragmentActivity.PREFS_DEVICE_TOKEN, null));
        assertNull(prefs().getString(BaseFragmentActivity.PREFS_SESSION_TOKEN, null));
        assertTrue(prefs().getBoolean(BaseFragmentActivity.PREFS_COACH_MARK_MAIN_DONE, false));
        JsonObject body = new JsonObject();
        body.addProperty("SessionToken", session);
        // AppHost.call throws IOException on any answer other than 200 or 204. Reaching fail means
        // the old session was still accepted.
        try {
            AppHost.call(server, R.string.api_auth_logout, body);
            fail("the session is still open");
        } catch (IOException ended) {
            // the server answers 403 to a session that has ended
        }
    }
}
