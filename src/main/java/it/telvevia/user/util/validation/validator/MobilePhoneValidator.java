/*
 * Checks a phone number with libphonenumber, using Italy as the default region; empty input
 * passes, while a parse failure is logged and fails.
 */
package it.telvevia.user.util.validation.validator;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import it.telvevia.user.R;
import it.telvevia.user.util.DebugLog;

/**
 * Verify if a value is a valid phone number, parsed with Italy
 * as the default region.
 */
public class MobilePhoneValidator extends AbstractValidator {
    
    public MobilePhoneValidator(Context context) {
        super(context, R.string.validation_mobilephone);
    }
    
    @Override
    public boolean isValid(Object value) {
        
        boolean isValid = true;
        
        if (new NotEmptyValidator(mContext).isValid(value)) {
            
            String val = (String) value;
            
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            try {
                // Input with a leading + and country code is read in that country; without one,
                // the digits are read as an Italian national number.
                Phonenumber.PhoneNumber phone = phoneUtil.parse(val, "IT");
                // Parsing alone accepts many digit strings, so this call is what checks length and
                // prefix against the region's metadata.
                isValid = phoneUtil.isValidNumber(phone);
            } catch (NumberParseException e) {
                DebugLog.e("NumberParseException was thrown: " + e.toString());
                isValid = false;
            }
        }
        
        return isValid;
    }

}
