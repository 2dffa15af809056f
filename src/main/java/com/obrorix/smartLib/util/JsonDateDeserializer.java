/*
 * Jackson deserializer that turns a date string into a Date by trying two patterns, the longer one
 * first. It gives null for empty text.
 */
package com.obrorix.smartLib.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

/**
 * Reads what JsonDateTimeSerializer ("yyyy-MM-dd HH:mm:ss") and JsonDateSerializer ("yyyy-MM-dd")
 * write. An empty string gives null.
 */
public class JsonDateDeserializer extends JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		String text = jp.getText();
		if(ObrorixUtil.isEmpty(text)) {
			return null;
		}
		// The longer pattern first: "yyyy-MM-dd" would also accept a date-time, dropping the time.
		Date date = ObrorixUtil.formatDate(text, "yyyy-MM-dd HH:mm:ss");
		// Text matching neither pattern gives null instead of an exception, so an unparsable date
		// becomes a missing value.
		return date != null ? date : ObrorixUtil.formatDate(text, "yyyy-MM-dd");
	}
}
