// Stand-in for the device's SIM Alliance Open Mobile API, for running the app off-device.
package org.simalliance.openmobileapi;

import com.obrorix.android.sim.CardletAID;

import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * The card holds only the cardlet: selecting another AID throws NoSuchElementException, as the
 * Open Mobile API does when the AID is not available.
 */
public class Session {

	public Channel openLogicalChannel(byte[] aid) throws IOException {
		if (!Arrays.equals(aid, CardletAID.CARDLET_AID)) {
			throw new NoSuchElementException("AID not found on the secure element");
		}
		return new Channel();
	}

	/**
	 * Empty, unlike the real API, which closes the session's channels.
	 */
	public void close() {
	}
}
