/*
 * Holds one socket.io frame as plain fields, which Socket fills when parsing incoming text or
 * before encoding; each Type's ordinal is the frame's numeric type code, so the enum order carries
 * meaning.
 */
package com.telvorio.api.webrtc.socketio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Packet {

  public Type type;
  public String pId;
  public String ack;
  public String endpoint;
  public String data;
  //ONLY FOR EVENT
  public JSONArray args;
  public String name;

  public enum Type {DISCONNECT, CONNECT, HEARTBEAT, MESSAGE, JSON, EVENT, ACK, ERROR, NOOP}

  /**
   * An out-of-range code such as 9 or -1 gives null, and Socket then drops the packet.
   */
  public static Type typeForIndex(int index) {
    if (index >= 0 && index < Type.values().length) {
      return Type.values()[index];
    }
    return null;
  }

  public Packet(Type type) {
    this.type = type;
  }

  public JSONObject getDataAsJson() throws JSONException {
    return new JSONObject(data);
  }

  public int getTypeIndex() {
    return type.ordinal();
  }
}
