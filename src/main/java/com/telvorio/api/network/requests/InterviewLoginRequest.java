/*
 * Logs in with an interview code, sending the code, the application token and the version as JSON
 * to the host's login endpoint. The constructors chain from a Context to an AppInfo to plain
 * strings. Unlike the auto-login and live interview requests, this body sends no keepSignedIn
 * flag.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class InterviewLoginRequest extends AbstractLoginRequest {

  public static final String TAG = "InterviewLoginRequest";

  private final String interviewCode;
  private final String appVersion;
  private final String appToken;

  public InterviewLoginRequest(String url, String interviewCode, Context context) {
    this(url, interviewCode, TelvoRioApi.getAppInfo(), context);
  }

  public InterviewLoginRequest(String url, String interviewCode, AppInfo appInfo, Context context) {
    // Note the argument order: the version comes before the token here, which is the reverse of
    // AutoLoginRequest.
    this(url, interviewCode, appInfo.getApplicationVersion(context), appInfo.getApplicationToken());
  }

  public InterviewLoginRequest(String url, String interviewCode, String appVersion, String appToken) {
    super(url);
    this.interviewCode = interviewCode;
    // appVersion must not be null. A trailing "d" is removed, so "1.4d" becomes "1.4".
    this.appVersion = (appVersion.endsWith("d")) ? appVersion.substring(0, appVersion.length() - 1) : appVersion;
    this.appToken = appToken;
  }

  @Override
  public String getUrl() {
    String host = getHost();
    // The host is null when the constructor URL was null, and the URL is then null as well.
    if(host == null) return null;

    return Endpoints.loginUrl(host);
  }

  @Override
  public JSONObject getJson() throws JSONException {
    JSONObject o = new JSONObject();
    o.put("interviewCode", interviewCode);
    o.put("applicationToken", appToken);
    o.put("version", this.appVersion);
    return o;
  }

  @Override
  public boolean canReauthenticate() {
    return true;
  }
}
