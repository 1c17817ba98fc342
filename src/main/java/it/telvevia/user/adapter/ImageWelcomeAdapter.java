/*
 * Pages a ViewPager through three fixed drawables. It makes a new ImageView for each page and
 * removes it again when the pager lets the page go.
 */
package it.telvevia.user.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.telvevia.user.R;

/**
 * The image slides of the welcome screen.
 */
public class ImageWelcomeAdapter extends PagerAdapter {

	private final Context context;
	private final int[] images = new int[] { R.drawable.sfondoblu, R.drawable.silouetteazzurra_big, R.drawable.badge_crediti };

	public ImageWelcomeAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		// CENTER_CROP fills the whole page and trims whatever part of the image overflows, keeping
		// the image's proportions.
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageResource(images[position]);
		// The view itself is returned as the page key, and isViewFromObject matches it by
		// identity.
		container.addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((ImageView) object);
	}
}
