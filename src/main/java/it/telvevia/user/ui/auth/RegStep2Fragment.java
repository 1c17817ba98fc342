/*
 * Second registration step: collects a convention code, the SMS activation code, a birth date and
 * a gender, then sends them as JSON to the step-2 endpoint. The @AfterViews methods set up the
 * form after view injection: title, prefs, the gender adapter, focus-dependent font sizes and the
 * Validation rules. On save the fields are validated, then the age is checked, and only then is
 * the request sent. A 200 reply stores the returned user id and related values in mSecurePrefs and
 * moves AuthActivity to the terms step. The birth date is shown in the reg_step2_birthdate_format
 * pattern and converted to yyyy-MM-dd for the age check and the request.
 */
package it.telvevia.user.ui.auth;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import it.telvevia.user.AuthActivity;
import it.telvevia.user.R;
import it.telvevia.user.config.Environment;
import it.telvevia.user.constants.HttpResponseCode;
import it.telvevia.user.ui.BaseFragment;
import it.telvevia.user.util.APITelvevia;
import it.telvevia.user.util.DebugLog;
import it.telvevia.user.util.validation.Validation;
import it.telvevia.user.util.validation.validator.IntegerValidator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_reg_step2)
public class RegStep2Fragment extends BaseFragment {

  /**
   * Built in setValidator after view injection; showRegistration relies on it being set by then.
   */
  Validation formFields;
  @ViewById EditText txt_codeconv;
  @ViewById EditText txt_smscode;
  /**
   * Static so the static nested DatePickerFragment can read and write it; it holds the view
   * injected into the most recently created fragment.
   */
  @ViewById static EditText txt_birthdate;
  @ViewById Spinner spn_gender;

  @Click(R.id.btn_save)
  void showRegistration() {
    // Field validation runs first, so the age check only sees a non-empty birth date.
    if ( formFields.validate() ) {
      if(CheckAgeRestriction()) {
        sendRegStep2();
      }else{
        showCrouton(getResources().getString(R.string.reg_step2_error_AgeRestriction));
      }
    }else{
      formFields.showErrorsDialog(getActivity());
    }
  }

  /**
   * Exactly 18 passes. A birth date that cannot be parsed yields age 0 and is therefore rejected
   * with the age-restriction message.
   */
  private Boolean CheckAgeRestriction(){
    String birthdate=conversionISODate(txt_birthdate.getText().toString());
    Integer age=getAge(birthdate);
    if(age<18)return false;
    else return true;
  }

