/*
 * Runs the service installation for a member on a background thread, using the app's version code
 * and name. It then returns the member to the listener on the UI thread.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.android.afscm.AfscmProcesses;
import com.obrorix.loyaltyavenue.listener.RequestCityziInstallation;
import com.obrorix.smartLib.bean.AlphaMember;

/**
 * Thread d'Installation CITYZi pour le membre AlphaMember
 */
public class InstallCityziService extends AsyncTask<AlphaMember, Void, AlphaMember> {

	private RequestCityziInstallation listener;
	private Context context;

	public InstallCityziService(Context context, RequestCityziInstallation listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected AlphaMember doInBackground(AlphaMember... alphas) {
		AlphaMember alpha = alphas[0];
		try{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int versionCode = pInfo.versionCode;
			String versionName = pInfo.versionName;
			// The returned member replaces the input only when the call succeeds; on any
			// exception, including a failed package lookup, a warning is logged and the original
			// member is returned.
			alpha =
					AfscmProcesses.installService(alpha,versionCode,versionName);
		}catch (Exception e) {
			Log.w("LOYALTY_AVENUE", "installService - doInBackground ", e);
		}
		return alpha;
	}

	@Override
	protected void onPostExecute(AlphaMember a) {
		super.onPostExecute(a);
		listener.callBackCityziInstallation(a);
	}
}
