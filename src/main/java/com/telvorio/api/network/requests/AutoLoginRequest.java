/*
 * Logs in with an auto-login code sent as JSON together with the application token and the
 * version. The constructors chain down to the string form and take the token and version from the
 * app info when they are not given. Only the host of the given URL matters, because the login
 * endpoint path is built from it.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoLoginRequest extends AbstractLoginRequest implements SessionProvider {
  private final String autoLoginCode;
  private final String appToken;
  private final String appVersion;

  public AutoLoginRequest(String url, String autoLoginCode, Context ctx) {
    this(url,  autoLoginCode, TelvoRioApi.getAppInfo().getApplicationToken(), ctx);
  }

  public AutoLoginRequest(String url, String autoLoginCode, String appToken, Context ctx) {
    this(url, autoLoginCode, appToken, TelvoRioApi.getAppInfo().getApplicationVersion(ctx));
  }

  public AutoLoginRequest(String url, String autoLoginCode, String appToken, String appVersion) {
    super(url);
    this.appToken = appToken;
    // appVersion must not be null. A trailing "d" is dropped, so "3.2.0d" is sent as "3.2.0".
    this.appVersion = (appVersion.endsWith("d")) ? appVersion.substring(0, appVersion.length() - 1) : appVersion;

    this.autoLoginCode = autoLoginCode;
  }

  @Override
  public JSONObject getJson() throws JSONException {
    JSONObject o = new JSONObject();
    o.put("applicationToken", appToken);
    o.put("version", appVersion);
    o.put("evaluatorAutoLoginCode", autoLoginCode);
    o.put("keepSignedIn", true);

    return o;
  }

  @Override
  public String getUrl() {
    // The host is taken from the constructor URL in PostRequest, so any path the caller passed is
    // replaced by the login endpoint.
    return Endpoints.loginUrl(getHost());
  }

  @Override
  public boolean canReauthenticate() {
    return true;
  }

  @Override
  public boolean isResponseInStream() {
    return true;
  }
}
