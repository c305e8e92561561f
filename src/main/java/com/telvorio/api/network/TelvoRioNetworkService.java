package com.telvorio.api.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

import com.telvorio.api.utils.Constants;

/**
 * Base of the services that talk to the REST host. Intents are handled one at a time on the
 * service's worker thread; a null intent is skipped.
 */
public abstract class TelvoRioNetworkService extends IntentService {

  public TelvoRioNetworkService(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;

    ResultReceiver receiver = intent.getParcelableExtra(Constants.Extra.Receiver);
    String host = intent.getStringExtra(Constants.Extra.Host);
    String code = intent.getStringExtra(Constants.Extra.Code);
    handleRequest(receiver, host, code, intent);
  }

  /**
   * Does the work of one intent, with its "receiver", "host" and "code" extras.
   */
  protected abstract void handleRequest(ResultReceiver receiver, String host, String code, Intent intent);

  /**
   * Sends the results still to come to another receiver.
   */
  protected abstract void updateReceiver(ResultReceiver receiver);
}
