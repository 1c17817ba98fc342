package it.telvevia.user.util.validation.validator;

import android.content.Context;
import android.util.Patterns;

import it.telvevia.user.R;

/**
 * Check that a value is an e-mail address.
 */
public class EmailValidator extends AbstractValidator {

    public EmailValidator(Context context) {
        super(context, R.string.validation_email);
    }

    @Override
    public boolean isValid(Object value) {
        // Null or empty input is reported as valid, like the other validators.
        return !new NotEmptyValidator(mContext).isValid(value)
                || Patterns.EMAIL_ADDRESS.matcher((String) value).matches();
    }
}
