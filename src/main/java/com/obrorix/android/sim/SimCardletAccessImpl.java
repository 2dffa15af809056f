package com.obrorix.android.sim;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * Reads the identifier, opt-ins, shop code and shop SID from the cardlet once SEService connects,
 * and caches them in fields. The getters return those cached values, which stay null until a read
 * sets them.
 */
public class SimCardletAccessImpl extends SimCardletAccess implements SEService.CallBack {

	private static final String LOG_TAG = "SimCardletAccess";
	
	// Constants of the Cardlet application
	private final byte APDU_CLA = (byte) 0x80;
	private final byte APDU_INS = (byte) 0xC2;

	private final byte P1_READ_IDENTIFIER = (byte) 0x00;
	private final byte P1_READ_OPTINS = (byte) 0x10;
	private final byte P1_WRITE_OPTINS = (byte) 0x11;
	private final byte P1_GET_SHOP_CODE = (byte) 0x12;

	private final byte P2 = (byte) 0x00;
	private final byte LE = (byte) 0x50;

	private final byte TLV_IDENTIFIER = (byte) 0x01;
	private final byte TLV_OPTINS = (byte) 0x02;
	private final byte TLV_SHOP_CODE = (byte) 0x11;
	private final byte TLV_SHOP_SID = (byte) 0x13;

	private String identifier = null;
	private String shopCode = null;
	private String shopSid = null;
	private Boolean[] optins = null;


	private SEService simService;
	private Handler callbackHandler;
	
	protected SimCardletAccessImpl(Context context, Handler callbackHandler) {
		super(context, callbackHandler);
		simService = new SEService(context, this);
		this.callbackHandler = callbackHandler;
	}	
	
	/**
	 * Close the connection to the SIM card.
	 */
	@Override
	public void closeSimAccess() {
		simService.shutdown();
	}


	/**
	 * Indicate if we could validate the service of the Cardlet
	 */
	@Override
	public boolean isServiceAvailable() {
		return simService.isConnected();
	}
		
	/**
	 * Retrieve the Identifier of the cardlet
	 * @return the cardlet Identifier or null if unable to retrieve it
	 */
	@Override
	public String getCardletID() {
		return this.identifier;
	}
	


	/**
	 * Getting the mailOptin of the client
	 * 
	 * @return true if the user is opt-in for on mail
     */
	@Override
    public Boolean getMailOptin() {
        // Opt-in order as returned by the card: index 0 tel, 1 email, 2 mail. A shorter array, or
        // a 0xFF byte, gives null.
        return (this.optins != null && optins.length > 2) ? this.optins[2] : null;
	}
	
	/**
	 * Getting the emailOptin of the client
	 * 
	 * @return true if the user is opt-in for on email
     */
	@Override
    public Boolean getEmailOptin() {
        return (this.optins != null && optins.length > 1) ? this.optins[1] : null;
	}
	
	/**
	 * Getting the telOptin of the client
	 * 
	 * @return true if the user is opt-in for on sms
     */
	@Override
    public Boolean getTelOptin() {
        return (this.optins != null && optins.length > 0) ? this.optins[0] : null;
	}
	
	/**
	 * Get the number of the shop, from where the user subscribe to the service
	 * @return
	 */
	@Override
	public String getShopCode() {
		return this.shopCode;
	}

	/**
	 * Get the SID of the shop, from where the user subscribe to the service
	 * 
	 * @return
	 */
	@Override
	public String getShopSid() {
		return this.shopSid;
	}

	/**
	 * Saving the set of new opt-ins received from the serveur
	 * 
	 * @param newMailOptin		the mail opt-in
	 * @param newEmailOptin	 	the email opt-in
	 * @param newTelOptin 		the tel opt-in
	 * @return true if the write succeed, false otherwise or if you have no read access or write access to the SIM Card
	 */
	@Override
	public boolean saveNewOptins(boolean newMailOptin, boolean newEmailOptin, boolean newTelOptin) {
		// Write APDU: CLA, INS, P1, P2=00, Lc=05, then TLV tag 02 length 03 with tel, email, mail,
		// then Le=00. Lc is 5 = 2 TLV header bytes + 3 values.
		boolean result = true;
		Channel channel = null;
		
		try {
			channel = openLogicalChannel();
			Log.d(LOG_TAG, "writeOptins()");
			
			byte mail = (byte) (newMailOptin ? 0x01 : 0x00);
			byte email = (byte) (newEmailOptin ? 0x01 : 0x00);
			byte tel = (byte) (newTelOptin ? 0x01 : 0x00);
			
			// Send synchronous apdu
			byte[] writeOptins = new byte[] { this.APDU_CLA, this.APDU_INS,
					this.P1_WRITE_OPTINS, this.P2, 0x05, this.TLV_OPTINS, 0x03, tel, email,
					mail, 0x00 };

			// When no reader yields a channel, channel is null and this throws. The generic catch
			// turns that into false.
			byte[] result_bytes = channel.transmit(writeOptins);
			
			// Success only when the reply is exactly the status word 90 00; any extra data means
			// false.
			result = (result_bytes.length == 2 && result_bytes[0] == (byte) 0x90 && result_bytes[1] == (byte) 0x00);
			
			Log.d(LOG_TAG, "Result writing: "
					+ SimCardletAccessImpl.arrayToHexString(result_bytes));
			Log.d(LOG_TAG, "Result: " + result);
			channel.close();

			// Read new optins
			Log.d(LOG_TAG, "read values again");
			// readSimCardlet opens its own channel, so this one is closed first. The re-read
			// refreshes the cache, but its outcome does not change the returned value.
			readSimCardlet();
			Log.d(LOG_TAG, "done reading");
		} catch (SecurityException e) {
			result = false;
			Log.w(LOG_TAG,
					"SecurityException: unable to communicate with the SIM card, access refused.");
			if (channel != null) channel.close();
		} catch (Exception e) {
			result = false;
			Log.e(LOG_TAG, "Error occured:", e);
			if (channel != null) channel.close();
		}
		
		return result;
	}

