package com.obrorix.loyaltyavenue.nfc;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

// NFC card emulation thread
public class CardEmulation extends Thread {

	
	protected final static byte[] APDU_SELECT_CARDLET = new byte[] {
		0x00, (byte) 0xA4, 0x04, 0x0C, 0x10, (byte) 0xd2, 0x50, 0x00, 0x00,
		0x09, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x41, 0x44, 0x45, 0x41 };

	protected final static byte[] APDU_GET_IDENTIFIER = new byte[] {	
		(byte) 0x80, (byte) 0xc2, 0x00, 0x00, 0x50 };
	
	/**
	 * Built at class load. hexStringToArray returns null for odd-length or non-hex text, so this
	 * string must stay well formed.
	 */
	protected final static byte[] UID         = hexStringToArray("41444589" + "33123456" + "81234800" + "00");
	
	private Method transceive;
	private TagTechnology reader;
	

	/**
	 * Only the IsoPcdA technology is accepted; any other name throws before reflection starts.
	 */
	public CardEmulation(Tag tag, String selectedTech) throws Exception {
		if (!"android.nfc.tech.IsoPcdA".equals(selectedTech)) {
		throw new Exception("Wrong tag type");
		}
		// IsoPcdA is not part of the public SDK, so it is reached through reflection
		Class isoPcdA = Class.forName("android.nfc.tech.IsoPcdA");
		Method get = isoPcdA.getMethod("get", Tag.class);
		Method[] allMethods = isoPcdA.getMethods();
		transceive = isoPcdA.getMethod("transceive", byte[].class);
		reader = (TagTechnology) get.invoke(null, tag);
	
		Log.i("SMART_LIB", allMethods.toString());
	}
	  
	  
  byte[] transceive(byte[] cmdData) throws IOException, IllegalArgumentException,
    IllegalAccessException, InvocationTargetException {
    return (byte[]) transceive.invoke(reader, new Object[] { cmdData });
  }
	  
  @Override
  public void run() {  
	 // If the reader is already connected, run does nothing.
	 boolean  isConnected = reader.isConnected();
		 
	 try {
		 if(!isConnected){
			reader.connect();
			
			// The first exchange sends a bare status word; the reader's reply is the first command
			// to answer.
			byte[] id = transceive(new byte[]{ (byte)0x90, 0x00 });

			while(true) {
				Log.w("SMART_LIB", "Command: " + arrayToHexString(id));
				
				byte[] data;

				if (Arrays.equals(APDU_SELECT_CARDLET, id)) {
					data = new byte[] {(byte)0x90, 0x00};
				}
				else if(Arrays.equals(APDU_GET_IDENTIFIER, id)) {
					// Reply layout: 0x01, UID length, UID bytes, then 0x90 0x00. With the 13-byte
					// UID this is 17 bytes.
					data = new byte[2 + UID.length + 2];
					data[0] = (byte)0x01;
					data[1] = (byte)UID.length;
					data[data.length - 2] = (byte)0x90;
					System.arraycopy(UID, 0, data, 2, UID.length);
				}
				else {
					data = new byte[]{(byte)0x6F, 0x00};
				}
				
				// Sends the answer and receives the reader's next command. A null command or an
				// interrupt ends the loop.
				id = transceive(data);
				Log.w("SMART_LIB", "Response: " + arrayToHexString(data));
				
				if (id == null || interrupted()) break;
			}
		 }
	} catch (Exception e) {
		// Errors are logged and otherwise ignored
		Log.e("SMART_LIB","", e);
    } finally {
		// The connection opened here is closed however the loop ends.
		if (!isConnected) {
			try {
				reader.close();
			} catch (IOException e) {
				Log.e("SMART_LIB","", e);
			}
		}
    }
  }
	
  /**
   * Returns null for null input. Each byte becomes two uppercase hex digits, e.g. {0x90, 0x00}
   * gives "9000".
   */
  public static String arrayToHexString(byte[] a) {
	  String result = null;
	  
	  if(a != null){
		  StringBuilder sb = new StringBuilder();
		  for(byte b : a){
			  sb.append(String.format("%02X", b));
		  }
		  
		  result = sb.toString();
	  }
	  
	  return result;
  }
  
  /**
   * Returns null for null, odd-length or non-hex input, e.g. "0a1F" gives {0x0A, 0x1F}.
   */
  public static byte[] hexStringToArray(String hex){  
	  byte[] b = null;
		 
	  if(hex != null && hex.length() % 2 == 0){
		  b = new byte[hex.length()/2];

		  try{
			  for(int i=0; i < b.length; i++){
				  b[i] = (byte)(Short.parseShort(hex.substring(i*2, i*2 + 2), 16) & 0xFF);
			  }
		  }
		  catch(NumberFormatException e){
			  b = null;
		  }
	  }

	  return b;
	}	
}
