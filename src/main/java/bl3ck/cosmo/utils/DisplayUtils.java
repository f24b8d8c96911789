/*
 * Thin helpers that show either a short Toast or a one-button AlertDialog on an Activity,
 * resolving string resource ids through that activity's Resources.
 */
package bl3ck.cosmo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

public class DisplayUtils {

	public static void showMessageDialog(Activity parent, String title,
			String message, String closeButtonText) {

		// The single button only dismisses the dialog, and no result is passed back to the caller.
		new AlertDialog.Builder(parent).setTitle(title).setMessage(message)
				.setPositiveButton(closeButtonText, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
					}
				}).show();
	}

	public static String getMessage(Activity parent, int resId) {
		return parent.getResources().getString(resId);
	}

	public static void showMessage(Activity parent, String message) {
		Toast.makeText(parent, message, Toast.LENGTH_SHORT).show();
	}

	public static void showMessage(Activity parent, int resId) {
		Toast.makeText(parent, getMessage(parent, resId), Toast.LENGTH_SHORT)
				.show();
	}

}
