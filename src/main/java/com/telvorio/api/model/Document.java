/*
 * Model with a single id field, parsed and serialized through the key map that the JSONifiable
 * helpers build for this class.
 */
package com.telvorio.api.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Document extends JSONifiable
{
	/**
	 * Static, so all instances share one map.
	 */
	private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();

	/**
	 * Runs once at class load, so the map is filled before any instance is built or serialized.
	 */
	static
	{
		generateJsonVariables(Document.class, jsonKeys, null);
	}

	@Override
	protected Map<String, JsonKey> getJsonKeyArray()
	{
		return jsonKeys;
	}

	/*************************************
	 * MODEL
	 *************************************/

	public String id = null;

	/*************************************
	 * METHODS
	 *************************************/

	public Document(JSONObject json)
	{
		super();

		parseAllKeys(json);
	}

	/*************************************
	 * JSON
	 *************************************/

	@Override
	protected void serializeToJson(JSONObject json, boolean forNetwork) throws JSONException, IllegalAccessException
	{
		serializeJsonVariables(json, forNetwork);
	}

	@Override
	public String getLogTag()
	{
		return "Document";
	}
}
