/*
 * Shows a message in a DefaultDialog fragment. The info and error variants only choose a layout,
 * and showCustomToast passes the message and layout to the fragment through its arguments bundle
 * under the keys "message" and "layout".
 */
package com.obrorix.loyaltyavenue.util;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obrorix.loyaltyavenue.R;
import com.obrorix.loyaltyavenue.views.DefaultDialog;

public class DialogUtil {
	
	public static void showInfoToast(Activity act, String message) {
		showCustomToast(act, message, R.layout.popup_info);
	}
	
	public static void showErrorToast(Activity act, String message) {
		showCustomToast(act, message, R.layout.popup_error);
	}
	
	public static void showCustomToast(Activity act, String message, int layout) {
		DialogFragment f = new DefaultDialog();
		Bundle b = new Bundle();
		b.putString("message", message);
		b.putInt("layout", layout);
		f.setArguments(b);
		// Arguments must be set before show, because the fragment is created from them. The
		// fragment is added under the tag "dialog" on the activity's fragment manager.
		f.show(act.getFragmentManager(), "dialog");
	}
}
