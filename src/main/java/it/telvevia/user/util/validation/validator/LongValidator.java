/*
 * NumberValidator preset to LONG, so text must fit Long.parseLong; 2147483648 passes here, and
 * empty input passes.
 */
package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

/**
 * Verify if a value is long.
 */
public class LongValidator extends NumberValidator {
    
    public LongValidator(Context context) {
        super(context);
        setMessage(R.string.validation_long);
        setType(LONG);
    }
}
