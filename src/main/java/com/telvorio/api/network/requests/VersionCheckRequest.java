/*
 * Posts the application token and version as JSON to the host's version-check endpoint. Both
 * values are read from the global TelvoRioApi app info when the request is built.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckRequest extends AbstractJsonPostRequest {

    private String appToken;
    private String appVersion;

    public VersionCheckRequest(String host, Context context) {
        super(host);
        appToken = TelvoRioApi.getAppInfo().getApplicationToken();
        appVersion = TelvoRioApi.getAppInfo().getApplicationVersion(context);
        // Exactly one trailing "d" is stripped, so "2.4.1d" becomes "2.4.1" and "2.4dd" becomes
        // "2.4d". The version must be non-null or endsWith throws.
        if (appVersion.endsWith("d"))
            appVersion = appVersion.substring(0, appVersion.length() - 1);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject js = new JSONObject();
        js.put("appToken", appToken);
        js.put("appVersion", appVersion);
        return js;
    }

    @Override
    public String getUrl() {
        return Endpoints.versionCheckUrl(getHost());
    }

}
