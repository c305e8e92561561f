package com.telvorio.api.model.evaluator;

import com.telvorio.api.network.TelvoRioApi;

/**
 * A SyncResponse is used as a callback for any type of network
 * call to the API that returns passed with a failure or succeeded response.
 *
 */
public interface SyncResponse {

	/**
	 * Called on failure; responseCode, throwableMsg and errorDetail together describe what went
	 * wrong.
	 */
	public abstract void onSuccess(SyncRequest request, TelvoRioApi.Response response);
	public abstract void onError(SyncRequest request, int responseCode, String throwableMsg,
			String errorDetail);

}
