/*
 * Logs in through SSO by posting the application token, a mobile SSO secret and the app version as
 * JSON to the host's login URL. Because canReauthenticate reports false, re-authentication is
 * turned off for this request.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoLoginRequest extends AbstractLoginRequest {

    private String appToken;
    private String secret;
    private String version;

    /**
     * Reads the token and the Context-dependent version from AppInfo, then delegates to the
     * four-argument constructor.
     */
    public SsoLoginRequest(Context context, String host, String secret, AppInfo appInfo) {
        this(host, secret, appInfo.getApplicationToken(), appInfo.getApplicationVersion(context));
    }

    public SsoLoginRequest(String host, String secret, String appToken, String version) {
        super(host);
        this.appToken = appToken;
        this.secret = secret;
        this.version = version;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("applicationToken", appToken);
        js.put("mobileSsoSecret", secret);
        js.put("version", version);
        return js;
    }

    @Override
    public String getUrl() {
        return Endpoints.loginUrl(getHost());
    }

    @Override
    public boolean canReauthenticate() {
        return false;
    }
}
