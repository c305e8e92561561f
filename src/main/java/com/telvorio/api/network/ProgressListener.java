package com.telvorio.api.network;

/**
 * Receives the progress of a request body as it is written, in whole percent (0-100).
 */
public interface ProgressListener {
  void onProgress(int percent);
}
