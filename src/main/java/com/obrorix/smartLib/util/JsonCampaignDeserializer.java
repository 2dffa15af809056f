/*
 * A Jackson deserializer that turns a JSON scalar holding a campaign id into a Campaign with only
 * that id set.
 */
package com.obrorix.smartLib.util;

import com.obrorix.smartLib.bean.Campaign;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class JsonCampaignDeserializer extends JsonDeserializer<Campaign>{

	@Override
	public Campaign deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		Campaign c = new Campaign();
		// The current token's text must parse as an int, as 42 or "42" do; otherwise
		// NumberFormatException propagates.
		c.setId(Integer.parseInt(jp.getText()));
		return c;
	}

}
