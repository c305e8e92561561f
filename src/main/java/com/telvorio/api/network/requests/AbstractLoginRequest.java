/*
 * Base for JSON login requests, limited to one attempt.
 */
package com.telvorio.api.network.requests;

public abstract class AbstractLoginRequest extends AbstractJsonPostRequest implements SessionProvider {
  public AbstractLoginRequest(String url) {
    super(url);
    this.setMaxTries(1);
  }
}
