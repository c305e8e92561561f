/*
 * Holds the details of one failed upload and converts them to and from a JSONObject that uses
 * readable keys. Reading from JSON never leaves a field null, because each missing key is replaced
 * by a fixed placeholder.
 */
package com.telvorio.api.network;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFailureData {

  public static final String KEY_EXTRA_ERROR_CODE = "Error Code";
  public static final String KEY_EXTRA_URL = "URL";
  public static final String KEY_EXTRA_INTERVIEW_CODE = "Interview Code";
  public static final String KEY_EXTRA_QUESTION_ID = "Question ID";
  public static final String KEY_EXTRA_ANSWER_CONTENT = "Answer Content";
  public static final String KEY_EXTRA_USE_SAVED_DATA = "Use Saved Data";

  public int errorCode;
  public String url;
  public String interviewCode;
  public String questionID;
  public String answer;

  public UploadFailureData(JSONObject json) {
    this.parse(json);
  }

  public UploadFailureData(int errorCode, String url, String interviewCode, String questionID, String answer) {
    this.errorCode = errorCode;
    this.url = url;
    this.interviewCode = interviewCode;
    this.questionID = questionID;
    this.answer = answer;
  }

  public void parse(JSONObject json) {

    // A missing or non-numeric error code becomes 0. Missing strings become placeholder text, so
    // code that reads the fields cannot tell a default from a real value.
    errorCode = json.optInt(KEY_EXTRA_ERROR_CODE, 0);
    url = json.optString(KEY_EXTRA_URL, "url");
    interviewCode = json.optString(KEY_EXTRA_INTERVIEW_CODE, "xxxxxx-yyyyyy");
    questionID = json.optString(KEY_EXTRA_QUESTION_ID, "id");
    answer = json.optString(KEY_EXTRA_ANSWER_CONTENT, "answer");
  }

  public JSONObject toJSON() {

    JSONObject json = new JSONObject();
    try{
      // org.json's put removes the key when the value is null. A null field is therefore left out
      // of the output, and parsing that output back yields the placeholder.
      json.put(KEY_EXTRA_ERROR_CODE, errorCode);
      json.put(KEY_EXTRA_URL, url);
      json.put(KEY_EXTRA_INTERVIEW_CODE, interviewCode);
      json.put(KEY_EXTRA_QUESTION_ID, questionID);
      json.put(KEY_EXTRA_ANSWER_CONTENT, answer);

    } catch (JSONException e) {

      e.printStackTrace();
    }

    return json;

  }
}
