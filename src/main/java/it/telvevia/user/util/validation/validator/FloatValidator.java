/*
 * NumberValidator preset to FLOAT, so text that Float.parseFloat reads, such as 3.5f, passes;
 * empty input passes.
 */
package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

/**
 * Verify if a value is float.
 */
public class FloatValidator extends NumberValidator {
    
    public FloatValidator(Context context) {
        super(context);
        setMessage(R.string.validation_double);
        setType(FLOAT);
    }
}
