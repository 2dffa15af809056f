package com.obrorix.loyaltyavenue.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class TagUtil {


	/**
	 * Lowercase hex of each byte, padded with '0' on the right to at least 16 characters. For
	 * example, id 01 02 03 04 gives "0102030400000000". Longer ids are kept whole.
	 */
	public static String getUidFromId(byte[] id) {
		StringBuilder uid = new StringBuilder();
		for (byte b : id) {
			uid.append(String.format("%02x", b));
		}
		while (uid.length() < 16) {
			uid.append("0");
		}
		return uid.toString();
	}

	public static String getUidFromTag(Intent intent) {
		String uid = null;

		Tag t = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String techs[] = t.getTechList();

		// binarySearch requires a sorted array
		Arrays.sort(techs);

		// Only Mifare Ultralight or Classic tags yield a UID; any other tag gives null.
		if (Arrays.binarySearch(techs, MifareUltralight.class.getName()) >= 0 || 
				Arrays.binarySearch(techs, MifareClassic.class.getName()) >= 0) {
			uid = getUidFromId(t.getId());
		}
		else{
			Log.i("SMART_LIB", "Unsuported tag type");
		}

		return uid;
	}

	public static ObrorixCard readCard(Tag tag) {
		ObrorixCard card = null;
		String techs[] = tag.getTechList();
		Arrays.sort(techs);

		// Only Ultralight is read here; Classic tags return null.
		if (Arrays.binarySearch(techs, MifareUltralight.class.getName()) >= 0) {
			MifareUltralight mifare = MifareUltralight.get(tag);
			String uid = getUidFromId(tag.getId());
			String cardNumber = readCardNumber(mifare);
			if(uid != null && cardNumber != null)
				card = new ObrorixCard(uid, cardNumber);
		}
		else{
			Log.i("SMART_LIB", "Unsuported tag type");
		}

		return card;
	}	

	private static String readCardNumber(MifareUltralight mifare) {
		String result = null;		
		try {
			mifare.connect();
			// readPages returns four 4-byte pages starting at page 4, so 16 bytes are expected.
			byte[] data = mifare.readPages(4);
			if(data != null && data.length == 16){
				long cnl = 0;
				for (byte b : data) {
					// ASCII digits build the number. Zero bytes are allowed only while the value
					// is still 0; any other byte fails the read.
					if (b >= 0x30 && b <= 0x39) {
						cnl = 10*cnl + (b&0xF);
					} else if (b!=0 || cnl > 0) {
						Log.w("SMART_LIB", "Error in block format");
						return null;
					}
				}
				// Leading zeros are lost, e.g. "0042" gives "42".
				result = Long.toString(cnl);
			}
		} catch (IOException e) {
			Log.e("SMART_LIB", "Error reading card number", e);
		} finally {
			try {
				mifare.close();
			} catch (IOException e) {
				Log.e("SMART_LIB", "Error reading card number", e);
			}
		}
		return result;
	}
}
