/*
 * Accepts text that splits on hyphens into exactly three parts, each accepted by IntegerValidator,
 * such as 1-2-3; no calendar ranges are checked, and empty input passes.
 */
package it.telvevia.user.util.validation.validator;

import android.content.Context;
import android.text.TextUtils;

import it.telvevia.user.R;

/**
 * Check that a value is made of three integer parts
 * separated by '-'.
 */
public class DateValidator extends AbstractValidator {

    public DateValidator(Context context) {
        super(context, R.string.validation_date);
    }

    @Override
    public boolean isValid(Object value) {
        boolean isValid = true;

        if (new NotEmptyValidator(mContext).isValid(value)) {

            String date = (String) value;
            String[] parts = TextUtils.split(date, "-");
            
            IntegerValidator validator = new IntegerValidator(mContext);
            
            // Any part count other than three fails before parsing; otherwise every part must
            // parse as an int, so 1-x-3 fails.
            if ( parts.length != 3
                    || (!(validator.isValid(parts[0])
                    && validator.isValid(parts[1])
                    && validator.isValid(parts[2])))) {
                isValid = false;
            }
        }

        return isValid;
    }

}