	///////////////////////////////////////////////////////////
	///////////////// Implementation of SEService.CallBack ///
	/////////////////////////////////////////////////////////
	/**
	 * Called when service is connected
	 */
	@Override
	public void serviceConnected(SEService service) {
		// Posts what=1 with this instance as obj when the read succeeds, or a null obj when it
		// fails.
		Log.d(LOG_TAG, "Secure element service ready");
		// Connecting to the secure element
		boolean result = readSimCardlet();
		
		Message message = Message.obtain();
		message.what = 1;
		message.obj = result?this:null;
		
		callbackHandler.sendMessage(message);
	}
	
	///////////////////////////////////////////////////////////
	///////////////// privates methods ///////////////////////
	/////////////////////////////////////////////////////////
	/**
	 * Read parameters of the Cardlet stored in the Simcard
	 * into
	 * this.identifier
	 * this.optins
	 * this.shopCode
	 * this.shopSid
	 * 
	 * @return true if the read succeed, false otherwise or if you have no read access to the SIM Card
	 */
	private boolean readSimCardlet() {
		// Sends three APDUs on one channel, each with Le 0x50 (80 bytes). If a later step throws,
		// fields set by earlier steps keep their new values. Returns true only when all three
		// exchanges complete.
		boolean result = false;
		
		Channel channel = null;
		
		try {
			channel = openLogicalChannel();
			
			if (channel == null) {
				Log.w(LOG_TAG, "Unable to communicate with the SIM card.");
				return false;
			}
	
			Log.d(LOG_TAG, "getIdentifier()");
		
			byte[] getIdentifier = new byte[] { this.APDU_CLA, this.APDU_INS,
					this.P1_READ_IDENTIFIER, this.P2, this.LE };
		
			byte[] result_bytes = channel.transmit(getIdentifier);

			Log.v(LOG_TAG, "result: " + Arrays.toString(result_bytes));
			
			// If tag 01 is absent, identifier becomes null, because both helpers pass null
			// through.
			byte[] bIdentifier = Tlv.GetTLV(result_bytes, this.TLV_IDENTIFIER);
			this.identifier = SimCardletAccessImpl.arrayToHexString(bIdentifier);
			this.identifier = SimCardletAccessImpl.cleanCardletID(identifier);
			Log.d(LOG_TAG, "CardletID: " + this.identifier);
	
			Log.d(LOG_TAG, "readOptins()");
			byte[] readOptins = new byte[] { this.APDU_CLA, this.APDU_INS,
					this.P1_READ_OPTINS, this.P2, this.LE };
		
			result_bytes = channel.transmit(readOptins);
		
			Log.d(LOG_TAG, "bytes received: "
					+ SimCardletAccessImpl.arrayToHexString(result_bytes));

			byte[] bOptins = Tlv.GetTLV(result_bytes, this.TLV_OPTINS);

			// A missing opt-in tag leaves the previously cached array in place.
			if (bOptins != null) {
				// first byte for tel opt_in,
				// second for email
				// and third for mail
				this.optins = new Boolean[bOptins.length];
				for (int i = 0; i < bOptins.length; i++) {
				    // 0xFF (read as -1) means unknown, 0 means no, and any other byte means yes.
				    switch (bOptins[i]) {
                        case -1: optins[i] = null; break;
                        case 0: optins[i] = false; break;
                        default: optins[i] = true;
                    }
				}
			}

			Log.d(LOG_TAG, "getShopCode()");
			byte[] getShopCodeSid = new byte[] { this.APDU_CLA, this.APDU_INS,
					this.P1_GET_SHOP_CODE, this.P2, this.LE };
		
			result_bytes = channel.transmit(getShopCodeSid);
		
			byte[] bShopCode = Tlv.GetTLV(result_bytes, this.TLV_SHOP_CODE);
			byte[] bShopSid = Tlv.GetTLV(result_bytes, this.TLV_SHOP_SID);

			if (bShopCode != null) {
				// Decoded with the platform default charset.
				this.shopCode = new String(bShopCode);
			}
			if (bShopSid != null) {
				this.shopSid = new String(bShopSid);
			}

			Log.d(LOG_TAG, "shopCode= " + this.shopCode);

			result = true;
		} catch (SecurityException e) {
			result = false;
			Log.w(LOG_TAG, "SecurityException: unable to communicate with the SIM card, access refused. " + e.getMessage());
		} catch (Exception e) {
			result = false;
			Log.e(LOG_TAG, "Error raised:", e);
		} finally {
			if (channel != null) {
				channel.close();
				Log.d(LOG_TAG, "Channle closed");
			}
		}
		
		return result;
	}

