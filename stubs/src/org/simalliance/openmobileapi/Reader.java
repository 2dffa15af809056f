// Stand-in for the device's SIM Alliance Open Mobile API, for running the app off-device.
package org.simalliance.openmobileapi;

import java.io.IOException;

/**
 * The UICC reader; it holds a secure element while a card is inserted.
 */
public class Reader {

	/**
	 * Fixed here; the real API names the device's reader.
	 */
	public String getName() {
		return "SIM - UICC";
	}

	public boolean isSecureElementPresent() {
		return SEService.identifier != null;
	}

	public Session openSession() throws IOException {
		return new Session();
	}
}
