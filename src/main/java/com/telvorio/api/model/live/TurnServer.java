package com.telvorio.api.model.live;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.telvorio.api.model.JSONifiable;

/**
 * One entry of an interview's turnServers: a TURN relay's url and the username and password to
 * use it with, the same keys ErizoClient reads from a token's turnServers. Being JSONifiable, it
 * is parsed from and saved back with the interview.
 */
public class TurnServer extends JSONifiable {

	private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
	private static Map<String, JsonKey> jsonLinks = new HashMap<String, JsonKey>();

	static {
		generateJsonVariables(TurnServer.class, jsonKeys, jsonLinks, null);
	}

	@Override
	protected Map<String, JsonKey> getJsonKeyArray() {
		return jsonKeys;
	}

	@Override
	protected Map<String, JsonKey> getJsonLinkArray() {
		return jsonLinks;
	}

	public String url;
	public String username;
	public String password;

	public TurnServer(JSONObject json) {
		parseAllKeys(json);
	}

	@Override
	public String getLogTag() {
		return "TurnServer";
	}
}
