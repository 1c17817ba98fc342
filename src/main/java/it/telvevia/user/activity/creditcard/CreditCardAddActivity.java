/*
 * Runs a form that adds a new payment card or works on one already stored in the local database.
 * onCreate reads the PostRegistration extra, and initInterface reads PrgCardToActive or
 * PrgCardToEdit. When either is positive, initInterface loads that card, fills and locks the
 * holder, type and expiry, and asks for the number and CVV again. With PrgCardToEdit, the save and
 * cancel buttons are also hidden. The expiry comes from a month/year DatePickerDialog whose
 * onDateSet fills cardMonth and cardYear. The save button validates the form, checks connectivity,
 * builds a JSON body and calls APITelvevia with a callback that either opens the main screen or
 * closes this one.
 */
package it.telvevia.user.activity.creditcard;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.activeandroid.util.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import it.telvevia.user.BaseFragmentActivity;
import it.telvevia.user.MainActivity_;
import it.telvevia.user.R;
import it.telvevia.user.TelveviaApplication;
import it.telvevia.user.model.CreditCard;
import it.telvevia.user.ui.widget.FloatLabelLayout;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.calligraphy.CalligraphyConfig;
import it.telvevia.user.util.calligraphy.CalligraphyContextWrapper;
import it.telvevia.user.util.validation.Validation;
import it.telvevia.user.util.validation.validator.OppositeValidator;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class CreditCardAddActivity extends BaseFragmentActivity implements DatePickerDialog.OnDateSetListener {

	@ViewById
	Spinner spn_cc_type;

	@ViewById
	EditText txt_cc_number;

	@ViewById
	EditText txt_cc_holder;

	@ViewById
	EditText txt_cc_holder_surname;

	@ViewById
	EditText txt_cc_date;

	@ViewById
	EditText txt_cc_cvv;

	@ViewById
	Button btn_save;

	@ViewById
	Button btn_cancel;

	Validation formFields;

	/**
	 * Network keys parallel to the spinner entries; saveCreditCard reads this by the selected
	 * spinner position, so it needs at least as many items as form_entries_credit_card.
	 */
	String[] card_key;
	String[] month_key;
	String[] year_key;

	/**
	 * Both stay -1 until onDateSet runs; after that they hold the 1-based month and the full year
	 * sent as ExpirationMonth and ExpirationYear.
	 */
	int cardMonth = -1;
	int cardYear = -1;

	/**
	 * True only when the PostRegistration extra is true; it decides whether saving writes
	 * REG_STEP_DONE and whether the callback opens the main screen or just finishes.
	 */
	Boolean isPostRegistration;

	/**
	 * Positive id of a stored card to activate, or 0 when the extra is missing; when positive,
	 * saving calls activeCreditCard instead of saveCreditCard.
	 */
	int PrgCardToActive;

	/**
	 * Positive id of a stored card shown with the save and cancel buttons hidden; 0 when the extra
	 * is missing.
	 */
	int PrgCardToEdit;

	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CalligraphyConfig.initDefault("fonts/Gotham-Book.otf");

		setContentView(R.layout.activity_credittcard_add);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		isPostRegistration = false;
		// Started without extras, the intent has a null bundle, so the flag stays false;
		// getBoolean also yields false when the key is absent.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			isPostRegistration = getIntent().getExtras().getBoolean("PostRegistration");

		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.white)));

		tracker = ((TelveviaApplication) getApplication()).getTracker(TelveviaApplication.TrackerName.APP_TRACKER);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		tracker.set("screen_name", this.getClass().getSimpleName());

	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Every context this activity uses goes through the calligraphy wrapper with the fontPath
		// attribute.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase, R.attr.fontPath));
	}

	@AfterViews
	void initInterface() {
		initPrefs();

		card_key = getResources().getStringArray(R.array.form_entries_credit_card_key);
		month_key = getResources().getStringArray(R.array.form_entries_cc_month_key);
		year_key = getResources().getStringArray(R.array.form_entries_cc_year_key);

		Bundle extras = getIntent().getExtras();
		// With no extras at all, the form opens empty in new-card mode.
		if (extras != null) {

			PrgCardToActive = getIntent().getExtras().getInt("PrgCardToActive", 0);
			PrgCardToEdit = getIntent().getExtras().getInt("PrgCardToEdit", 0);

			int PrgCard = 0;

			// PrgCardToActive is checked first, so if both extras are positive the card is
			// activated and the buttons stay visible.
			if (PrgCardToActive > 0)
				PrgCard = PrgCardToActive;
			else if (PrgCardToEdit > 0) {
				PrgCard = PrgCardToEdit;
				btn_save.setVisibility(View.GONE);
				btn_cancel.setVisibility(View.GONE);
			}

			if (PrgCard > 0) {

				txt_cc_holder.setTextColor(getResources().getColor(R.color.black_form_label_disbled));
				txt_cc_holder_surname.setTextColor(getResources().getColor(R.color.black_form_label_disbled));

				spn_cc_type.setEnabled(false);
				txt_cc_date.setEnabled(false);

				txt_cc_holder.setFocusable(false);
				txt_cc_holder_surname.setFocusable(false);

				FloatLabelLayout fll_cc_number = (FloatLabelLayout) findViewById(R.id.fll_cc_number);
				fll_cc_number.showLabel();

				CreditCard creditCardToActive = getCreditCard(PrgCard);
				// The locked fields show the stored card: the holder as saveCreditCard joined it
				// ("name surname") and the expiry.
				String holder = creditCardToActive.getHolderName();
				// Splits at the last space, so "A B C" gives name "A B" and surname "C"; with no
				// space lastIndexOf is -1, so Math.max keeps the name "" and the surname becomes
				// the whole string.
				txt_cc_holder.setText(holder.substring(0, Math.max(holder.lastIndexOf(' '), 0)));
				txt_cc_holder_surname.setText(holder.substring(holder.lastIndexOf(' ') + 1));
				// onDateSet takes a 0-based month like the picker, so the stored month is lowered
				// by one here and raised back inside; this also sets cardMonth and cardYear, so
				// the locked expiry is still sent on save.
				onDateSet(null, creditCardToActive.getExpirationYear(), creditCardToActive.getExpirationMonth() - 1, 1);
				// The stored number appears only as a hint. The number and CVV still have to be
				// typed again before saving.
				txt_cc_number.setHint(creditCardToActive.getNumFinaleCartaCustom());

				CreditCardTypeAdapter adapter = new CreditCardTypeAdapter(this, R.layout.spinner_not_required_item_form_black_v2, getResources().getStringArray(R.array.form_entries_credit_card));
				spn_cc_type.setAdapter(adapter);
				// getIndex matches the stored type against the key array, ignoring case; if
				// nothing matches, position 0, the hint entry, is selected.
				spn_cc_type.setSelection(getIndex(spn_cc_type, creditCardToActive.getTipoCarta(), R.array.form_entries_credit_card_key));
			} else {
				CreditCardTypeAdapter adapter = new CreditCardTypeAdapter(this, R.layout.spinner_not_required_item_form_black_v2, getResources().getStringArray(R.array.form_entries_credit_card));
				spn_cc_type.setAdapter(adapter);
			}

		} else {
			CreditCardTypeAdapter adapter = new CreditCardTypeAdapter(this, R.layout.spinner_not_required_item_form_black_v2, getResources().getStringArray(R.array.form_entries_credit_card));
			spn_cc_type.setAdapter(adapter);
		}

		setValidator();

		// Formatting Edittext
		txt_cc_number.addTextChangedListener(new TextWatcher() {
			// Remembers across the two callbacks whether the edit just removed exactly one space.
			private boolean spaceDeleted;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// The count characters about to be replaced; a single backspace over a space
				// yields " ".
				CharSequence charDeleted = s.subSequence(start, start + count);
				spaceDeleted = " ".equals(charDeleted.toString());
			}

			public void afterTextChanged(Editable editable) {
				// Remove listener to prevent infinite loop
				txt_cc_number.removeTextChangedListener(this);
				// The cursor is moved by the number of spaces the reformat added or removed:
				// typing a fifth digit turns "12345" into "1234 5", one longer, so a cursor at 5
				// moves to 6.
				int cursorPosition = txt_cc_number.getSelectionStart();
				String withSpaces = formatText(editable);
				txt_cc_number.setText(withSpaces);
				txt_cc_number.setSelection(cursorPosition + (withSpaces.length() - editable.length()));
				// Deleting the space in "1234 5" gives "12345", which is reformatted back to "1234
				// 5"; the cursor goes from 4 to 5 by the length rule, then back to 4. The space
				// stays, and the cursor just steps over it.
				if (spaceDeleted) {
					txt_cc_number.setSelection(txt_cc_number.getSelectionStart() - 1);
					spaceDeleted = false;
				}
				txt_cc_number.addTextChangedListener(this);
			}

			// Keeps only digits and puts a space before every fourth digit after the first group,
			// e.g. "1234567890" becomes "1234 5678 90"; there is no length limit.
			private String formatText(CharSequence text) {
				StringBuilder formatted = new StringBuilder();
				int count = 0;
				for (int i = 0; i < text.length(); ++i) {
					if (Character.isDigit(text.charAt(i))) {
						if (count % 4 == 0 && count > 0)
							formatted.append(" ");
						formatted.append(text.charAt(i));
						++count;
					}
				}
				return formatted.toString();
			}
		});

		// Textbox Date => DatePickerDialog
		txt_cc_date.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					showDatePicker();
			}

		});

	}

	@Click(R.id.txt_cc_date)
	void showDatePicker() {
		// Passes this activity as listener, so the chosen month and year arrive in onDateSet.
		createDialogWithoutDateField(this).show();
	}

	/**
	 * Registers all six inputs as required with their label strings; the date and type fields also
	 * get an OppositeValidator with the not-empty message.
	 */
	void setValidator() {
		formFields = new Validation(this);
		formFields.addView(txt_cc_number, getResources().getString(R.string.reg_step3_cc_number), true);
		formFields.addView(txt_cc_holder, getResources().getString(R.string.reg_step3_cc_holder), true);
		formFields.addView(txt_cc_holder_surname, getResources().getString(R.string.reg_step3_cc_holder_surname), true);
		OppositeValidator check_spinner = new OppositeValidator(this);
		check_spinner.setToken(getString(R.string.reg_step3_cc_month));
		check_spinner.setMessage(getString(R.string.validation_not_empty));
		formFields.addView(txt_cc_date, getResources().getString(R.string.reg_step3_cc_month), true).addValidator(txt_cc_date, check_spinner);
		check_spinner.setToken(getString(R.string.reg_step3_cc_type));
		check_spinner.setMessage(getString(R.string.validation_not_empty));
		formFields.addView(spn_cc_type, getResources().getString(R.string.reg_step3_cc_type), true).addValidator(spn_cc_type, check_spinner);
		formFields.addView(txt_cc_cvv, getResources().getString(R.string.reg_step3_cc_cvv), true);

	}

	@Click(R.id.btn_save)
	void validateCreditCardForm() {
		// Validation comes first; the network request is only attempted when every field passes
		// and a connection is present.
		if (formFields.validate()) {
			if (isConnected(getBaseContext()))
				saveCreditCard();
			else
				showDlgNoConnectivity();
		} else {
			formFields.showErrorsDialog(this);
		}
	}

	private void saveCreditCard() {
		JsonObject json = new JsonObject();
		json.addProperty("SessionToken", getSessionToken());
		// Joined with one space, which is the same split point initInterface uses when reloading
		// the holder.
		json.addProperty("HolderName", txt_cc_holder.getText().toString() + " " + txt_cc_holder_surname.getText().toString());
		json.addProperty("Network", card_key[spn_cc_type.getSelectedItemPosition()]);
		// All whitespace is stripped from the display format, so "1234 5678" is sent as
		// "12345678".
		json.addProperty("Number", txt_cc_number.getText().toString().replaceAll("\\s", ""));
		json.addProperty("CVV", txt_cc_cvv.getText().toString());
		json.addProperty("ExpirationMonth", cardMonth);
		json.addProperty("ExpirationYear", cardYear);

		// Callback handed to APITelvevia. After registration it moves on to the main screen;
		// otherwise it just closes this screen.
		Callable<Void> callable = new Callable<Void>() {

			@Override
			public Void call() {
				// Tutto OK => apri mainActivity o chiudi questa view
				if (isPostRegistration)
					openMainActivity();
				else
					closeView();
				return null;
			}
		};

		// Activation takes priority over post-registration; in the post-registration branch
		// REG_STEP_DONE is set to 4 before the request is sent.
		if (PrgCardToActive > 0)
			APITelvevia.activeCreditCard(getActualActivity(), getSessionToken(), getDeviceToken(), callable, json, PrgCardToActive);
		else if (isPostRegistration) {
			mSecurePrefs.edit().putInt("REG_STEP_DONE", 4).commit();
			APITelvevia.saveCreditCard(getActualActivity(), getSessionToken(), getDeviceToken(), callable, json);
		} else
			APITelvevia.saveCreditCard(getActualActivity(), getSessionToken(), getDeviceToken(), callable, json);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Click(R.id.btn_cancel)
	void cancellButton() {
		finish();
	}

	void closeView() {
		finish();
	}

	/**
	 * Deletes every REG_CC_* key and REG_AddCreditCard from mSecurePrefs, marks step 4 done, then
	 * opens MainActivity_ with CLEAR_TOP. If MainActivity_ is already on the back stack, the
	 * activities above it are cleared, and this screen finishes.
	 */
	void openMainActivity() {
		// Rimuovo tutti i registration Step
		mSecurePrefs.edit().remove("REG_AddCreditCard").commit();
		mSecurePrefs.edit().remove("REG_CC_HolderName").commit();
		mSecurePrefs.edit().remove("REG_CC_Network").commit();
		mSecurePrefs.edit().remove("REG_CC_Number").commit();
		mSecurePrefs.edit().remove("REG_CC_Cvv").commit();
		mSecurePrefs.edit().remove("REG_CC_ExpirationMonth").commit();
		mSecurePrefs.edit().remove("REG_CC_ExpirationYear").commit();
		mSecurePrefs.edit().putInt("REG_STEP_DONE", 4).commit();

		Intent intent = new Intent(this, MainActivity_.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Uses the ActiveAndroid query builder; executeSingle gives the first matching row, or null
	 * when no card has that PrgCard.
	 */
	CreditCard getCreditCard(int PrgCard) {
		return new Select().from(CreditCard.class).where("PrgCard = ?", PrgCard).executeSingle();
	}

	// Utils
	private int getIndex(Spinner spinner, String myString, int R_entries_credit_card_key) {
		String[] keys = getResources().getStringArray(R_entries_credit_card_key);

		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (keys[i].equalsIgnoreCase(myString)) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * Starts at today's date in the default time zone. Reflection finds the private mDatePicker
	 * field and its mDaySpinner and hides the day column; if a field isn't found nothing is
	 * hidden, and any reflection error is logged while the dialog is still returned.
	 */
	private DatePickerDialog createDialogWithoutDateField(DatePickerDialog.OnDateSetListener listener) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(new Date());
		DatePickerDialog dpd = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

		try {
			// Hide the day spinner so only month and year can be picked
			Field[] datePickerDialogFields = dpd.getClass().getDeclaredFields();

			for (Field datePickerDialogField : datePickerDialogFields) {
				if (datePickerDialogField.getName().equals("mDatePicker")) {
					datePickerDialogField.setAccessible(true);

					DatePicker datePicker = (DatePicker) datePickerDialogField.get(dpd);
					Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();

					for (Field datePickerField : datePickerFields) {
						Log.i("test", datePickerField.getName());
						if ("mDaySpinner".equals(datePickerField.getName())) {
							datePickerField.setAccessible(true);

							Object dayPicker = datePickerField.get(datePicker);
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
				}
			}
		} catch (Exception ex) {

			DebugLog.e(ex.getLocalizedMessage());
		}

		return dpd;
	}

	/**
	 * Position 0 is inflated with the hint layout, so the first entry acts as a placeholder; a new
	 * view is inflated on every call and convertView is ignored.
	 */
	class CreditCardTypeAdapter extends ArrayAdapter<String> {

		Context context;
		LayoutInflater inflater;
		String[] entries;

		public CreditCardTypeAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
			this.context = context;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.entries = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text = null;

			if (position == 0)
				text = (TextView) inflater.inflate(R.layout.spinner_not_required_item_form_black_hint_v2, null);
			else
				text = (TextView) inflater.inflate(R.layout.spinner_not_required_item_form_black_v2, null);

			if (entries != null && position < entries.length)
				text.setText(entries[position]);

			return text;
		}
	}

	/**
	 * monthOfYear is 0-based, so 6 becomes cardMonth 7, shown as "07"; year % 1000 keeps the last
	 * three digits, so 2031 shows as "07/31".
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		cardMonth = monthOfYear + 1;
		cardYear = year;
		txt_cc_date.setText(((cardMonth >= 10) ? "" + cardMonth : "0" + cardMonth) + "/" + ("" + (year % 1000)));

	}
}
