/*
 * Base class giving each bean a toJSON method that writes it with Jackson into a string, leaving
 * out null fields. A new ObjectMapper is built on every call.
 */
package com.obrorix.smartLib.bean;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * Abstract Json object, that provide toJSON method to serialize to Json the whole object.
 * 
 * 
 */
public abstract class ObrorixJson implements Serializable {
	
	private static final long serialVersionUID = -4805415201962645721L;
	
	public String toJSON() {
		StringWriter sw = new StringWriter();
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		MappingJsonFactory jsonFactory = new MappingJsonFactory();
		try{
			JsonGenerator jgen = jsonFactory.createJsonGenerator(sw);
			mapper.writeValue(jgen, this);
			sw.close();
		}catch (IOException e){
			// On an IOException the error is logged and whatever text reached the writer, possibly
			// empty, is returned.
			Log.e("SMART_LIB", e.getMessage(), e);
		}
		return sw.toString();
	}

}
