package com.obrorix.android.sim;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

/**
 * Fallback with no SIM support: getters return null and the actions return false.
 */
public class SimCardletAccess {

	private static final String LOG_TAG = "SimCardletAccess";
	
	/**
	 * Create and initialize an instance of the class {@link SimCardletAccess} or of the child class {@link SimCardletAccessImpl}
	 * 
	 * @param context : the context
	 * @param callbackHandler the handler to be called with the instance of {@link SimCardletAccess} as a parameter, when it's initialized.
	 * 
	 * @return the created instance, a {@link SimCardletAccess} if unable to create a {@link SimCardletAccessImpl}
	 */
	public static SimCardletAccess getInstance(Context context, Handler callbackHandler) {
		SimCardletAccess cardlet;
		
		// Catches Throwable, not just Exception, so errors raised while loading or building the
		// implementation also lead to the fallback.
		try {
			cardlet = new SimCardletAccessImpl(context, callbackHandler);
		} catch (Throwable t) {
			Log.i("SimCardletAccess", "Throwable", t);
			// This constructor only logs, so the caller waiting on callbackHandler is sent here what
			// the implementation sends when it cannot read the cardlet: what 1 with no obj.
			cardlet = new SimCardletAccess(context, callbackHandler);
			callbackHandler.sendEmptyMessage(1);
		}			
		
		return cardlet;
	}
	
	protected SimCardletAccess(Context context, Handler callbackHandler) {
		Log.i(LOG_TAG, "No SIM access in this version");
	}
	
	/**
	 * Close the connection to the SIM card.
	 */
	public void closeSimAccess() {
	}

	public static boolean isSimAccessPossible() { 
		// Loading the implementation fails where the Open Mobile API is missing.
		try {
			return SimCardletAccessImpl.class != null; 
		} catch (Throwable t) {
			return false;
		}
	}
	
	/**
	 * Indicate if we could validate the service of the Cardlet.
	 */
	public boolean isServiceAvailable() {
		return false;
	}
	
	/**
	 * Retrieve the Identifier of the cardlet
	 * @return the cardlet Identifier or null if unable to retrieve it
	 */
	public String getCardletID() {
		return null;
	}
	


	public Boolean getMailOptin() {
		return null;
	}

	public Boolean getEmailOptin() {
		return null;
	}

	public Boolean getTelOptin() {
		return null;
	}

	public String getShopCode() {
		return null;
	}

	public String getShopSid() {
		return null;
	}
	
	/**
	 * Saving the set of new opt-ins received from the serveur
	 * 
	 * @param newMailOptin		the mail opt-in
	 * @param newEmailOptin	 	the email opt-in
	 * @param newTelOptin 		the tel opt-in
	 * @return true if the write succeed, false otherwise or if you have no read access or write access to the SIM Card
	 */
	public boolean saveNewOptins(boolean newMailOptin, boolean newEmailOptin, boolean newTelOptin) {
		return false;
	}
}
