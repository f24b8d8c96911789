/*
 * Small UI helpers that show text as a short Toast or as a one-button AlertDialog. The int
 * overload of showMessage resolves a string resource through the activity's resources and then
 * delegates to the String overload.
 */
package bl3ck.porto.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

public class DisplayUtils {

	public static void showMessageDialog(Activity parent, String title,
			String message, String closeButtonText) {
		// The single positive button only dismisses the dialog.
		new AlertDialog.Builder(parent).setTitle(title).setMessage(message)
				.setPositiveButton(closeButtonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();
	}

	public static String getMessage(Activity parent, int keyResId) {
		return parent.getResources().getString(keyResId);
	}

	public static void showMessage(Activity parent, String message) {
		Toast.makeText(parent, message, Toast.LENGTH_SHORT).show();
	}

	public static void showMessage(Activity parent, int keyResId) {
		showMessage(parent, getMessage(parent, keyResId));
	}

}
