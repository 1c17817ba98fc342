/*
 * Validates that text parses as the numeric type chosen through setType, with subclasses
 * presetting type and message; empty or null input passes, and with type 0 any text passes.
 */
package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

/**
 * Verify if a value is numeric, according to the configured type.
 */
public class NumberValidator extends AbstractValidator {
    
    /**
     * Type codes read by checkValue; 0, the default, means no parse is done.
     */
    protected static final int INTEGER = 1;
    protected static final int LONG = 2;
    protected static final int FLOAT = 3;
    protected static final int DOUBLE = 4;
    
    private int mType = 0;
    
    public NumberValidator(Context context) {
        super(context);
        setMessage(R.string.validation_number);
    }

    @Override
    public boolean isValid(Object value) {
        
        boolean isValid = true;
        
        if (new NotEmptyValidator(mContext).isValid(value)) {
            // Type 0 skips parsing, and a nonzero code outside 1 to 4 matches no case in
            // checkValue, so in both cases abc passes.
            if (mType != 0) {
                String strVal = (String) value;
                try {
                    // checkValue discards its parse result and signals failure only by throwing,
                    // so a NumberFormatException is the path to rejection.
                    checkValue(strVal);
                } catch(NumberFormatException e) {
                    return false;
                } catch(NullPointerException e) {
                    return false;
                }
            }
        } 
        
        return isValid;
    }
    
    public void setType(int type) {
        mType = type;
    }
    
    private void checkValue(String strVal) throws NumberFormatException, NullPointerException {
        switch (mType) {
        case INTEGER :
            Integer.parseInt(strVal);
            break;
        case LONG :
            Long.parseLong(strVal);
            break;
        case FLOAT :
            Float.parseFloat(strVal);
            break;
        case DOUBLE :
            Double.parseDouble(strVal);
            break;
        }
    }

}
