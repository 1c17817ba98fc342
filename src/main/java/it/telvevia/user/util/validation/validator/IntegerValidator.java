/*
 * NumberValidator preset to INTEGER, so text must fit Integer.parseInt; 2147483648 fails by
 * overflow, while empty input passes.
 */
package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

/**
 * Verify if a value is integer.
 */
public class IntegerValidator extends NumberValidator {
    
    public IntegerValidator(Context context) {
        super(context);
        setMessage(R.string.validation_integer);
        setType(INTEGER);
    }
}
