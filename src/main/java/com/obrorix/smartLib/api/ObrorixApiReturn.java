package com.obrorix.smartLib.api;

import org.json.JSONObject;

/**
 * Encapsulate all returned value from Smart REST API/
 * 
 */
public class ObrorixApiReturn {
	
	public static final String RETURN_CODE_OK = "OK";
	public static final String RETURN_CODE_ERROR = "ERROR";
	
	/**
	 * Distinct values for results that are present in outor JSON object.
	 * 
	 */
	public enum Outor {
		/**
		 * getValue lower-cases the constant name, so OUT is looked up under the key "out" and ANIM
		 * under "anim".
		 */
		OUT, META, PRINT, ANIM;
		public String getValue() {
			return name().toLowerCase();
		}
	};
	
	private String id;
	private String message;
	private String errorCode;
	private String tradMessage;
	private JSONObject outor;
	private String code;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getTradMessage() {
		return tradMessage;
	}



	public void setTradMessage(String tradMessage) {
		this.tradMessage = tradMessage;
	}



	public JSONObject getOutor() {
		return outor;
	}



	public void setOutor(JSONObject outor) {
		this.outor = outor;
	}
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	
	/**
	 * 
	 * @param outorValue
	 * @return JSON object for a specific outor JSON object. If outor does not exist, null is returned
	 */
	public JSONObject getOutorValue(Outor outorValue) {
		// Any failure yields null: a null outor, a missing key, or a value that is not an object.
		// Callers cannot tell these cases apart.
		JSONObject result = null;
		try {
			result =  outor.getJSONObject(outorValue.getValue());
		} catch (Exception e) {
			
		}
		return result;
	}
	
	/**
	 * 
	 * @param outorValue
	 * @return String value for outor value. If outor does not exist, null is returned
	 */
	public String getOutorString(Outor outorValue) {
		String result = null;
		
		// Like getOutorValue, this swallows every exception, so a null outor or a missing key both
		// give null.
		try {
			result =  outor.getString(outorValue.getValue());
		} catch (Exception e) {
			
		}
		return result;
	}

	
}
