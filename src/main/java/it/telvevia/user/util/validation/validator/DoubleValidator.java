/*
 * NumberValidator preset to DOUBLE, so text that Double.parseDouble reads, such as 1e3, passes;
 * empty input passes.
 */
package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

/**
 * Verify if a value is double.
 */
public class DoubleValidator extends NumberValidator {
    
    public DoubleValidator(Context context) {
        super(context);
        setMessage(R.string.validation_double);
        setType(DOUBLE);
    }
}
