/*
 * Encrypts a string with a fixed RSA public key and returns the ciphertext as URL-safe Base64
 * text. convert turns the text into UTF-8 bytes, and encode encrypts them with PKCS#1 v1.5
 * padding. Any failure is logged and gives a null result.
 */
package com.obrorix.smartLib.util;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class PasswordEncoder {
	
	private static final String ALGORITHM = "RSA/ECB/PKCS1Padding";
	private static final String KEY_INTANCE = "RSA";
	private static final String LOG_TAG = "PasswordEncoder";
	/**
	 * Together with the exponent below, forms the public key that encode rebuilds on each call.
	 */
	private static final BigInteger MODULUS_BIG = new BigInteger("123909835327331321572532387398289732581770744053956922170126905297622727881419487342125513774278581876730642104836285746530004240550020300197737007539294134842157563853495618257997599974172047975437770803809549709531962207004696796298479686582336246151717247308991505953073477022961043398705500439261769761413");
	private static final BigInteger PUBLIC_EXP_BIG = new BigInteger("65537");

	/**
	 * Returns null if any step throws, for example when the input is too long for a single RSA
	 * block with PKCS#1 padding.
	 */
	private static byte[] encode(byte[] inputBytes){
		Cipher cipher;
		byte[] result = null;
		try {
			cipher = Cipher.getInstance(ALGORITHM);

			KeyFactory fact = KeyFactory.getInstance(KEY_INTANCE);
			RSAPublicKeySpec  keySpecPubl;

				keySpecPubl = new RSAPublicKeySpec(
						MODULUS_BIG,
						PUBLIC_EXP_BIG	);
				Key publicKey = fact.generatePublic(keySpecPubl);
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);

				result = cipher.doFinal(inputBytes);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error during encoding", e);
		} 

		return  result;
	}

	/**
	 * Returns null for a null value, or when encode failed, since encoding a null array throws and
	 * is caught below. The padding is random, so the same password gives a different result on
	 * each call.
	 */
	public static String convert(String value) {
		String result = null;
		/** Format clear password to UTF-8 */
		try {
			byte[] inputBytes = value.getBytes("UTF-8");
			/** Encrypt password */
			byte[] finalPass = encode(inputBytes);
			/** Encode as URL-safe base 64 without line wrapping */
			result = Base64.encodeToString(finalPass, Base64.NO_WRAP | Base64.URL_SAFE);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error during encoding", e);
		}
		return result;
	}
}
