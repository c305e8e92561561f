/*
 * Wraps another Request for tests and forwards both the URL and the request to it. Once
 * failWithIOException() has been called, doRequest throws an IOException instead of calling the
 * inner request.
 */
package com.telvorio.api.network.requests;

import android.content.Context;

import com.telvorio.api.network.RestClient;

import java.io.IOException;

public class TestRequestWrapper extends Request {
    final Request innerRequest;
    boolean failWithIOException = false;

    public TestRequestWrapper(Request innerRequest) {
        this.innerRequest = innerRequest;
    }

    /**
     * Nothing in this class resets the flag, so every later doRequest call on this wrapper fails.
     */
    public void failWithIOException() {
        this.failWithIOException = true;
    }

    @Override
    public String getUrl() {
        return innerRequest.getUrl();
    }

    @Override
    public RestClient.Response doRequest(Context context, RestClient client) throws IOException {
        if (failWithIOException) {
            throw new IOException("Test: Failed request by request.");
        } else {
            return innerRequest.doRequest(context, client);
        }
    }
}
