/*
 * Writes a FidelityMember as the raw JSON produced by its own toJSON method. An address without an
 * id is left out by clearing it only for the duration of that call.
 */
package com.obrorix.smartLib.util;

import com.obrorix.smartLib.bean.Address;
import com.obrorix.smartLib.bean.FidelityMember;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class JsonMemberSerializer extends JsonSerializer<FidelityMember>{

	@Override
	public void serialize(FidelityMember value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		Address address = value.getAddress();
		// An address with a null id is left out of the output; one with an id is written.
		if(value.getAddress() != null && value.getAddress().getId() == null) {
			value.setAddress(null);
		}
		
		String json = value.toJSON();
		// The member keeps its address: it is left out of the JSON only.
		value.setAddress(address);
		// Written raw, so Jackson inserts the string as it is, without escaping or checking it.
		jgen.writeRawValue(json);
	}

}
