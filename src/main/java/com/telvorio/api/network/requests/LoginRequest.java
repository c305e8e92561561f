/*
 * Logs in with a username and password, sent as a URL-encoded form that follows the OAuth 2
 * password grant, to the token login endpoint of the host. The form also carries the application
 * token as client_id and a readable device name. Only the host of the URL given to the constructor
 * is used, and a null host yields a null URL.
 */
package com.telvorio.api.network.requests;

import android.os.Build;

import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;

import java.io.IOException;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class LoginRequest extends PostRequest implements SessionProvider {

  public static final String TAG = "LoginRequest";

  private final String username;
  private final String password;
  private final String appToken;

  public LoginRequest(String url, String username, String password) {
    this(url, username, password, TelvoRioApi.getAppInfo().getApplicationToken());
  }

  public LoginRequest(String url, String username, String password, String appToken) {
    super(url);
    this.username = username;
    this.password = password;
    this.appToken = appToken;
  }

  @Override
  public String getUrl() {
    String host = getHost();
    if(host == null) return null;

    return Endpoints.tokenLoginUrl(host);
  }

  @Override
  public RequestBody getRequestBody() throws IOException {
    FormBody.Builder builder = new FormBody.Builder();
    builder.add("grant_type", "password");
    builder.add("username", username);
    builder.add("password", password);
    builder.add("client_id", appToken);
    builder.add("device_name", getDeviceName());
    return builder.build();
  }

  /**
   * Manufacturer and brand must not be empty, because substring(0,1) would throw on an empty
   * string. For example, manufacturer "acme", model "Z1" and brand "acme" give "Acme Z1 (Acme)".
   */
  public String getDeviceName() {
    String manufacturer = Build.MANUFACTURER;
    // capitalize first letter
    String manufacturerName = manufacturer.substring(0,1).toUpperCase(Locale.getDefault()) + manufacturer.substring(1);
    String model = Build.MODEL;
    // Only the first letter is raised to upper case, with the default locale, and the rest is kept
    // as it is.
    String brand = Build.BRAND;
    // capitalize first letter
    String brandName = brand.substring(0,1).toUpperCase(Locale.getDefault()) + brand.substring(1);
    return manufacturerName+" "+model+" ("+brandName+")";


  }

  @Override
  public boolean canReauthenticate() {
    return true;
  }

  @Override
  public String getContentType() {
    return "application/x-www-form-urlencoded";
  }

  @Override
  public boolean isResponseInStream() {
    return true;
  }
}
