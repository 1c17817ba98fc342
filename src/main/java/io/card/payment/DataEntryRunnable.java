/*
 * Switches the scanning activity over to manual card entry. It drops fullscreen, lets the layout
 * extend past the window limits, and starts DataEntryActivity for a result. The new intent carries
 * any pending scan result under a fixed key, plus every extra of the intent that launched the
 * activity.
 */
package io.card.payment;

import android.content.Intent;
import android.view.WindowManager;

final class DataEntryRunnable implements Runnable
{
	private CardIOActivity activity;

	DataEntryRunnable(CardIOActivity activity)
  {
		this.activity = activity;
	}

	@Override
	public final void run()
  {
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		final Intent dataEntryIntent = new Intent(activity, DataEntryActivity.class);
		if (activity.g != null)
		{
			activity.g.b();
			// The static a is recycled only when it is set and not already recycled, and then it
			// is overwritten with g.a().
			if (CardIOActivity.a != null && !CardIOActivity.a.isRecycled())
      {
				CardIOActivity.a.recycle();
			}
			CardIOActivity.a = activity.g.a();
		}
		if(activity.j != null)
    {
			dataEntryIntent.putExtra("io.card.payment.scanResult", activity.j);
			// Cleared once copied, so a later run does not forward the same result again.
			activity.j = null;
		}
		dataEntryIntent.putExtras(activity.getIntent());
		dataEntryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		activity.startActivityForResult(dataEntryIntent, CardIOActivity.e);
	}
}
