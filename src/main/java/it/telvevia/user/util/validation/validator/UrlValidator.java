package it.telvevia.user.util.validation.validator;

import android.content.Context;
import android.webkit.URLUtil;

import it.telvevia.user.R;

/**
 * Check that a value is a valid URL.
 */
public class UrlValidator extends AbstractValidator {
    
    public UrlValidator(Context context) {
        super(context, R.string.validation_url);
    }
    
    @Override 
    public boolean isValid(Object value) {
        
        boolean isValid = true;
        
        // Null or empty input is reported as valid.
        if (new NotEmptyValidator(mContext).isValid(value)) {
            
            String url = (String) value;
            
            isValid = URLUtil.isValidUrl(url);
        }
        
        return isValid;
    }

}
