/*
 * Renders a text string as a square QR code bitmap off the UI thread and shows it in the image
 * view inside the given activity's sliding panel. generateQRCode starts a QRCodeTask;
 * doInBackground sizes and encodes the bitmap, and onPostExecute, back on the main thread, sets it
 * and dismisses the loading dialog.
 */
package it.telvevia.user.qrcode.qr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import it.telvevia.user.MainActivity;
import it.telvevia.user.R;
import it.telvevia.user.ui.widget.SlidingUpPanelLayout;
import it.telvevia.user.util.DebugLog;

public class QRWrapper {

	public QRWrapper() {

	}

	/**
	 * Does nothing when activity is null; otherwise each call starts its own task, and the last
	 * one to finish with a bitmap sets the image.
	 */
	public void generateQRCode(Activity activity, String contentQR) {
		if (activity != null) {
			DebugLog.i("Genero il qr code per " + contentQR);
			new QRCodeTask(activity).execute(contentQR);
		}
	}

	private class QRCodeTask extends AsyncTask<String, Void, Bitmap> {

		Activity activity;

		public QRCodeTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected Bitmap doInBackground(String... contentQR) {
			Bitmap bitmap = null;

			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			int width = displaymetrics.widthPixels;
			int height = displaymetrics.heightPixels;
			// Takes the shorter screen side so the code fits in either orientation; for 1080x1920
			// it is 1080, giving 1080*7/8 = 945 pixels.
			if (width >= height) {
				width = height;
			}
			int smallerDimension = width * 7 / 8;

			try {
				QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(contentQR[0],
						null, "TEXT_TYPE",
						BarcodeFormat.QR_CODE.toString(), smallerDimension);
				bitmap = qrCodeEncoder.encodeAsBitmap();
			} catch (WriterException e) {
				DebugLog.e("Could not encode barcode");
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				DebugLog.w("Could not encode barcode");
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The activity must be a MainActivity whose layout holds sliding_layout, since the
			// casts below assume both.
			if (bitmap != null) {
				SlidingUpPanelLayout layout = (SlidingUpPanelLayout) activity
						.findViewById(R.id.sliding_layout);
				ImageView imageView = (ImageView) layout
						.findViewById(R.id.image_view);
				imageView.setImageBitmap(bitmap);

				// hide the loading progress dialog
				if (((MainActivity) activity).showProgress) {
					((MainActivity) activity).showProgress = false;
					((MainActivity) activity).hideLoadindProgressDlg();
				}
			}
		}
	}
}
