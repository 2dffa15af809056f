/*
 * Starts an external barcode scanner from an activity, or, when no installed app answers the scan
 * intent, asks the user whether to open its market page. Both results come back to the calling
 * activity's onActivityResult under separate request codes, which tell a finished scan apart from
 * a return from the market.
 */
package com.obrorix.loyaltyavenue.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class BarcodeScannerUtil {

	/**
	 * Starts the barcode scanner's scan intent for ACTIVITY_RESULT_SCAN when an installed app
	 * handles it; otherwise offers to install one from the market, for ACTIVITY_RESULT_INSTALL_SCAN.
	 */
	public static void launchOrInstallBarcodeScanner(final Activity act) {
		Intent scan = new Intent("com.google.zxing.client.android.SCAN");
		// Querying first avoids the ActivityNotFoundException that startActivityForResult throws
		// when no activity matches the action.
		if (!act.getPackageManager().queryIntentActivities(scan, 0).isEmpty()) {
			act.startActivityForResult(scan, Constants.ACTIVITY_RESULT_SCAN);
		} else {
			new AlertDialog.Builder(act)
					.setMessage("Aucun lecteur de code-barres n'est installé. Voulez-vous en installer un ?")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							act.startActivityForResult(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.google.zxing.client.android")),
									Constants.ACTIVITY_RESULT_INSTALL_SCAN);
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
		}
	}
}
