package it.telvevia.user.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps an EditText and shows its hint as a label above it once the label is asked for.
 */
public class FloatLabelLayout extends LinearLayout {

	private final TextView mLabel;

	public FloatLabelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mLabel = new TextView(context);
		mLabel.setVisibility(View.INVISIBLE);
		super.addView(mLabel, -1, generateDefaultLayoutParams());
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		if (child instanceof EditText) {
			mLabel.setText(((EditText) child).getHint());
		}
		super.addView(child, index, params);
	}

	public void showLabel() {
		mLabel.setVisibility(View.VISIBLE);
	}
}
