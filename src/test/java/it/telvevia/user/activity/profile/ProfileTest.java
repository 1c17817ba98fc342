/*
 * Drives the profile area's screens under Robolectric against a StubApiServer that holds one
 * registered user, and checks both what the screens show and what the server then holds. Every
 * test starts from the session token that startBackend writes into SecurePreferences, so screens
 * built directly with Robolectric.buildActivity act as a logged-in user. Results flow back by
 * hand: a screen opened for a result is run until it finishes, and its result is then fed to the
 * opener with receiveResult. Saved state is checked in one of two ways: by building the screen
 * again and waiting for its data to load, or by logging in through the server.
 */
package it.telvevia.user.activity.profile;

import static it.telvevia.user.AppHost.dialogMessage;
import static it.telvevia.user.AppHost.text;
import static it.telvevia.user.AppHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import backend.StubApiServer;

import com.facebook.Session;
import com.google.gson.JsonObject;

import it.telvevia.user.AppHost;
import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaTermsActivity_;
import it.telvevia.user.WelcomeActivity_;
import it.telvevia.user.util.SecurePreferences;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The address registered in startBackend. Screens load it back from the server, and two tests
     * reload it to show that nothing new was saved.
     */
    private static final String EMAIL = "mario.rossi@example.it";

    private StubApiServer server;

    @Before
    public void startBackend() throws Exception {
        // Started before and stopped after each test, so no test sees a server left running by
        // another.
        server = StubApiServer.start(StubApiServer.configuredPort());
        // A device that is registered and has a session, as after the app's start.
        JsonObject device = new JsonObject();
        // The device token returned for the registered account is sent as DeviceToken to the login
        // call below, and that call's reply becomes the session token.
        device.addProperty("DeviceToken", AppHost.registerDevice(server, EMAIL, "segreta1"));
        // Stored under PREFS_SESSION_TOKEN before any activity is built, so every screen that
        // reads it finds a session.
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit().putString(BaseFragmentActivity.PREFS_SESSION_TOKEN,
                AppHost.call(server, R.string.api_auth_login, device)).commit();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void theProfileShowsTheUserAndSurvivesAFailedFacebookLogin() {
        // Opened through the drawer and already loaded, so the name and email come from the
        // server's reply.
        Activity profile = openProfile();
        assertEquals("Mario Rossi", text(profile, R.id.txt_profile_name));
        assertEquals(EMAIL, text(profile, R.id.txt_profile_email));

        // Tapping the Facebook row starts the Facebook SDK's login activity. Robolectric only
        // records its Intent and runs nothing.
        profile.findViewById(R.id.layout_email_facebook).performClick();
        Intent login = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        // Facebook can't be reached here: its login screen ends cancelled.
        shadowOf(profile).receiveResult(login, Activity.RESULT_CANCELED, null);
        // The condition never holds, so this waits out the full limit. That gives any late
        // callback from the cancelled login time to change the screen before the checks.
        AppHost.runUntil(() -> false);

        // After a cancelled login the Facebook Session is closed, the linked-email field stays
        // empty and the row can be tapped again.
        assertTrue(Session.getActiveSession().isClosed());
        assertEquals("", text(profile, R.id.txt_value_email_facebook));
        assertTrue(profile.findViewById(R.id.layout_email_facebook).isEnabled());
    }

    @Test
    public void anEditedProfileIsSavedAndShownAgain() {
        Activity profile = openProfile();
        profile.findViewById(R.id.btn_profile_eurocredit).performClick();
        // Peeked, not taken, so AppHost.next can still build the edit screen from the same started
        // Intent. The Intent is kept to deliver the result to the profile later.
        Intent request = shadowOf(profile).peekNextStartedActivityForResult().intent;
        FragmentActivity edit = (FragmentActivity) AppHost.next();
        // The name field fills only once the profile request has answered.
        AppHost.runUntil(() -> text(edit, R.id.txt_name).length() > 0);

        type(edit, R.id.txt_name, "Maria");
        type(edit, R.id.txt_email, "maria.rossi@example.it");
        ((Spinner) edit.findViewById(R.id.spn_gender)).setSelection(2);
        ((Spinner) edit.findViewById(R.id.spn_city)).setSelection(2);
        // The date field opens a DialogFragment tagged datePicker. Idling the looper lets the
        // fragment transaction run, so getDialog below is not null.
        edit.findViewById(R.id.txt_birthdate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) edit.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // DatePicker months count from zero, so 2 becomes 03 in the day-first text checked on the
        // reloaded screen.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btn_ok).performClick();
        // isFinishing turns true once the save reply has been handled, and the result code
        // confirms it was RESULT_OK.
        AppHost.runUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The profile reloads on this result. Only the first name was typed, so the expected full
        // name keeps the surname that was not edited.
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, null);
        AppHost.runUntil(() -> text(profile, R.id.txt_profile_name).equals("Maria Rossi"));
        assertEquals("maria.rossi@example.it", text(profile, R.id.txt_profile_email));

        // A fresh edit screen reads everything back from the server, which proves the birth date
        // and both spinner choices were stored and not only shown.
        Activity again = Robolectric.buildActivity(EditProfileActivity_.class).setup().get();
        AppHost.runUntil(() -> text(again, R.id.txt_birthdate).length() > 0);
        assertEquals("05/03/1990", text(again, R.id.txt_birthdate));
        assertEquals(2, ((Spinner) again.findViewById(R.id.spn_gender)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.spn_city)).getSelectedItemPosition());
    }

    @Test
    public void aMalformedEmailOrAnUnderageBirthDateSavesNothing() {
        Activity edit = loadedEdit();
        // There is no dot after the domain, so validation rejects the email before any request.
        // The dialog text is the field label, a colon, then the rule's message.
        type(edit, R.id.txt_email, "mario.rossi@example");
        edit.findViewById(R.id.btn_ok).performClick();
        assertEquals(edit.getString(R.string.reg_step1_email) + ": " + edit.getString(R.string.validation_email),
                dialogMessage());

        type(edit, R.id.txt_email, "nuovo@example.it");
        // A birth date ten years before the current year fails the age rule while the email now
        // passes, so this second dialog shows the age message.
        type(edit, R.id.txt_birthdate, "1/1/" + (java.time.Year.now().getValue() - 10));
        edit.findViewById(R.id.btn_ok).performClick();
        assertEquals(edit.getString(R.string.reg_step2_error_AgeRestriction), dialogMessage());
        // Waits out the limit so that a stray save would have had time to finish the screen before
        // the two checks.
        AppHost.runUntil(() -> false);
        assertFalse(edit.isFinishing());
        // A new edit screen still loads the original email, so neither attempt saved anything.
        assertEquals(EMAIL, text(loadedEdit(), R.id.txt_email));
    }

    @Test
    public void deletingTheAccountReturnsToTheWelcomeScreen() {
        Activity edit = loadedEdit();
        edit.findViewById(R.id.btn_delete_account).performClick();
        // The positive button confirms the delete, and the welcome screen is the next activity
        // started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(WelcomeActivity_.class, AppHost.next().getClass());
        // The old credentials no longer log in once the account is gone.
        assertFalse(login(EMAIL, "segreta1"));
    }

    @Test
    public void thePasswordChangesOnlyWhenLongEnoughAndRepeated() {
        Activity screen = Robolectric.buildActivity(ChangePasswordActivity_.class).setup().get();
        // Five characters in both fields, so the length rule fails first.
        type(screen, R.id.txtPassword, "corta");
        type(screen, R.id.txtRipetiPassword, "corta");
        screen.findViewById(R.id.btnSalvaStep1).performClick();
        assertEquals(screen.getString(R.string.reg_step1_error_PasswordLength), dialogMessage());

        // The repeat field still holds the short value, yet the message shown is the mismatch one,
        // not the length one.
        type(screen, R.id.txtPassword, "segreta2");
        screen.findViewById(R.id.btnSalvaStep1).performClick();
        assertEquals(screen.getString(R.string.dialog_password_error), dialogMessage());

        type(screen, R.id.txtRipetiPassword, "segreta2");
        screen.findViewById(R.id.btnSalvaStep1).performClick();
        AppHost.runUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Logging in with the new password proves the server stored it.
        assertTrue(login(EMAIL, "segreta2"));
    }

    @Test
    public void aNewPhoneIsConfirmedWithTheSmsCodeAndARefusedNumberSendsNothing() {
        Activity edit = loadedEdit();
        edit.findViewById(R.id.txt_mobilephone).performClick();
        // Peeked so the phone screen can be built from it, and kept so its result can later be
        // returned to the edit screen.
        Intent request = shadowOf(edit).peekNextStartedActivityForResult().intent;
        Activity phone = AppHost.next();

        // Five digits fail the mobile number rule.
        type(phone, R.id.txt_new_phone, "12345");
        phone.findViewById(R.id.btnSalvaStep1).performClick();
        assertEquals(phone.getString(R.string.reg_step1_mobile) + ": " + phone.getString(R.string.validation_mobilephone),
                dialogMessage());
        // Gives any send time to reach the stub before checking that no message went to the
        // refused number.
        AppHost.runUntil(() -> false);
        assertNull(server.lastMessageTo("12345"));

        type(phone, R.id.txt_new_phone, "3391234567");
        phone.findViewById(R.id.btnSalvaStep1).performClick();
        // The code field appears only after the server has accepted the number and sent the SMS.
        AppHost.runUntil(() -> phone.findViewById(R.id.txt_sms_code).getVisibility() == View.VISIBLE);
        // The code is taken from the stub's last message to that number by stripping every
        // non-digit character.
        type(phone, R.id.txt_sms_code, server.lastMessageTo("3391234567").replaceAll("\\D", ""));
        phone.findViewById(R.id.btnSalvaStep1).performClick();
        AppHost.runUntil(phone::isFinishing);

        // The phone screen's own result code and Intent are handed to the edit screen, which then
        // shows the number. A reloaded screen proves the server stored it.
        shadowOf(edit).receiveResult(request, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
        assertEquals("3391234567", text(edit, R.id.txt_mobilephone));
        assertEquals("3391234567", text(loadedEdit(), R.id.txt_mobilephone));
    }

    @Test
    public void aGroupIsJoinedByItsCodeFromTheGroupsScreen() {
        ActivityController<GroupsActivity_> groups = Robolectric.buildActivity(GroupsActivity_.class).setup();
        // The empty-list view shows once the group request has answered with no groups.
        AppHost.runUntil(() -> groups.get().findViewById(R.id.noResult).getVisibility() == View.VISIBLE);

        shadowOf(groups.get()).clickMenuItem(R.id.action_add_group);
        Activity add = AppHost.next();
        // An unknown code. It answers with an error dialog whose text is checked below.
        type(add, R.id.txtGroupCode, "NESSUNO");
        shadowOf(add).clickMenuItem(R.id.action_add_group);
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Nessun gruppo esiste con questo codice", dialogMessage());

        // A known code typed in lower case; the list below shows it in upper case.
        type(add, R.id.txtGroupCode, "cral2024");
        shadowOf(add).clickMenuItem(R.id.action_add_group);
        AppHost.runUntil(add::isFinishing);
        assertEquals("Gruppo aggiunto con successo", ShadowToast.getTextOfLatestToast());

        // Pausing and resuming the groups screen makes it load its list again, and the list now
        // holds the joined group.
        groups.pause().resume();
        ListView list = groups.get().findViewById(R.id.list_Groups);
        AppHost.runUntil(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, groups.get().findViewById(R.id.noResult).getVisibility());
        // getView with no recycled view builds the first row straight from the adapter.
        assertEquals("CRAL2024", text(list.getAdapter().getView(0, null, list), R.id.txtGroupName));
    }

    @Test
    public void thePrivacyConsentsAreSavedAndTheTermsPagesOpen() {
        Activity privacy = loadedPrivacy();
        // The loaded consents start with the first one refused.
        assertEquals(R.id.radio1_no, ((RadioGroup) privacy.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());
        ((RadioGroup) privacy.findViewById(R.id.radioGroup1)).check(R.id.radio1_ok);
        ((RadioGroup) privacy.findViewById(R.id.radioGroup2)).check(R.id.radio2_ok);
        privacy.findViewById(R.id.btn_aggiorna).performClick();
        AppHost.runUntil(privacy::isFinishing);
        // The saved choice is also returned to the caller as the privacy1 extra.
        assertTrue(shadowOf(privacy).getResultIntent().getBooleanExtra("privacy1", false));
        // Reloading proves that both answers reached the server.
        Activity reloaded = loadedPrivacy();
        assertEquals(R.id.radio1_ok, ((RadioGroup) reloaded.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId());
        assertEquals(R.id.radio2_ok, ((RadioGroup) reloaded.findViewById(R.id.radioGroup2)).getCheckedRadioButtonId());

        reloaded.findViewById(R.id.txtTosBottom1).performClick();
        assertEquals(reloaded.getString(R.string.condizioni_web_url), startedTerms(reloaded));
        reloaded.findViewById(R.id.txtTosBottom2).performClick();
        assertEquals(reloaded.getString(R.string.regolamento_web_url), startedTerms(reloaded));
        // The top text carries its link as a ClickableSpan inside the text rather than as a view,
        // so its first span is clicked directly.
        Spanned top = (Spanned) ((TextView) reloaded.findViewById(R.id.txtTosTop)).getText();
        top.getSpans(0, top.length(), ClickableSpan.class)[0].onClick(reloaded.findViewById(R.id.txtTosTop));
        assertEquals(reloaded.getString(R.string.privacy_web_url), startedTerms(reloaded));
    }

    @Test
    public void whenTheConnectionDropsEachProfileScreenSaysSoAndLeavesNoSpinner() throws IOException {
        // All three screens are loaded before the connection drops, so only their later requests
        // meet the dead server.
        Activity edit = loadedEdit(), privacy = loadedPrivacy();
        Activity password = Robolectric.buildActivity(ChangePasswordActivity_.class).setup().get();
        // Try-with-resources closes the returned socket when the block ends, after every check has
        // run.
        try (ServerSocket dropped = AppHost.dropConnections(server)) {
            String error = edit.getString(R.string.error_ws_default);

            // An adult birth date lets the save get past the age rule and actually send a request.
            type(edit, R.id.txt_birthdate, "1/1/1990");
            edit.findViewById(R.id.btn_ok).performClick();
            assertEquals(error, failure());
            edit.findViewById(R.id.btn_delete_account).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Clears the recorded dialogs. The delete confirmation has no progress bar, so without
            // this reset failure() would accept it at once as the latest alert.
            ShadowAlertDialog.reset();
            assertEquals(error, failure());
            privacy.findViewById(R.id.btn_aggiorna).performClick();
            assertEquals(error, failure());
            type(password, R.id.txtPassword, "segreta2");
            type(password, R.id.txtRipetiPassword, "segreta2");
            password.findViewById(R.id.btnSalvaStep1).performClick();
            assertEquals(error, failure());
            // The password screen stays open after a failed save.
            assertFalse(password.isFinishing());

            // Each screen also requests its data when it opens. The assertion message names the
            // screen that failed the check.
            for (Class<? extends Activity> screen : Arrays.asList(ProfileActivity_.class, EditProfileActivity_.class,
                    PrivacyActivity_.class, GroupsActivity_.class)) {
                Robolectric.buildActivity(screen).setup();
                assertEquals(screen.getSimpleName(), error, failure());
            }
        }
    }

    /**
     * The message a screen shows when its request got no answer; by then no progress dialog is
     * showing. A request whose connection the client never saw reset ends at its 30-second timeout.
     */
    private static String failure() {
        // The 40000 limit outlasts the 30-second timeout named above. The latest alert may be the
        // progress dialog itself, so the wait also requires it to lack a progress bar.
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogProgressBar) == null, 40000);
        // No progress dialog may still be showing behind the error.
        assertFalse(ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d.isShowing() && d.findViewById(R.id.dialogProgressBar) != null));
        return dialogMessage();
    }

    /** The profile as the app opens it: from the main screen's drawer. */
    private Activity openProfile() {
        // Set before launch, so the main screen opens with its coach mark already marked done.
        new SecurePreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(BaseFragmentActivity.PREFS_COACH_MARK_MAIN_DONE, true).commit();
        Activity main = AppHost.launch();
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        Activity profile = AppHost.next();
        // Returned only once the name has loaded from the server.
        AppHost.runUntil(() -> text(profile, R.id.txt_profile_name).length() > 0);
        return profile;
    }

    private Activity loadedEdit() {
        Activity edit = Robolectric.buildActivity(EditProfileActivity_.class).setup().get();
        // The email field fills only from the profile reply, so a non-empty value means the screen
        // has loaded.
        AppHost.runUntil(() -> text(edit, R.id.txt_email).length() > 0);
        return edit;
    }

    private Activity loadedPrivacy() {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity_.class).setup().get();
        // -1 is RadioGroup's value for no checked button. A checked button means the consents have
        // loaded.
        AppHost.runUntil(() -> ((RadioGroup) privacy.findViewById(R.id.radioGroup1)).getCheckedRadioButtonId() != -1);
        return privacy;
    }

    private static String startedTerms(Activity from) {
        // Takes the next started Intent, checks that it opens the terms screen and returns the
        // page address carried in its URL extra.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(TelveviaTermsActivity_.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("URL");
    }

    private boolean login(String email, String password) {
        JsonObject body = new JsonObject();
        body.addProperty("Email", email);
        body.addProperty("Password", password);
        try {
            // Any IOException from the call, such as the server refusing the credentials, counts
            // as a failed login.
            AppHost.call(server, R.string.api_reg_loginuser, body);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
