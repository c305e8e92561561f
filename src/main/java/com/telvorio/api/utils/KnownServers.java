/*
 * Holds fixed server base URLs and bare host names, and decides whether a URI's host is one of
 * those hosts or a subdomain of one.
 */
package com.telvorio.api.utils;

import android.net.Uri;

public class KnownServers {
  public static final String DEV = "https://app.devel.example";
  public static final String STAGING = "https://app.stage.example";
  public static final String EUROPE = "https://eu.vendor.example";
  public static final String PROD = "https://app.vendor.example";
  public static final String GOV_CLOUD = "https://usonly.vendor.example";

  public static final String[] domains = new String[] {
    PROD,
    EUROPE,
    GOV_CLOUD
  };

  public static final String DEVHV_HOST = "devel.example";
  public static final String TELVORIO_HOST = "vendor.example";
  public static final String STGHV_HOST = "stage.example";

  /**
   * Bare host names used by isKnownHost; the URL constants and the domains array are not consulted
   * there.
   */
  private static final String[] hosts = new String[] { TELVORIO_HOST, STGHV_HOST, DEVHV_HOST };

  public static boolean isKnownHost(Uri uri) {
    if (uri == null || uri.getHost() == null) {
      return false;
    }
    String host = uri.getHost();
    for (String domain : hosts) {
      // The leading dot makes only real subdomains match: "app.vendor.example" passes,
      // "xvendor.example" does not.
      if (host.equals(domain) || host.endsWith("." + domain)) {
        return true;
      }
    }
    return false;
  }
}
