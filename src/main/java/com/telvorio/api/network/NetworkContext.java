package com.telvorio.api.network;

/**
 * The process-wide holder of the HTTP state shared by all requests (the client and its session
 * cookies).
 */
public abstract class NetworkContext {
  private static NetworkContext instance;

  public static synchronized NetworkContext getInstance() {
    return instance;
  }

  public static synchronized void setInstance(NetworkContext networkContext) {
    instance = networkContext;
  }

  /**
   * The value of the named cookie that a request to url would carry, or null when there is none.
   */
  public abstract String getCookie(String url, String name);
}
