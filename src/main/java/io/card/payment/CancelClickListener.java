/*
 * Dialog click handler: any button press calls the activity's userCanceled with RESULT_CANCELED
 * and a null intent.
 */
package io.card.payment;

import android.app.Activity;
import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	private CardIOActivity activity;

	CancelClickListener(CardIOActivity activity)
  {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
  {
		activity.userCanceled(Activity.RESULT_CANCELED, null);
	}
}
