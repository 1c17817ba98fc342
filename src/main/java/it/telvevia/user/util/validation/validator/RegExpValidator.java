package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Check that a value matches a regular expression.
 * If no mPattern is set, any value passes.
 */
public class RegExpValidator extends AbstractValidator {
    
    private Pattern mPattern;
    
    public RegExpValidator(Context context) {
        super(context, R.string.validation_regexp);
    }

    
    @Override
    public boolean isValid(Object value) {
        
        boolean isValid = true;
        
        // Null or empty input, or no pattern set, passes.
        if (new NotEmptyValidator(mContext).isValid(value) && mPattern != null) {
            
            String val = (String) value;
            
            Matcher m = mPattern.matcher(val);  
            
            // matches() requires the whole input to match, so "\\d+" rejects "12a".
            isValid = m.matches();
        } 
        
        return isValid;
    }
    
    /**
     * Sets the mPattern to use
     * 
     * @param sPattern String to compile into mPattern
     * @return {@code this} for chaining
     */
    public RegExpValidator setPattern(String sPattern) {
        // An invalid expression throws PatternSyntaxException here rather than during validation.
        mPattern = Pattern.compile(sPattern);
        return this;
    }
}
