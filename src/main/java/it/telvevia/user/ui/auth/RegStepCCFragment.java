/*
 * Credit-card step of registration: a form for number, holder, CVV, network and expiry month and
 * year, which can also be filled by a card.io scan. The key arrays loaded in startPrefs turn
 * spinner positions into the values sent. Saving checks connectivity, validates, and then either
 * posts the card through APITelvevia.saveCreditCard when session and device tokens are stored,
 * finishing registration on completion, or keeps the card data and calls registerDevice. Skipping
 * follows the same token test without a card. A TextWatcher keeps the card number grouped in
 * blocks of four digits while the cursor stays in place.
 */
package it.telvevia.user.ui.auth;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import it.telvevia.user.AuthActivity;
import it.telvevia.user.R;
import it.telvevia.user.ui.BaseFragment;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.validation.Validation;
import it.telvevia.user.util.validation.validator.OppositeValidator;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_reg_stepcc)
public class RegStepCCFragment extends BaseFragment {

  /**
   * Request code for the card.io activity, matched in onActivityResult.
   */
  private static final int MY_SCAN_REQUEST_CODE = 1;

  Validation formFields;
  @ViewById EditText txt_cc_number;
  @ViewById EditText txt_cc_holder;
  @ViewById EditText txt_cc_cvv;
  @ViewById Spinner spn_cc_type;
  @ViewById Spinner spn_cc_month;
  @ViewById Spinner spn_cc_year;

  /**
   * Parallel to the spinner entries: the selected position indexes straight into these arrays.
   */
  String [] card_key;
  String [] month_key;
  String [] year_key;

  @AfterViews
  public void setActionBar() {
    ((AuthActivity)getActivity()).setActionBarTitle(R.string.reg_step3_title);
  }

  @AfterViews 
  public void startPrefs() {
    initPrefs();
    this.card_key   = getResources().getStringArray(R.array.form_entries_credit_card_key);
    this.month_key  = getResources().getStringArray(R.array.form_entries_cc_month_key);
    this.year_key   = getResources().getStringArray(R.array.form_entries_cc_year_key);
  }

