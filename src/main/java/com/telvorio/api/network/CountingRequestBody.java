package com.telvorio.api.network;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a RequestBody and reports the bytes written so far, and the total length, to a Listener
 * after each write.
 */
public class CountingRequestBody extends RequestBody {
  protected final RequestBody delegate;
  protected final Listener listener;

  public interface Listener {
    void onRequestProgress(long bytesWritten, long contentLength);
  }

  public CountingRequestBody(RequestBody delegate, Listener listener) {
    this.delegate = delegate;
    this.listener = listener;
  }

  @Override
  public MediaType contentType() {
    return delegate.contentType();
  }

  @Override
  public long contentLength() throws IOException {
    return delegate.contentLength();
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    // A new counter for each write, since the body may be written again on a retry.
    final long contentLength = contentLength();
    BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
      private long bytesWritten = 0;

      @Override
      public void write(Buffer source, long byteCount) throws IOException {
        super.write(source, byteCount);
        bytesWritten += byteCount;
        listener.onRequestProgress(bytesWritten, contentLength);
      }
    });
    delegate.writeTo(countingSink);
    countingSink.flush();
  }
}
