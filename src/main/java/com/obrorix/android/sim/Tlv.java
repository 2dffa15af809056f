package com.obrorix.android.sim;

/**
 * Walks one-byte tag, one-byte length records, so {01,02,AA,BB,90,00} with tag 01 gives {AA,BB}. A
 * trailing status word is read as tag 90 with length 0.
 */
public class Tlv {

	/**
	 * Get values contained into a TLV array
	 * 
	 * @param response : apdu response
	 * @param tag : tag to retrieve
	 * @return the value corresponding to the tag, null otherwise
	 */
	public static byte[] GetTLV(byte[] response, byte tag) {
		byte[] temp = null;

		if (response != null) {
			try {
				int offset = 0;

				while (offset < (response.length - 1)) { //-1 car sinon exception sur response[offset + 1]
					byte tempTag = response[offset];
					int length = response[offset + 1];

					// A matching tag whose value would run past the end is skipped, and the search
					// goes on.
					if ((tag == tempTag)
							&& ((offset + 2 + length) <= response.length)) {
						temp = new byte[length];
						System.arraycopy(response, offset + 2, temp, 0, length);
						break;
					}

					offset = offset + 2 + length;
				}
			} catch (Exception e) {
				// Malformed response: no value is returned
			}
		}

		return temp;
	}	
}