  @AfterViews 
  public void setValidator() {
    final Context context = getActivity();
    formFields = new Validation(context);
    formFields.addView(txt_cc_number, getResources().getString(R.string.reg_step3_cc_number), true);
    formFields.addView(txt_cc_holder, getResources().getString(R.string.reg_step3_cc_holder), true);
    formFields.addView(txt_cc_cvv, getResources().getString(R.string.reg_step3_cc_cvv), true);

    // Each spinner gets its own OppositeValidator because token and message are set per instance.
    OppositeValidator check_spinner = new OppositeValidator(getActivity());
    check_spinner.setToken(getString(R.string.reg_step3_cc_month));
    check_spinner.setMessage(getString(R.string.validation_not_empty));
    formFields.addView(spn_cc_month, getResources().getString(R.string.reg_step3_cc_month), true).addValidator(spn_cc_month, check_spinner);

    OppositeValidator check_spinner1 = new OppositeValidator(getActivity());
    check_spinner1.setToken(getString(R.string.reg_step3_cc_year));
    check_spinner1.setMessage(getString(R.string.validation_not_empty));
    formFields.addView(spn_cc_year, getResources().getString(R.string.reg_step3_cc_year), true).addValidator(spn_cc_year, check_spinner1);

    txt_cc_number.addTextChangedListener(new TextWatcher() {
             // whether the last change removed a space
             private boolean spaceDeleted;

             public void onTextChanged(CharSequence s, int start,int before, int count) {
             }

             public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                 // True when the replaced range is exactly one space, which is a backspace over a
                 // group separator.
                 spaceDeleted = " ".equals(s.subSequence(start, start + count).toString());
             }

             public void afterTextChanged(Editable editable) {
                 // remove listener so it does not create an infinite loop by reentry
                 txt_cc_number.removeTextChangedListener(this);

                 int cursorPosition = txt_cc_number.getSelectionStart();
                 String withSpaces = formatText(editable);
                 txt_cc_number.setText(withSpaces);
                 // The cursor will be put back where it was before, but if a space
                 // was just added, this will cause the cursor to be placed before.
                 // Add the difference in length to correct this.
                 txt_cc_number.setSelection(withSpaces.length() - editable.length() + cursorPosition);

                 // if a space was just deleted, move the cursor back one position
                 if (spaceDeleted) {
                     // Deleting the space in "1234 5" gives "12345", which is regrouped to "1234
                     // 5"; the cursor lands at 6 - 5 + 4 = 5, and stepping back one puts it at 4,
                     // before the space.
                     txt_cc_number.setSelection(txt_cc_number.getSelectionStart()-1);
                     spaceDeleted = false;
                 }

                 // reenable reentry to this method
                 txt_cc_number.addTextChangedListener(this);
             }

             private String formatText(CharSequence text) {
                 StringBuilder formatted = new StringBuilder();
                 int count = 0;

                 // Non-digits are dropped and a space goes before every fourth digit after the
                 // first group, e.g. sixteen digits become "1234 5678 9012 3456".
                 for (int i = 0; i < text.length(); ++i) {

                     if (Character.isDigit(text.charAt(i))) {
                         if (count % 4 == 0  &&  count > 0)
                             formatted.append(" ");

                         formatted.append(text.charAt(i));
                         ++count;
                     }
                 }

                 return formatted.toString();
             }
         });
  }

  /**
   * True as soon as any text field has input or either expiry spinner is past position 0; the type
   * spinner is not checked.
   */
  private boolean isFormFilled() {
    if( txt_cc_number.length() > 0 || txt_cc_holder.length() > 0 || spn_cc_year.getSelectedItemPosition() > 0
        || spn_cc_month.getSelectedItemPosition() > 0 || txt_cc_cvv.length() > 0 )
      return true;
    else
      return false;
  }

  @Click(R.id.btn_scan)
  public void onScanPress() {
    // The scan requires an expiry date but asks for neither CVV nor postal code.
    Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

    // customize these values to suit your needs.
    scanIntent.putExtra(CardIOActivity.EXTRA_APP_TOKEN, "YOUR_CARDIO_APP_TOKEN");

    // MY_SCAN_REQUEST_CODE is arbitrary and is only used within this activity.
    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);


    startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
  }

  @Click(R.id.btn_save)
  void showRegistration() {
    // Connectivity is checked before validation, so an offline user sees the connectivity dialog
    // even with an invalid form.
    if (!isConnected(getActivity())) {
      showDlgNoConnectivity();
    }else{
      if (formFields.validate()) {
         sendRegStepCC();
      }else{
        formFields.showErrorsDialog(getActivity());
      }
    }

  }

  @Click(R.id.btn_skip)
  public void SkipAddCard(){
    if (!isConnected(getActivity())) {
      showDlgNoConnectivity();
    }else{
      // With both tokens stored, registration finishes directly; otherwise the device is
      // registered first.
      String session_token = mSecurePrefs.getString("prefs_sessiontoken", null);
      String device_token = mSecurePrefs.getString("prefs_devicetoken", null);
      if ( session_token != null && device_token != null ) {
        FinishRegisteration();
      } else {
        registerDevice();
      }
    }

  }   

  @Override
  public  void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode,  resultCode,  data);

    String resultDisplayStr;
    // Other request codes and scans returning no result extra are ignored.
    if(requestCode == MY_SCAN_REQUEST_CODE && (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT))){
      CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

      // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
      resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";
      // Setting the text fires the TextWatcher, which regroups the digits into blocks of four.
      txt_cc_number.setText(scanResult.getFormattedCardNumber());

      if (scanResult.isExpiryValid()) {
          resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
          // card.io's expiryMonth (1–12) is used directly as the spinner position.
          spn_cc_month.setSelection(scanResult.expiryMonth);
          // The year is found by matching its string in year_key; if it is not there the spinner
          // keeps its selection.
          int yearPosition = Arrays.asList(year_key).indexOf(String.valueOf(scanResult.expiryYear));
          if (yearPosition >= 0) {
              spn_cc_year.setSelection(yearPosition);
          }
      }

      if (scanResult.cvv != null) {
          // Never log or display a CVV
          resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
          txt_cc_cvv.setText(scanResult.cvv);
      }

      if (scanResult.postalCode != null) {
          resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
      }
    }
  }

  private void sendRegStepCC() {
    String session_token = mSecurePrefs.getString("prefs_sessiontoken", null);
    String device_token = mSecurePrefs.getString("prefs_devicetoken", null);

    // Both tokens present: the card is sent now instead of being kept for later.
    if ( session_token != null && device_token != null) {

      DebugLog.d("start saving CreditCard...");
      JsonObject json = new JsonObject();
      json.addProperty("SessionToken", getSessionToken() );

      json.addProperty("HolderName", txt_cc_holder.getText().toString() );
      // Network, month and year come from the key arrays at the selected spinner positions; month
      // and year are sent as integers.
      json.addProperty("Network", card_key[spn_cc_type.getSelectedItemPosition()] );
      // Spaces added by the TextWatcher are stripped so only digits are sent.
      json.addProperty("Number", txt_cc_number.getText().toString().replaceAll("\\s", "") );
      json.addProperty("CVV", txt_cc_cvv.getText().toString() );

      json.addProperty("ExpirationMonth", Integer.valueOf(month_key[spn_cc_month.getSelectedItemPosition()]) );
      json.addProperty("ExpirationYear", Integer.valueOf(year_key[spn_cc_year.getSelectedItemPosition()]) );

      // saveCreditCard receives this callable together with both tokens.
      Callable<Void> callable = new Callable<Void>() {
        @Override
        public Void call() {
          // completion callback: finish the registration
          FinishRegisteration();
          return null;
        }
      };
      APITelvevia.saveCreditCard(getActivity(), session_token, device_token, callable, json);
          

    } else{
      // save data for skip registration
       // 1: add a cc
      mSecurePrefs.edit().putInt("REG_AddCreditCard", 1).commit();
      mSecurePrefs.edit().putString("REG_CC_HolderName", txt_cc_holder.getText().toString()).commit();
      mSecurePrefs.edit().putInt("REG_CC_Network", spn_cc_type.getSelectedItemPosition()).commit();
      // card number and security code stay in memory only
      reg_cc_number = txt_cc_number.getText().toString();
      reg_cc_cvv = txt_cc_cvv.getText().toString();
      mSecurePrefs.edit().putInt("REG_CC_ExpirationMonth", spn_cc_month.getSelectedItemPosition()).commit();
      mSecurePrefs.edit().putInt("REG_CC_ExpirationYear", spn_cc_year.getSelectedItemPosition()).commit();

       // Device registration runs only after the card data has been stored.
       registerDevice();
    }

  }

}
