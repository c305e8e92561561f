package com.telvorio.api.network;

import android.content.Context;
import android.graphics.Bitmap;

import com.telvorio.api.logging.Log;
import com.telvorio.api.network.requests.InterviewLoginRequest;
import com.telvorio.api.network.requests.Request;
import com.telvorio.api.network.requests.TestRequestWrapper;
import com.telvorio.api.utils.Constants;
import com.telvorio.api.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Runs requests against the REST host, synchronously on the calling thread: logs in with the
 * interview code when the request needs it, retries network failures and 5xx answers with a
 * growing delay, and reports to a Callback before returning.
 */
public class TelvoRioApi {
  private static final String TAG = "TelvoRioApi";

  /**
   * Time between two looks at the connection while waiting for the network.
   */
  private static final long NETWORK_POLL_MILLIS = 1000;

  private static volatile AppInfo appInfo;

  /**
   * The interview code each host was last logged in with.
   */
  private final Map<String, String> sessions = new HashMap<>();
  private final Random random = new Random();

  public TelvoRioApi() {
  }

  public static AppInfo getAppInfo() {
    return appInfo;
  }

  public static void setAppInfo(AppInfo info) {
    appInfo = info;
  }

  /**
   * The outcome of a successful request: its text, or its image, or other content (PDFBytes), and
   * the host it went to.
   */
  public static class Response {
    public String text;
    public Bitmap bitmap;
    public Object extra;
    public String host;

    Response(RestClient.Response response, String host) {
      this.text = response.getContent();
      this.bitmap = response.getImage();
      this.extra = response.getExtra();
      this.host = host;
    }
  }

  /**
   * Called on the thread that runs executeRequest, before it returns.
   */
  public interface Callback {
    void onWaitingForNetwork();

    void onBegin(int tryNumber, int maxTries);

    void onRetry(long delayMillis);

    void onSuccess(Response response);

    /**
     * code is the HTTP status, or -1 after a network failure; message is the response text; reason
     * is the X-HvApi-Error header of the response, or null.
     */
    void onError(int code, String message, String reason);

    void onLogout();
  }

  public static class BaseCallback implements Callback {
    @Override
    public void onWaitingForNetwork() {
    }

    @Override
    public void onBegin(int tryNumber, int maxTries) {
    }

    @Override
    public void onRetry(long delayMillis) {
    }

    @Override
    public void onSuccess(Response response) {
    }

    @Override
    public void onError(int code, String message, String reason) {
      if (Log.isW) Log.w(TAG, "Request failed (" + code + "): reason=" + reason + " msg=" + message);
    }

    @Override
    public void onLogout() {
    }
  }

  public static class IgnoreCallback extends BaseCallback {
    @Override
    public void onError(int code, String message, String reason) {
    }
  }


  /**
   * Runs the request on the session already held, without logging in.
   */
  public Response executeRequest(Context ctx, Request request, Callback cb) {
    return executeRequest(ctx, request, null, cb);
  }

  /**
   * Runs the request up to request.getMaxTries() times, logging in with code first when the
   * request needs a login and the host has no session for that code. Returns the response after
   * cb.onSuccess, or null after cb.onError or cb.onLogout.
   *
   * A network failure or a 5xx answer is tried again after 1 s, 5 s, 25 s, 125 s... while tries
   * remain; interrupting the thread during that wait tries again at once. A 401 logs in again once
   * when code is given, else ends in onLogout. Any other status outside 2xx ends in onError.
   */
  public Response executeRequest(Context ctx, Request request, String code, Callback cb) {
    AppInfo info = getAppInfo();
    RestClient client = info.newRestClientInstance();
    InterviewLoginRequest login = (request.isLoginRequired() && code != null)
        ? new InterviewLoginRequest(request.getHost(), code, ctx) : null;
    boolean reauthenticated = false;
    IOException failure = null;

    int maxTries = request.getMaxTries();
    for (int tryNumber = 1; tryNumber <= maxTries; tryNumber++) {
      request.setTryNumber(tryNumber);
      if (info.doWaitForNetwork())
        waitForNetwork(ctx, cb);
      cb.onBegin(tryNumber, maxTries);

      try {
        if (login != null) {
          RestClient.Response loginResponse = login(ctx, client, login, code, info.doLoginForEachRequest());
          if (loginResponse != null && !isSuccess(loginResponse.getCode())) {
            if (loginResponse.getCode() >= 500 && tryNumber < maxTries) {
              waitToRetry(cb, tryNumber);
              continue;
            }
            reportError(cb, loginResponse);
            return null;
          }
        }

        RestClient.Response r = send(ctx, request, client);
        int status = r.getCode();
        if (isSuccess(status)) {
          Response response = new Response(r, request.getHost());
          cb.onSuccess(response);
          return response;
        }
        if (status == 401) {
          forgetSession(request.getHost());
          if (login != null && login.canReauthenticate() && !reauthenticated) {
            // The session has expired: log in again and repeat this try.
            reauthenticated = true;
            tryNumber--;
            continue;
          }
          cb.onLogout();
          return null;
        }
        if (status >= 500 && tryNumber < maxTries) {
          waitToRetry(cb, tryNumber);
          continue;
        }
        reportError(cb, r);
        return null;
      } catch (IOException e) {
        if (Log.isW) Log.w(TAG, "Try " + tryNumber + " of " + maxTries + " failed: " + e);
        failure = e;
        if (tryNumber < maxTries)
          waitToRetry(cb, tryNumber);
      }
    }

    cb.onError(RestClient.Response.BAD_RESPONSE, failure != null ? failure.getMessage() : null, null);
    return null;
  }

