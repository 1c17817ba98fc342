/*
 * Validates a card number with the Luhn checksum; empty or null input passes, and only non-empty
 * text is summed digit by digit from the right.
 */
package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

/**
 * Validate credit card numbers against the Luhn number formula
 */
public class CreditCardValidator extends AbstractValidator {
   
    public CreditCardValidator(Context context) {
        super(context, R.string.validation_invalid);
    }
    
    /**
     * Validate against the Luhn number formula
     */
    @Override
    public boolean isValid(Object value) {
        boolean isValid = true;
        
        if (new NotEmptyValidator(mContext).isValid(value)) {
            
            String cardNumber = (String) value;
            
            int count = 0;
            int len = cardNumber.length();

            // Even offsets from the right add the digit as is, while odd offsets add the digit
            // doubled and digit-summed; for 79927398713 the total is 70, so it passes.
            for (int i = 0; i < cardNumber.length(); i++) {
                if (i % 2 == 0) {
                    count += (cardNumber.charAt(len-i-1) - '0');
                } else {
                    count += sumDigits((cardNumber.charAt(len-i-1) - '0') * 2);
                }
            }
            
            isValid = count % 10 == 0;
            
        } 
        
        return isValid;
    }
    
    /**
     * A doubled digit is at most 18, so units plus tens is enough: 16 gives 6 + 1 = 7.
     */
    private static int sumDigits(int value) {
        return value % 10 + value / 10;
    }
}
