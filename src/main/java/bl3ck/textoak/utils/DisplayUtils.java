/*
 * Static helpers that show text to the user from an Activity, either as a short Toast or as an
 * AlertDialog with one closing button, resolving string resource ids through the activity's
 * resources.
 */
package bl3ck.textoak.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

public class DisplayUtils  {

	/**
	 * Show a message dialog
	 * @param title
	 * @param message
	 * @param closeButtonText
	 */
	public static void showMessageDialog(Activity parent, String title, String message, String closeButtonText){
		new AlertDialog.Builder(parent)
	     .setTitle(title)
	     .setMessage(message)
	     .setPositiveButton(closeButtonText, new DialogInterface.OnClickListener() {
	         // The dialog's only button dismisses it and takes no other action.
	         public void onClick(DialogInterface dialog, int which) { 
	             dialog.dismiss();
	         }
	      })
	     .show();
	}
	
	public static String getMessage(Activity parent, int messageId){
		return parent.getResources().getString(messageId);
	}
	
	public static void showMessage(Activity parent, String message) {
		Toast.makeText(parent, message, Toast.LENGTH_SHORT).show();
	}
	
	public static void showMessage(Activity parent, int messageId) {
		Toast.makeText(parent, getMessage(parent, messageId), Toast.LENGTH_SHORT).show();
	}
}
