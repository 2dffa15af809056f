/*
 * Jackson serializer writing the date and time to the second in the device's default time zone;
 * milliseconds are dropped.
 */
package com.obrorix.smartLib.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

/**
 * Writes a date as "yyyy-MM-dd HH:mm:ss"; JsonDateDeserializer reads it back.
 */
public class JsonDateTimeSerializer extends JsonSerializer<Date> {

	@Override
	public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeString(ObrorixUtil.formatDate(value, "yyyy-MM-dd HH:mm:ss"));
	}
}
