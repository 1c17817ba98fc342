/*
 * Pages a ViewPager through coach mark texts read from two string arrays, the merchant texts first
 * and the QR texts after, as the mode string chooses. Each page is a coachmark_page TextView that
 * calls the activity's onCoachMarkItemClick when tapped, and the page view itself is the key
 * returned to the pager.
 */
package it.telvevia.user.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.telvevia.user.CoachMarkMainActivity;
import it.telvevia.user.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The coach mark pages: the merchant ones ("OnlyMerchant"), the QR ones ("OnlyQr"), or all of
 * them (null). Tapping a page moves the activity on.
 */
public class CoachMarkMainAdapter extends PagerAdapter {

	private final CoachMarkMainActivity activity;
	private final List<String> pages = new ArrayList<String>();

	public CoachMarkMainAdapter(CoachMarkMainActivity activity, String mode) {
		this.activity = activity;
		// Mode "OnlyQr" drops the merchant texts and "OnlyMerchant" drops the QR ones; null or any
		// other string keeps both. For example, with three merchant texts, two QR texts and a null
		// mode there are five pages, and position 3 is the first QR text.
		if (!"OnlyQr".equals(mode)) {
			pages.addAll(Arrays.asList(activity.getResources().getStringArray(R.array.coachmark_merchant)));
		}
		if (!"OnlyMerchant".equals(mode)) {
			pages.addAll(Arrays.asList(activity.getResources().getStringArray(R.array.coachmark_qr)));
		}
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TextView page = (TextView) LayoutInflater.from(activity).inflate(R.layout.coachmark_page, container, false);
		page.setText(pages.get(position));
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onCoachMarkItemClick();
			}
		});
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
