/*
 * Reads the connected member saved as JSON under "member_connected", maps it to an AlphaMember
 * with Jackson, and passes it to AfscmProcesses.notifyCardletInstalled in the background,
 * returning that call's result.
 */
package com.obrorix.loyaltyavenue.thread;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obrorix.android.afscm.AfscmProcesses;
import com.obrorix.smartLib.bean.AlphaMember;
import com.obrorix.smartLib.util.ObrorixUtil;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class NotifyCardletInstalled extends AsyncTask<Void, Void, AlphaMember> {

	private Context context;
	
	public NotifyCardletInstalled (Context context) {
		this.context = context;
	}
	
	@Override
    protected AlphaMember doInBackground(Void... params) {
		ObjectMapper map = new ObjectMapper();
		String alphaMembre = ObrorixUtil.getPreferences(context, "member_connected");
		AlphaMember a = null;
        try {
            a = map.readValue(alphaMembre, AlphaMember.class);
            a = AfscmProcesses.notifyCardletInstalled(a);
        }
        catch (JsonParseException e){
            Log.w("LOYALTY_AVENUE", "NotifyCardletInstalled - doInBackground ",e);
        } catch (JsonMappingException e) {
            Log.w("LOYALTY_AVENUE", "NotifyCardletInstalled - doInBackground ",e);
        } catch (IOException e) {
            Log.w("LOYALTY_AVENUE", "NotifyCardletInstalled - doInBackground ",e);
        }
		return a;
    }
	
	/**
	 * Only the base call runs, so the returned member is not passed anywhere.
	 */
	@Override
	protected void onPostExecute(AlphaMember a) {
		super.onPostExecute(a);
	}
	
}
