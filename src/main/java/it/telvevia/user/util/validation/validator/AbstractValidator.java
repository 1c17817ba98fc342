package it.telvevia.user.util.validation.validator;

import android.content.Context;

/**
 * A rule that a field's value must meet, with the message shown when it does not.
 */
public abstract class AbstractValidator {

    protected Context mContext;
    private String mMessage;

    public AbstractValidator(Context context) {
        mContext = context;
    }

    public AbstractValidator(Context context, int messageId) {
        this(context);
        setMessage(messageId);
    }

    public abstract boolean isValid(Object value);

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(int messageId) {
        mMessage = mContext.getString(messageId);
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
