/*
 * A Jackson deserializer for FidelityMember that always yields null, so a property bound to it
 * ends up null whatever the JSON holds.
 */
package com.obrorix.smartLib.util;

import com.obrorix.smartLib.bean.FidelityMember;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class JsonMemberDeserializer extends JsonDeserializer<FidelityMember>{

	@Override
	public FidelityMember deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		return null;
	}

}