	/**
	 * Open the basic logical channel
	 * 
	 * @return a {@link Channel} or null
	 */
	private Channel openLogicalChannel() throws IOException {
		// Prefers the first SE-bearing reader whose name contains "UICC" or starts with "SIM"
		// (case-insensitive) and yields a channel. Otherwise it tries the first other SE-bearing
		// reader once. Returns null when none works, and a session without a channel is closed.
		Session session = null;
		Channel channel = null;

		// Read available reader
		Log.d(LOG_TAG, "Getting available readers...");
		Reader[] readers = simService.getReaders();
		
		Log.d(LOG_TAG, "readers.length = " + readers.length);
		
		// Guard needed because the do-while reads readers[0] before testing any bound.
		if (readers.length >= 1) {			
			// Get the card session
			Log.d(LOG_TAG, "Getting Session from the reader...");
			
			Reader secureElementReader = null;
			// Starts at -1 and increments first, so the first pass reads readers[0]. The loop
			// stops once a channel opens or the last reader has been examined.
			int i = -1;
			do {
				i++;
				Reader reader = readers[i];
				String readerName = reader.getName();
				Log.d(LOG_TAG, "Reader name : " + readerName);
	
				boolean validName = false;
				
				// Check if the reader has a SE (UICC SIM Card or embedded SE)
				if (reader.isSecureElementPresent()) {
					// Check if the reader is the good one 
					if (readerName != null && (readerName.toUpperCase().contains("UICC") || readerName.toUpperCase().startsWith("SIM"))) {
						validName = true;
					}
					
					if (validName) {
						Log.d(LOG_TAG, "Reader selected : " + readerName);
						session = reader.openSession();
						Log.d(LOG_TAG, "Getting logical channel from the session...");
						channel = session.openLogicalChannel(CardletAID.CARDLET_AID);
						if (channel == null) {
							session.close();
						}
					} else if (secureElementReader == null) {
						// This reader is a secure element but not really the good one.
						// Keep it in case we don't have any other
						secureElementReader = reader;
					}
				}
			} while (channel == null && i < readers.length - 1);
			
	
			if (channel == null && secureElementReader != null) {
				Log.d(LOG_TAG, "Reader selected with SE : " + secureElementReader.getName());
				session = secureElementReader.openSession();
				Log.d(LOG_TAG, "Getting logical channel from the session...");
	
				channel = session.openLogicalChannel(CardletAID.CARDLET_AID);
				if (channel == null) {
					session.close();
				}
			}
		}
		
		return channel;
	}
	
	
	/**
	 * Two uppercase hex digits per byte, so {0x0A, (byte) 0xFF} gives "0AFF". null in gives null
	 * out.
	 */
	private static String arrayToHexString(byte[] bytes) {
		String result = null;

		if (bytes != null) {
			StringBuilder sb = new StringBuilder();
			for (byte value : bytes) {
				sb.append(String.format("%02X", value));
			}
			result = sb.toString();
		}

		return result;
	}

	/**
	 * Get the original cardlet unique id:
	 * deletion of trailing F if exist and complete with 0 until string length is equal to 26
	 * 
	 */
	private static String cleanCardletID(String cardlet_uniqueidCompleted) {
		// Strips every trailing F, then right-pads with '0' to 26 characters: "0123ABFF" becomes
		// "0123AB" followed by twenty '0'. Longer strings are not cut.
		String result = cardlet_uniqueidCompleted;
		if (result != null) {
			while (result.endsWith("f")
					|| result.endsWith("F")) {
				result = result.substring(0, result.length() - 1);
			}

			while (result.length() < 26) {
				result = result + '0';
			}
		}

		return result;
	}	
	
}
