/*
 * Wraps the session code from a JSON payload; the inherited parseAllKeys fills it using key and
 * link maps built once for the class.
 */
package com.telvorio.api.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Session extends JSONifiable {

	private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
	private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();

	static {
		// Runs once at class load, so every Session built later reads the same two maps.
		generateJsonVariables(Session.class, jsonKeys, jsonLinks, null);
	}

	@Override
	protected Map<String, JsonKey> getJsonKeyArray() {
		return jsonKeys;
	}

	@Override
	protected Map<String, JsonKey> getJsonLinkArray() {
		return jsonLinks;
	}

	public String code;

	public Session(JSONObject json) {
		parseAllKeys(json);
	}

	@Override
	public String getLogTag() {
		return "Session";
	}
}
