package it.telvevia.user.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The segmented control drawn with a border, as the credits panel uses it.
 */
public class SegmentedGroupBorder extends SegmentedGroup {

	public SegmentedGroupBorder(Context context) {
		super(context);
	}

	public SegmentedGroupBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
