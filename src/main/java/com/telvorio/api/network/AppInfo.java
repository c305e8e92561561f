package com.telvorio.api.network;

import android.content.Context;

/**
 * What the library needs to know about the app that uses it.
 */
public interface AppInfo {
  /**
   * True to log in before every request that needs a login, even when a session is held.
   */
  boolean doLoginForEachRequest();

  /**
   * True to wait, before each try, until a network connection is up.
   */
  boolean doWaitForNetwork();

  String getAppName();

  String getApplicationToken();

  /**
   * Never null.
   */
  String getApplicationVersion(Context context);

  RestClient newRestClientInstance();
}
