// Stand-in for the device's SIM Alliance Open Mobile API, for running the app off-device.
package org.simalliance.openmobileapi;

import com.obrorix.android.sim.Tlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Answers the cardlet's APDUs (CLA 80, INS C2, command in P1) with TLV records followed by 90 00:
 * P1 00 reads the identifier (tag 01), 10 the opt-ins (tag 02: tel, email, mail), 12 the shop code
 * (tag 11) and SID (tag 13); 11 writes the opt-ins from the tag 02 of its data. Anything else gives
 * 6D 00.
 */
public class Channel {

	public byte[] transmit(byte[] command) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte p1 = (command.length > 4 && command[0] == (byte) 0x80 && command[1] == (byte) 0xC2) ? command[2] : -1;
		switch (p1) {
			case 0x00:
				tlv(out, 0x01, SEService.identifier);
				break;
			case 0x10:
				tlv(out, 0x02, SEService.optins);
				break;
			case 0x11:
				SEService.optins = Tlv.GetTLV(Arrays.copyOfRange(command, 5, command.length), (byte) 0x02);
				break;
			case 0x12:
				tlv(out, 0x11, SEService.shopCode == null ? null : SEService.shopCode.getBytes());
				tlv(out, 0x13, SEService.shopSid == null ? null : SEService.shopSid.getBytes());
				break;
			default:
				return new byte[] { 0x6D, 0x00 };
		}
		out.write(0x90);
		out.write(0x00);
		return out.toByteArray();
	}

	private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
		if (value != null) {
			out.write(tag);
			out.write(value.length);
			out.write(value, 0, value.length);
		}
	}

	/**
	 * Empty here, so transmit keeps answering after close, unlike the Open Mobile API, where a
	 * closed channel refuses transmit.
	 */
	public void close() {
	}
}
