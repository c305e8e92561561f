package com.telvorio.api.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * A ResultReceiver that forwards each result to a replaceable Receiver. Results that arrive while
 * no Receiver is set are dropped.
 */
public class TelvoRioResultReceiver extends ResultReceiver {
  private Receiver receiver;

  public interface Receiver {
    void onReceiveResult(int resultCode, Bundle resultData);
  }

  public TelvoRioResultReceiver(Handler handler) {
    super(handler);
  }

  public void setReceiver(Receiver receiver) {
    this.receiver = receiver;
  }

  @Override
  protected void onReceiveResult(int resultCode, Bundle resultData) {
    Receiver r = receiver;
    if (r != null) {
      r.onReceiveResult(resultCode, resultData);
    }
  }
}
