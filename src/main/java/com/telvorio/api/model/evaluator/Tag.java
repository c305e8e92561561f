/*
 * Holds a tag's id and name parsed from JSON, remembers its parent model and prints as its name.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Model class for a Tag.
 */
public class Tag extends JSONifiable implements Serializable {

	public String id;
	public String name;
	
	/**
	 * Filled once at class load and shared by all Tag instances.
	 */
	private static Map<String, JsonKey> jsonKeys = new HashMap<String, JsonKey>();
	static{
		generateJsonVariables(Tag.class, jsonKeys, null, null);
	}
	@Override
	protected Map<String, JsonKey> getJsonKeyArray() {
		return jsonKeys;
	}
	
	public Tag(JSONifiable parent, JSONObject json) {
		// The parent is stored before parsing begins.
		prefParent = parent;
		parseAllKeys(json);
	}

	@Override
	public String toString() {
		return name;
	}
}
