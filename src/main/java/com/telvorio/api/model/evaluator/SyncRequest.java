/*
 * Contract for one sync request: it builds a network Request and parses the response into a
 * SyncComplete. The parser is handed a SyncRequester, which accepts further requests. The request
 * also handles errors and reports its priority and whether it can be pruned or canceled.
 */
package com.telvorio.api.model.evaluator;

import com.telvorio.api.model.evaluator.completes.SyncComplete;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.network.requests.Request;

import org.json.JSONException;

public interface SyncRequest {
    Request getRequest(String oldCallId);

    SyncComplete parseResponse(SyncRequester syncInterface,
                               Object rawData,
                               TelvoRioApi.Response response) throws JSONException;

    void onError(int totalTries, String errorTitle, String errorMsg);

    int getPriority(Object data);

    boolean isPruneable();

    boolean isCancelable();

    void cancel();

    void setRecursive(boolean recursive);
}
