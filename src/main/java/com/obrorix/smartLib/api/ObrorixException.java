/*
 * Carries an API error as four strings (message, translated error, code and error code), taken
 * from a JSON error object, a single message, or another instance.
 */
package com.obrorix.smartLib.api;

import org.json.JSONObject;

/**
 * Exception returned by Obrorix REST API in query errors.
 * 
 */
public class ObrorixException extends Exception{

	private static final long serialVersionUID = 6732006100056705319L;
	private String message, errorTrad, code, errorCode;
	
	public ObrorixException(JSONObject error) {
		message = error.optString("message", "");
		errorTrad = error.optString("errorTrad", "");
		code = error.optString("code", "");
		errorCode = error.optString("errorCode", "");
	}
	
	public ObrorixException(String message){
		super();
		this.message = message;
		
		this.errorTrad = "";
		this.code = "";
		this.errorCode = "";
 	}
	
	public ObrorixException(ObrorixException e){
		super();
		this.message = e.getMessage();
		this.errorTrad = e.getErrorTrad();
		this.code = e.getCode();
		this.errorCode = e.getErrorCode();
	}

	/**
	 * Overrides Throwable's message; no constructor passes one to super, so this field is the only
	 * source of the message.
	 */
	public String getMessage() {
		return message;
	}

	public String getCode() {
		return code;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorTrad() {
		return errorTrad;
	}

}
