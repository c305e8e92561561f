/*
 * Single-method sink for plain-text status lines such as test outcomes.
 */
package com.telvorio.api.webrtc;

public interface LiveServerLogger {
    void log(String logString);
}
