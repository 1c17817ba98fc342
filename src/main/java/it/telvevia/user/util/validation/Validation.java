/*
 * Registers form fields in insertion order, each with a label and a list of rules. validate()
 * reads each field's current value and tries its rules in the order they were added. It records at
 * most one "label: message" line per field. Those lines stay in mErrors until the next validate(),
 * and showErrorsDialog joins them into one alert, so it shows nothing useful unless validate() ran
 * first.
 */
package it.telvevia.user.util.validation;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import it.telvevia.user.R;
import it.telvevia.user.util.validation.validator.AbstractValidator;
import it.telvevia.user.util.validation.validator.NotEmptyValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a form, each with its label and validators; validate() checks them all and
 * collects the messages of those that fail.
 */
public class Validation {

    private final Context mContext;
    /**
     * Both maps are LinkedHashMaps, so fields are checked and reported in the order addView
     * registered them.
     */
    private final Map<View, String> mLabels = new LinkedHashMap<View, String>();
    private final Map<View, List<AbstractValidator>> mValidators = new LinkedHashMap<View, List<AbstractValidator>>();
    private final List<String> mErrors = new ArrayList<String>();

    public Validation(Context context) {
        mContext = context;
    }

    /**
     * Adds a field; a required one must not be empty.
     */
    public Validation addView(View view, String label, boolean required) {
        mLabels.put(view, label);
        // Calling addView again for the same view replaces its list, which drops any validators
        // added earlier.
        mValidators.put(view, new ArrayList<AbstractValidator>());
        if (required) {
            // When required, the not-empty rule is the first in the list, so an empty required
            // field reports only that message.
            addValidator(view, new NotEmptyValidator(mContext));
        }
        return this;
    }

    public Validation addValidator(View view, AbstractValidator validator) {
        // The view must have been registered with addView first; otherwise get returns null and
        // add throws.
        mValidators.get(view).add(validator);
        return this;
    }

    private static Object valueOf(View view) {
        // Spinners and other AdapterViews give their selected item as a string, or null when
        // nothing is selected.
        if (view instanceof AdapterView) {
            Object item = ((AdapterView<?>) view).getSelectedItem();
            return item == null ? null : item.toString();
        }
        // Any view that is not an AdapterView is cast to TextView, so other view types throw
        // ClassCastException here.
        return ((TextView) view).getText().toString();
    }

    /**
     * True when every field passes; otherwise the first failing rule of each field gives a message.
     */
    public boolean validate() {
        // Cleared first so that messages from an earlier run are not shown again.
        mErrors.clear();
        for (Map.Entry<View, List<AbstractValidator>> field : mValidators.entrySet()) {
            Object value = valueOf(field.getKey());
            for (AbstractValidator validator : field.getValue()) {
                if (!validator.isValid(value)) {
                    mErrors.add(mLabels.get(field.getKey()) + ": " + validator.getMessage());
                    // The break keeps one message per field: the first rule that fails hides the
                    // rest of that field's rules.
                    break;
                }
            }
        }
        return mErrors.isEmpty();
    }

    public void showErrorsDialog(Context context) {
        StringBuilder message = new StringBuilder();
        for (String error : mErrors) {
            message.append(error).append('\n');
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.validation_title)
                .setMessage(message.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