  private RestClient.Response send(Context ctx, Request request, RestClient client) throws IOException {
    Request sent = request;
    if (Constants.DO_RANDOM_NETWORK_FAILURES && random.nextFloat() < Constants.RANDOM_CHANCE_NETWORK_FAILURE) {
      TestRequestWrapper wrapper = new TestRequestWrapper(request);
      wrapper.failWithIOException();
      sent = wrapper;
    }
    return sent.doRequest(ctx, client);
  }

  /**
   * Logs in unless the host already has a session for this code. Returns the login response, or
   * null when no login was needed.
   */
  private RestClient.Response login(Context ctx, RestClient client, InterviewLoginRequest login,
      String code, boolean always) throws IOException {
    String host = login.getHost();
    synchronized (sessions) {
      if (!always && hasSession(host, code))
        return null;

      RestClient.Response response = login.doRequest(ctx, client);
      if (isSuccess(response.getCode()))
        sessions.put(host, code);
      else
        sessions.remove(host);
      return response;
    }
  }

  /**
   * True when the host was logged in with this code and the session cookie is still held.
   */
  private boolean hasSession(String host, String code) {
    if (!code.equals(sessions.get(host)))
      return false;
    NetworkContext networkContext = NetworkContext.getInstance();
    return networkContext != null && networkContext.getCookie(host + "/", Constants.SESSION_ID) != null;
  }

  private void forgetSession(String host) {
    synchronized (sessions) {
      sessions.remove(host);
    }
  }

  private static boolean isSuccess(int code) {
    return code >= 200 && code < 300;
  }

  private static void reportError(Callback cb, RestClient.Response response) {
    cb.onError(response.getCode(), response.getContent(), getReason(response));
  }

  /**
   * The X-HvApi-Error header, looked up without regard to case, or null.
   */
  static String getReason(RestClient.Response response) {
    Map<String, List<String>> headers = response.getHeaderFields();
    if (headers == null)
      return null;
    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
      if (RestClient.X_HV_API_ERROR.equalsIgnoreCase(header.getKey())
          && header.getValue() != null && !header.getValue().isEmpty())
        return header.getValue().get(0);
    }
    return null;
  }

  /**
   * Waits 1000 * 5^(tryNumber-1) ms, the back-off of the upload code. An interrupt ends the wait at
   * once ("Retry now").
   */
  private static void waitToRetry(Callback cb, int tryNumber) {
    long millis = 1000 * (long) Math.pow(5, tryNumber - 1);
    cb.onRetry(millis);
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      if (Log.isD) Log.d(TAG, "Retrying now");
    }
  }

  private static void waitForNetwork(Context ctx, Callback cb) {
    if (Utils.hasNetworkConnection(ctx))
      return;
    cb.onWaitingForNetwork();
    while (!Utils.hasNetworkConnection(ctx)) {
      try {
        Thread.sleep(NETWORK_POLL_MILLIS);
      } catch (InterruptedException e) {
        return;
      }
    }
  }
}
