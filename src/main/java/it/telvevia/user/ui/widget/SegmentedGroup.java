package it.telvevia.user.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A row of radio buttons that work as one segmented control.
 */
public class SegmentedGroup extends RadioGroup {

	public SegmentedGroup(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}
}
