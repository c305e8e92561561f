package com.telvorio.api.network.requests;

import org.json.JSONObject;

/**
 * Sends a fixed JSONObject to a fixed url as a PUT.
 */
public class JsonPutRequest extends JsonPostRequest {

  public JsonPutRequest(String url, JSONObject json) {
    super(url, json);
    this.doPut = true;
  }
}
