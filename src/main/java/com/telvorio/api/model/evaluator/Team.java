/*
 * Team model identified by an id, built either from a bare id or by parsing a server JSON object,
 * with a features object created at construction.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.JSONifiable;

import org.json.JSONObject;

public class Team extends JSONifiable{

	public String id;
	public Features features = new Features(null);
	
	public Team(String id){
		this.id = id;
	}
	
	
	// - - - Constructor to parse server calls - - -
	public Team(JSONObject json){
		parseAllKeys(json);
	}
	
	
	// - - - JSONifiable Required Methods - - -
	
	@Override
	protected String getLogTag() {
		return "Team";
	}
	
	@Override
	public String getId() {
		return id;
	}
}
