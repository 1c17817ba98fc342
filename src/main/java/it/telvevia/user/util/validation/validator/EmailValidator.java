package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

/**
 * Check that a value is an e-mail address.
 */
public class EmailValidator extends AbstractValidator {

    /**
     * The regular expression an address must match whole.
     */
    public static final String Pattern = "[a-zA-Z0-9._%+-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z]{2,}";

    public EmailValidator(Context context) {
        super(context, R.string.validation_email);
    }

    @Override
    public boolean isValid(Object value) {
        // Null or empty input is reported as valid, like the other validators.
        return !new NotEmptyValidator(mContext).isValid(value) || ((String) value).matches(Pattern);
    }
}
