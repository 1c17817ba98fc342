package it.telvevia.user.util.validation.validator;

import android.content.Context;

import it.telvevia.user.R;

/**
 * Check that a value is not the token, such as a spinner's placeholder entry.
 */
public class OppositeValidator extends AbstractValidator {

    private String mToken;

    public OppositeValidator(Context context) {
        super(context, R.string.validation_invalid);
    }

    public void setToken(String token) {
        mToken = token;
    }

    @Override
    public boolean isValid(Object value) {
        return value != null && !value.toString().equals(mToken);
    }
}
