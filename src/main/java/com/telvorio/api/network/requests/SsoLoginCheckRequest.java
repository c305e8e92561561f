/*
 * Posts a JSON body holding only the application token to the SSO secret endpoint of the given
 * host. The request needs no prior login, and its response is read as a stream.
 */
package com.telvorio.api.network.requests;

import com.telvorio.api.network.AppInfo;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoLoginCheckRequest extends AbstractJsonPostRequest {
    private String appToken;

    /**
     * Takes the token from AppInfo and delegates to the two-argument constructor, so appInfo must
     * not be null.
     */
    public SsoLoginCheckRequest(String host, AppInfo appInfo) {
        this(host, appInfo.getApplicationToken());
    }

    public SsoLoginCheckRequest(String host, String appToken) {
        super(host);
        this.appToken = appToken;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("applicationToken", appToken);
        return js;
    }

    @Override
    public String getUrl() {
        return Endpoints.ssoSecretUrl(getHost());
    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public boolean isResponseInStream() {
        return true;
    }
}
