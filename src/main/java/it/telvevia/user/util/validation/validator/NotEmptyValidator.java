/*
 * Passes only non-null strings with at least one character; the other validators call it first and
 * treat empty input as valid.
 */
package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

/**
 * Check that a value is present
 */
public class NotEmptyValidator extends AbstractValidator {
    
    public NotEmptyValidator(Context context) {
        super(context, R.string.validation_not_empty);
    }
    
    @Override
    public boolean isValid(Object value) {
        // A non-String value throws ClassCastException; a blank such as " " counts as present.
        String strVal = (String) value;
        return strVal != null && strVal.length() > 0;
    }
}
