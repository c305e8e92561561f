/*
 * Base for POST requests whose body is the JSON object that a subclass returns from getJson. The
 * JSON is serialized when the body is built, logged at debug level, and sent as application/json.
 * A JSON build error turns into an IOException, so the network layer only has to handle one kind
 * of failure.
 */
package com.telvorio.api.network.requests;

import com.telvorio.api.logging.Log;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractJsonPostRequest extends PostRequest {
  public static final String TAG = "AbstractJsonPostRequest";
  
  public AbstractJsonPostRequest(String url) {
    super(url);
  }

  public abstract JSONObject getJson() throws JSONException;

  public String getJsonString() throws JSONException {
    return getJson().toString();
  }

  /**
   * Gets the jsonString for the inner post request content, turning JSON errors into an
   * IOException.
   */
  private String getJsonStringInner() throws IOException {
    try {
      String jsonString = getJsonString();
      if(Log.doNQ) Log.d(TAG, jsonString);
      return jsonString;
    } catch (JSONException e) {
      throw new IOException("Incorrect json format.");
    }
  }

  @Override
  public RequestBody getRequestBody() throws IOException {
    // getJson runs again each time the body is built, so a body that is rebuilt reflects the
    // current values.
    return RequestBody.create(MediaType.parse(getContentType()), getJsonStringInner());
  }

  @Override
  public String getContentType() {
    return "application/json";
  }
}
