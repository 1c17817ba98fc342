/*
 * Tests of Validation under Robolectric, using a bare Activity as context. Before each test,
 * buildForm registers three EditTexts with a label and a required flag, and adds a validator to
 * the e-mail and mobile fields. Each test then sets some text and checks the result of validate(),
 * and where a test expects failure it also checks the text of the error dialog.
 */
package it.telvevia.user.util.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import it.telvevia.user.util.validation.validator.EmailValidator;
import it.telvevia.user.util.validation.validator.MobilePhoneValidator;
import it.telvevia.user.util.validation.validator.OppositeValidator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ValidationTest {

    private Activity activity;
    private EditText name;
    private EditText email;
    private EditText mobile;
    private Validation form;

    @Before
    public void buildForm() {
        // setup() takes the Activity through create, start and resume, so the views and the error
        // dialog have a running context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        name = new EditText(activity);
        email = new EditText(activity);
        mobile = new EditText(activity);
        form = new Validation(activity);
        // The field order here is the order of the lines expected in the error message below.
        form.addView(name, "Nome", true);
        form.addView(email, "E-mail", true).addValidator(email, new EmailValidator(activity));
        form.addView(mobile, "Cellulare", false).addValidator(mobile, new MobilePhoneValidator(activity));
    }

    /**
     * Reads the message of the latest dialog Robolectric recorded, so the caller runs validate()
     * first.
     */
    private String dialogMessage() {
        form.showErrorsDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void goodInputPasses() {
        name.setText("Mario");
        email.setText("mario.rossi@example.it");
        mobile.setText("3471234567");

        assertTrue(form.validate());
    }

    @Test
    public void eachFailingFieldGivesItsMessage() {
        // Name stays empty and fails as required, while "12" is not empty, so the optional mobile
        // field's validator runs and rejects it.
        email.setText("mario.rossi@");
        mobile.setText("12");

        assertFalse(form.validate());
        assertEquals("Nome: campo obbligatorio\n"
                + "E-mail: indirizzo e-mail non valido\n"
                + "Cellulare: numero di cellulare non valido", dialogMessage());
    }

    @Test
    public void anOptionalFieldMayStayEmpty() {
        name.setText("Mario");
        email.setText("mario.rossi@example.it");

        assertTrue(form.validate());
    }

    @Test
    public void aSpinnerLeftOnItsPlaceholderFails() {
        // The adapter selects index 0, "Tipo carta", by default, so the OppositeValidator sees its
        // own token and fails; setSelection(1) picks "VISA" and the form passes.
        Spinner type = new Spinner(activity);
        type.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,
                new String[] { "Tipo carta", "VISA" }));
        OppositeValidator notPlaceholder = new OppositeValidator(activity);
        notPlaceholder.setToken("Tipo carta");
        notPlaceholder.setMessage("campo obbligatorio");
        Validation cardForm = new Validation(activity);
        cardForm.addView(type, "Tipo carta", true).addValidator(type, notPlaceholder);

        assertFalse(cardForm.validate());
        type.setSelection(1);
        assertTrue(cardForm.validate());
    }
}
