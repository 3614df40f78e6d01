/*
 * Stand-in for the maker's util library, which can't be had: JSON parsing, handed on to Jackson.
 */
package com.tallarix.common.util.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class JsonParserUtils {

	private static final JsonParserUtils instance = new JsonParserUtils();

	private final ObjectMapper mapper = new ObjectMapper();

	public static JsonParserUtils getDefault() {
		return instance;
	}

	/**
	 * Parses a JSON object; its members keep their order.
	 */
	public Map<String, Object> jsonToMap(String json) throws IOException {
		return mapper.readValue(json, new TypeReference<Map<String, Object>>() { });
	}
}
