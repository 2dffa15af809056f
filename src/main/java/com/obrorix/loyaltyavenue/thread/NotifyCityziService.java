/*
 * Decides, off the UI thread, whether the server must be told about this installation, and tells
 * it if so. doInBackground rebuilds the connected member from JSON kept in preferences, reads the
 * app's version code and name, and passes them to AfscmProcesses. onPostExecute then hands the
 * member to the listener on the UI thread.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.android.afscm.AfscmProcesses;
import com.obrorix.loyaltyavenue.listener.RequestNotifyCityziService;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class NotifyCityziService extends AsyncTask<Void, Void, AlphaMember> {

	private Context context;
	private RequestNotifyCityziService listener;
	
	public NotifyCityziService(Context context, RequestNotifyCityziService listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected AlphaMember doInBackground(Void... params) {
		ObjectMapper map = new ObjectMapper();
		String alphaMembre = ObrorixUtil.getPreferences(context, "member_connected");
		// Starts as null, so a JSON failure gives the listener null. Once parsing succeeds, the
		// member is returned even if the version lookup or notification step throws.
		AlphaMember a = null;
		try {
			a = map.readValue(alphaMembre, AlphaMember.class);
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int versionCode = pInfo.versionCode;
			String versionName = pInfo.versionName;
			if (AfscmProcesses.isNotificationToServerNeeded(a, versionCode)) {
				AfscmProcesses.notifyServerInstallation(a, versionCode, versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
            Log.w("LOYALTY_AVENUE", "NotifyCityziService - doInBackground ", e);
        } catch (JsonParseException e) {
            Log.w("LOYALTY_AVENUE", "NotifyCityziService - doInBackground ", e);
        } catch (JsonMappingException e) {
            Log.w("LOYALTY_AVENUE", "NotifyCityziService - doInBackground ", e);
        } catch (IOException e) {
            Log.w("LOYALTY_AVENUE", "NotifyCityziService - doInBackground ", e);
        }
		return a;
	}
	
	@Override
    protected void onPostExecute(AlphaMember a) {
		super.onPostExecute(a);
		listener.callBackCityziNotification(a);
	}	
	
}
