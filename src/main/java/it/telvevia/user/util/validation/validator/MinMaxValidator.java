/*
 * Accepts text that parses as an int within min and max inclusive; empty or null input passes, and
 * unparsable text fails.
 */
package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

/**
 * Validate both edges of a numeric range 
 */
public class MinMaxValidator extends AbstractValidator {
    
    /**
     * Both bounds default to 0, so until they are assigned only text parsing to 0 passes.
     */
    int min;
    int max;
    
    public MinMaxValidator(Context context) {
        super(context, R.string.validation_invalid);
    }

    @Override
    public boolean isValid(Object value) {
        boolean isValid = true;
        
        if (new NotEmptyValidator(mContext).isValid(value)) {
                String strVal = (String) value;
                try {
                    int intVal = Integer.parseInt(strVal);
                    // Both ends are inclusive: with min 1 and max 10, 10 passes and 11 fails.
                    if (intVal < min || intVal > max) {
                        return false;
                    }
                } catch(NumberFormatException e) {
                    return false;
                } catch(NullPointerException e) {
                    return false;
                }
        } 
        return isValid;
    }
}
