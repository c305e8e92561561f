/*
 * Logs in to a live interview by sending the interview code, the participant code, the application
 * token, the version and keepSignedIn as JSON to the host's login endpoint. Constructors that take
 * a Context or an AppInfo fill in the version and token before they reach the string form. Retries
 * are limited to one attempt by the parent class.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveInterviewLoginRequest extends AbstractLoginRequest {

  public static final String TAG = "LiveInterviewLoginRequest";

  private final String interviewCode;
  private final String appVersion;
  private final String appToken;
  private final String participantCode;

  public LiveInterviewLoginRequest(String url, String interviewCode, String participantCode,
                                   Context context) {
    this(url, interviewCode, participantCode, TelvoRioApi.getAppInfo(), context);
  }

  public LiveInterviewLoginRequest(String url, String interviewCode, String participantCode,
                                   AppInfo appInfo, Context context) {
    // The version comes before the token in the string constructor, so the two values must not be
    // swapped when it is called directly.
    this(url, interviewCode, participantCode, appInfo.getApplicationVersion(context),
        appInfo.getApplicationToken());
  }

  public LiveInterviewLoginRequest(String url, String interviewCode, String participantCode,
                                   String appVersion, String appToken) {
    super(url);
    this.interviewCode = interviewCode;
    // appVersion must not be null. "2.0d" becomes "2.0", and a version of exactly "d" becomes an
    // empty string.
    this.appVersion = (appVersion.endsWith("d")) ? appVersion.substring(0, appVersion.length() - 1) : appVersion;
    this.appToken = appToken;
    this.participantCode = participantCode;
  }

  @Override
  public String getUrl() {
    String host = getHost();
    // A null constructor URL leaves host null, so the URL returned is null too.
    if(host == null) return null;

    return Endpoints.loginUrl(host);
  }

  @Override
  public JSONObject getJson() throws JSONException {
    JSONObject o = new JSONObject();
    o.put("interviewCode", interviewCode);
    o.put("participantCode", participantCode);
    o.put("applicationToken", appToken);
    o.put("version", this.appVersion);
    // Sent as a boolean, so the JSON carries true, not the string "true".
    o.put("keepSignedIn", true);
    return o;
  }

  @Override
  public boolean canReauthenticate() {
    return true;
  }

}
