/*
 * Keeps the url and JSON given to the constructor and returns them unchanged, so each send carries
 * the same body.
 */
package com.telvorio.api.network.requests;

import org.json.JSONObject;

/**
 * POSTs a fixed JSONObject to a fixed url.
 */
public class JsonPostRequest extends AbstractJsonPostRequest {
  final String url;
  final JSONObject json;

  public JsonPostRequest(String url, JSONObject json) {
    super(url);
    this.url = url;
    this.json = json;
  }

  @Override
  public JSONObject getJson() {
    return json;
  }

  @Override
  public String getUrl() {
    return url;
  }
}
