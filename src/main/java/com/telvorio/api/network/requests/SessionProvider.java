package com.telvorio.api.network.requests;

/**
 * Marks a request that creates a session (a login). canReauthenticate tells whether the same
 * login may be sent again when the session has expired.
 */
public interface SessionProvider {
  boolean canReauthenticate();
}