  /**
   * Returns whole years between dateOfBirth (yyyy-MM-dd) and today, or 0 when either parse fails.
   */
  private int getAge(String dateOfBirth) {
    int age=0;

    try {
      Calendar cal1 = new GregorianCalendar();
      Calendar cal2 = new GregorianCalendar();

      Calendar Today=Calendar.getInstance();

      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      Date date1= sdf.parse(dateOfBirth);
      // Formatting today and parsing it back drops the time of day, so both calendars sit at
      // midnight and only the date counts.
      Date date2= sdf.parse(sdf.format(Today.getTime()));

      cal1.setTime(date1);
      cal2.setTime(date2);

      // ottengo il giorno dell'anno della data di nascita
      int dayOfYear1 = cal1.get(Calendar.DAY_OF_YEAR);
      int dayOfYear2 = cal2.get(Calendar.DAY_OF_YEAR);

      int factor = 0;
      // A later day-of-year in the birth date means this year's birthday has not come yet.
      // Example: birth day-of-year 336, today day 161, eighteen years apart, gives 18 - 1 = 17.
      if (dayOfYear1 > dayOfYear2) {
        factor = -1;
      }
      age = cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR) + factor;
      DebugLog.d("birthdate: "+dateOfBirth+" ("+date1+"), Age: "+age);
    } catch (ParseException e) {
      // The exception is only printed; age keeps its initial 0.
      e.printStackTrace();
    }
    return age;
  }

  @Click(R.id.txt_birthdate)
  void showBirthDateDialog() {
    // The picker writes its result straight into txt_birthdate through the static field.
    DialogFragment newFragment = new DatePickerFragment();
    newFragment.show(getFragmentManager(), "datePicker");
  }

  /**
   * Must be static to be recreated by the fragment manager, which is why the birth date field it
   * uses is static too.
   */
  public static class DatePickerFragment extends DialogFragment
          implements DatePickerDialog.OnDateSetListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      final Calendar c = Calendar.getInstance();
      // Opens the picker on the date already in the field, parsed with the same resource pattern;
      // a parse failure leaves today's date.
      if (txt_birthdate.getText().toString()!=null && txt_birthdate.getText().toString().length()>0) {
        DateFormat df = new SimpleDateFormat(getString(R.string.reg_step2_birthdate_format));
        try {
          c.setTime(df.parse(txt_birthdate.getText().toString()));}
        catch (ParseException e1) {
          e1.printStackTrace();
        }
      }
      int year = c.get(Calendar.YEAR);
      int month = c.get(Calendar.MONTH);
      int day = c.get(Calendar.DAY_OF_MONTH);

      // Create a new instance of DatePickerDialog and return it
      DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
      // With an empty field the initial date is 1 January 2001 instead of today.
      if (txt_birthdate.getText().length()==0)
        dialog.updateDate(2001, Calendar.JANUARY, 1);
      // Caps the picker at the current moment so future birth dates cannot be chosen.
      dialog.getDatePicker().setMaxDate(new Date().getTime());
      return dialog;
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's month is zero-based, hence +1. No zero padding is added; the text is read
        // back with reg_step2_birthdate_format by conversionISODate and onCreateDialog.
        txt_birthdate.setText(String.valueOf(day)+"/"+String.valueOf(month+1)+"/"+String.valueOf(year));
    }
  }


  @AfterViews
  public void setActionBar() {
    ((AuthActivity)getActivity()).setActionBarTitle(R.string.reg_step2_title);
  }

  @AfterViews
  public void startPrefs() {
    initPrefs();
  }

  @AfterViews 
  public void setUI() {
    // The city field is looked up through the activity rather than injected, and made
    // non-focusable so it cannot be typed into.
    TextView txt_city = (TextView) getActivity().findViewById(R.id.txt_city); 
    txt_city.setFocusable(false);
    txt_city.setFocusableInTouchMode(false);
    txt_city.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
   
    Spinner spn_gender = (Spinner) getActivity().findViewById(R.id.spn_gender); 

    // sendRegStep2 maps the selected position into form_entries_gender_key, so this array and that
    // one must line up index by index.
    List<String> gender_list = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.form_entries_gender2)));
    final ArrayAdapter<String> gender_adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_not_required_item, gender_list);
       
    spn_gender.setAdapter(gender_adapter);
  }


  /**
   * Each field is 18 while focused and 16 otherwise; txt_codeconv also starts at 18 before it ever
   * gains focus.
   */
  @AfterViews
  public void setBiggerFontOnFocus() {
      txt_codeconv.setTextSize(18); 
      txt_codeconv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
       
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
              if (hasFocus) {
                  txt_codeconv.setTextSize(18); 
              } else {
                  txt_codeconv.setTextSize(16); 
              }
          }
      });

        txt_smscode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
              txt_smscode.setTextSize(18);
            } else {
              txt_smscode.setTextSize(16);
            }
          }
        });

        txt_birthdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
              txt_birthdate.setTextSize(18);
            } else {
              txt_birthdate.setTextSize(16);
            }
          }
        });
  }

  @AfterViews 
  public void setValidator() {
    final Context context = getActivity();    
    // Birth date and SMS code are required and the SMS code must be an integer; the convention
    // code has no rule.
    formFields = new Validation(context);
    formFields.addView(txt_birthdate, getResources().getString(R.string.reg_step2_birthdate), true);
    formFields.addView(txt_smscode, getResources().getString(R.string.reg_step2_smscode), true)
              .addValidator(txt_smscode, new IntegerValidator(context));
  }

  /**
   * Parses with the resource pattern and reformats as yyyy-MM-dd, the form getAge and the API
   * expect.
   */
  private String conversionISODate(String italian_date){
    SimpleDateFormat form = new SimpleDateFormat(getString(R.string.reg_step2_birthdate_format));
    Date date = null;
    try {
      date = form.parse(italian_date);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd");
    // a date that does not parse gives "", which getAge reads as age 0
    String isodate = date==null ? "" : postFormater.format(date);
    return isodate;

  }

  private void sendRegStep2() {
      // Connectivity is checked before any JSON is built or a progress dialog shown.
      if ( !isConnected(getActivity()) ) {
        showDlgNoConnectivity();
      }else{

      JsonObject json = new JsonObject();
      // Encrypted user id stored in secure prefs; an empty string is sent if none is stored.
      json.addProperty("UserIDCrypt", mSecurePrefs.getString("prefs_userid", "") );
      json.addProperty("ActivationCode", txt_smscode.getText().toString() );
      json.addProperty("ConventionCode", txt_codeconv.getText().toString() );

      String [] city_keys = getResources().getStringArray(R.array.form_entries_city_key);
      json.addProperty("CityId", 1);
      json.addProperty("BirthDate", conversionISODate(txt_birthdate.getText().toString()));

      String [] gender_key = getResources().getStringArray(R.array.form_entries_gender_key);
      String gender=gender_key[spn_gender.getSelectedItemPosition()];
      // An empty gender key is replaced by a single space so a non-empty value is always sent.
      if (gender.isEmpty())gender=" ";
      json.addProperty("Gender", gender);

      DebugLog.i("json: "+json);
      // Show loading progress dialog
      APITelvevia.showLoadindProgressDlg(getActivity() );

      // Send JSON request
      String api_url = Environment.getApiDomain(getActivity()) + getResources().getString(R.string.api_reg_registeruser_step2);
      // Ion posts the JSON body; the callback hides the progress dialog first, whatever the
      // outcome.
      Ion.with(getActivity(), api_url)
              .setHeader("X-Telvevia", getVersionHTTPHeader()) 
              .setJsonObjectBody(json)
              .asJsonObject()
              .withResponse()
              .setCallback(new FutureCallback<Response<JsonObject>>() {
                @Override
                public void onCompleted(Exception e, Response<JsonObject> result) {
                  // Hide loading progress dialog
                  APITelvevia.hideLoadindProgressDlg();

                  // No response at all leaves nothing to inspect, so only the default error is
                  // shown.
                  if(result==null)
                    showCrouton(getResources().getString(R.string.error_ws_default));
                  else{
                    DebugLog.d("Header: "+ result.getHeaders().getResponseCode());
                    switch (result.getHeaders().getResponseCode()) {
                      case HttpResponseCode.STATUS_OK:
                        // A 200 status can still arrive with an exception, such as a body that is
                        // not JSON; nothing is stored then.
                        if ( e != null ) {
                          showCrouton(getResources().getString(R.string.error_ws_default));
                          DebugLog.e(e.getMessage());
                          e.printStackTrace();
                          return;
                        }
                        DebugLog.i("JSON: "+result.getResult());

                        // The Value from the reply replaces prefs_userid, overwriting the id that
                        // was sent.
                        String user_id=result.getResult().get("Value").getAsString();
                        // REG_STEP_DONE = 2 records progress; the temporary email and password are
                        // then copied to their permanent keys, each in its own committed edit.
                        mSecurePrefs.edit().putInt("REG_STEP_DONE", 2).commit();                          

                        mSecurePrefs.edit().putString("prefs_userid", user_id).commit();
                        mSecurePrefs.edit().putString("prefs_activationcode", txt_smscode.getText().toString()).commit();
                        mSecurePrefs.edit().putString("prefs_email",mSecurePrefs.getString("prefs_email_temp",null)).commit();
                        mSecurePrefs.edit().putString("prefs_pwd", mSecurePrefs.getString("prefs_pwd_temp", null)).commit();

                        ((AuthActivity)getActivity()).setRegFragmentStepTOS();

                        break;
                      case HttpResponseCode.STATUS_UNAUTHORIZED:
                      case HttpResponseCode.STATUS_FORBIDDEN:
                        // For 401 and 403, the Message code selects a string resource named
                        // error_api_<code>; a missing body or Message falls back to the default
                        // error.
                        if (result.getResult()==null || !result.getResult().has("Message")) {
                          showCrouton(getResources().getString(R.string.error_ws_default));
                          break;
                        }
                        String error_code = result.getResult().get("Message").getAsString();
                        String error_message = getStringResourceByName("error_api_"+ error_code);
                        showCrouton(error_message );
                        break;
                      case HttpResponseCode.STATUS_CONFLICT:
                        // 409 gets a fixed message rather than a resource string.
                        showCrouton("Codice invito non valido");
                        break;
                      default:
                        showCrouton(getResources().getString(R.string.error_ws_default));
                        break;
                    }
                  }
                }
              });
      }
    
  }


}
