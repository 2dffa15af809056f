/*
 * One filter condition made of a key, an operator and either a text or a JSON value. The operator
 * constants carry their own surrounding spaces, so they can sit directly between key and value.
 * Serializable, with a fixed serialVersionUID.
 */
package com.obrorix.smartLib.common;

import com.obrorix.smartLib.util.ObrorixUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class Criteria implements Serializable {
	
	private static final long serialVersionUID = -4630217840987906490L;
	private String key;
	private String value;
	private JSONObject jsonvalue;
	private String op;
	
	public static String OP_EQ = " = ";
	public static String OP_NOT_EQ = " <> ";
	public static String OP_LIKE = " LIKE ";
	public static String OP_NOT_LIKE = " NOT LIKE ";
	public static String OP_CONTAINS = " CONTAINS ";
	public static String OP_GE = " >= ";
	public static String OP_LE = " <= ";
	public static String OP_IN = " IN ";
	public static String OP_IS_NULL = " IS NULL ";
	
	public Criteria(String key, String value){
		// Defaults the operator to OP_EQ.
		this(key, value, OP_EQ);
	}
	
	public Criteria(String key, String value, String op){
		this.key = key;
		this.value = value;
		this.op = op;
	}
	
	/**
	 * Leaves op null and value unset, so getValue falls through to this JSON.
	 */
	public Criteria(String key,JSONObject value){
		this.key = key;
		jsonvalue = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		// The text value wins whenever ObrorixUtil.isEmpty reports it non-empty; otherwise the
		// JSON value is returned, which may itself be null.
		return ObrorixUtil.isEmpty(value) ? jsonvalue : value;
	}

	public String getOp() {
		return op;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setOp(String op) {
		this.op = op;
	}
}
