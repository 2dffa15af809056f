/*
 * Encrypts a string with a fixed RSA public key and returns the ciphertext as URL-safe Base64.
 * convert turns the text into UTF-8 bytes and hands them to encode. encode rebuilds the public key
 * from the stored modulus and exponent and applies PKCS#1 v1.5 padded encryption. Exceptions in
 * either method are logged rather than thrown, so callers must handle a null result.
 */
package com.obrorix.loyaltyavenue.util;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class PasswordEncoder {
    private static final String LOG_TAG = "PasswordEncoder";
    
    private static final  BigInteger MODULUS_BIG = new BigInteger("123909835327331321572532387398289732581770744053956922170126905297622727881419487342125513774278581876730642104836285746530004240550020300197737007539294134842157563853495618257997599974172047975437770803809549709531962207004696796298479686582336246151717247308991505953073477022961043398705500439261769761413");  
    private static final  BigInteger PUBLIC_EXP_BIG = new BigInteger("65537");//10001
	
	private static byte[] encode(byte[] inputBytes) {
		byte[] bytes = null;
        try{
	    	Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	    	
	        KeyFactory fact = KeyFactory.getInstance("RSA");  
	        RSAPublicKeySpec keySpecPubl = new RSAPublicKeySpec(MODULUS_BIG, PUBLIC_EXP_BIG);  
	        Key publicKey = fact.generatePublic(keySpecPubl);
	        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
	    	// With PKCS#1 padding the input may be at most the modulus byte length minus 11 bytes.
	    	// Longer input throws, the exception is logged, and bytes stays null.
	    	bytes = cipher.doFinal(inputBytes);
        } catch (Exception e) {
        	Log.e(LOG_TAG, "Error during encoding", e);
		}
		
		return bytes;
	}

	public static String convert(String param) {
		String resultString = null;
		try {
			byte[] inputBytes = param.getBytes("UTF-8");
			// NO_WRAP keeps the output on one line, and URL_SAFE uses '-' and '_' in place of '+'
			// and '/', so the result can be placed in a URL parameter.
			resultString = Base64.encodeToString(encode(inputBytes), Base64.NO_WRAP | Base64.URL_SAFE);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error during encoding", e);
		}
		return resultString;
	}
}
