/*
 * Runs the client side of a socket.io session over HTTP long-polling. connect sends an
 * asynchronous handshake GET, and handleResponse reads the session id and heartbeat timeout from
 * the reply and opens an XHR Transport. The transport then passes each incoming frame to onData,
 * which parses it and dispatches it to the SocketListener. Outgoing messages, JSON, events and
 * acknowledgements are encoded by send into colon-separated frames, and callbacks wait in acks
 * until a matching ACK frame arrives. The connecting and connected flags gate sending and
 * reconnecting, a Handler-posted runnable disconnects when no data arrives within the heartbeat
 * window, and onDisconnect resets the session state.
 */
package com.telvorio.api.webrtc.socketio;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Socket implements Transport.TransportListener {

  public static final boolean LOG_DEBUG = false;

  public interface SocketListener {
    void onConnect(Socket socket);

    void onDisconnect(Socket socket, SocketError error);

    void onError(Socket socket, SocketError error);

    void onReceiveMessage(Socket socket, Packet packet);

    void onSendMessage(Socket socket, Packet packet);

    void onReceiveEvent(Socket socket, Packet packet);

    void onReceiveJson(Socket socket, Packet packet);
  }

  public enum SocketError {
    SEND_DATA_ERROR,
    POLLING_ERROR,
    CONNECTION_ERROR,
    HANDSHAKE_FAILED,
    UNAUTHORIZED_ERROR,
    BAD_RESPONSE_ERROR,
    TRANSPORT_NOT_SUPPORTED,
    DATA_CONVERSION_ERROR,
    HEARTBEAT_TIMEOUT,
    SERVER_DISCONNECT,
    JSON_PARSER_ERROR
  }

  public interface SocketCallback {
    void callback(String data);
  }

  //  CONFIG
  private static final int DEFAULT_TIMEOUT_VALUE = 10; //in seconds
  private SocketListener listener;
  private Transport transport;
  /**
   * Runs timeoutRunnable on its Looper; each onData reschedules it, so it fires only after a
   * silent heartbeat window.
   */
  private Handler timeoutHandler;
  private Runnable timeoutRunnable = new Runnable() {
    @Override
    public void run() {
      onTimeout();
    }
  };
  //  CONNECT VALUES
  private long heartbeatTimeout, connectTimeout;
  private boolean secure;
  private String host, sId, endpoint;
  private int port;
  /**
   * Pending ack callbacks, keyed by the decimal id placed in outgoing frames; an entry is removed
   * once its ACK arrives.
   */
  private Map<String, SocketCallback> acks;
  /**
   * connecting stays true from connect until the CONNECT for the wanted endpoint arrives; send
   * accepts packets in either state.
   */
  private boolean connecting, connected;
  private Map<String, String> params;
  /**
   * Last ack id issued; ids start at 1 and only grow for the Socket's lifetime.
   */
  private int ackCount;
  /**
   * Kept so that disconnect can cancel a handshake that is still in flight.
   */
  private Call handshake;

  public Socket(SocketListener listener) {
    this.listener = listener;
    acks = new ConcurrentHashMap<String, SocketCallback>();
    // The no-argument Handler binds to the Looper of the thread that constructs the Socket, so
    // that thread must have one.
    timeoutHandler = getTimeoutHandler();
  }

  protected Handler getTimeoutHandler() {
    return new Handler();
  }

  public void connect(String url, int port) {
    // Uses null params, an insecure connection and the 10-second default timeout.
    connect(url, port, false, null, null, DEFAULT_TIMEOUT_VALUE);
  }

  public void connect(String url, int port, boolean secure) {
    // Passes the params field, which holds whatever the previous connect stored, or null before
    // any connect.
    connect(url, port, secure, params);
  }

  public void connect(String url, int port, boolean secure, Map<String, String> params) {
    connect(url, port, secure, params, null);
  }

  public void connect(String url, int port, boolean secure, Map<String, String> params, String endpointToJoin) {
    connect(url, port, secure, params, endpointToJoin, DEFAULT_TIMEOUT_VALUE);
  }

  public void connect(String url, int port, boolean secure, Map<String, String> params, String endpointToJoin, long timeOutInSeconds) {
    // Returns without effect while a session is active or being set up; otherwise it stores the
    // settings that handleResponse and getForceDisconnectUrl reuse.
    if (connected || connecting) {
      return;
    }
    connecting = true;
    this.host = url;
    this.port = port;
    this.secure = secure;
    this.params = params;
    this.endpoint = endpointToJoin;
    this.connectTimeout = timeOutInSeconds;

    String urlString = getHandshakeUrl(params);
    makeHandshakeRequest(urlString, timeOutInSeconds);
  }

  private String getHandshakeUrl(Map<String, String> params) {
    //build url
    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append((secure ? "https://" : "http://"));
    urlBuilder.append(host);
    if (port != 0) {
      urlBuilder.append(":").append(port);
    }
    urlBuilder.append("/socket.io/1/?t=").append(System.currentTimeMillis());
    if (params != null) {
      for (Map.Entry<String, String> entry : params.entrySet()) {
        urlBuilder.append("&").append(entry.getKey()).append("=").append(entry.getValue());
      }
    }
    return urlBuilder.toString();
  }

  /**
   * OkHttp runs the callback on its own thread, so handleResponse and the transport start run
   * there; a network failure and a non-2xx status both end the attempt through onDisconnect.
   */
  protected void makeHandshakeRequest(String url, long timeOutInSeconds) {

    OkHttpClient client = new OkHttpClient.Builder().readTimeout(timeOutInSeconds, TimeUnit.SECONDS).build();
    Request request = new Request.Builder()
        .url(url)
        .cacheControl(CacheControl.FORCE_NETWORK)
        .build();

    handshake = client.newCall(request);
    handshake.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        onDisconnect(SocketError.HANDSHAKE_FAILED);
      }

      @Override
      public void onResponse(Call call, Response httpResponse) throws IOException {
        if (httpResponse.isSuccessful()) {
          String response = httpResponse.body().string();

          handleResponse(response);
        } else {
          httpResponse.close();
          onDisconnect(SocketError.UNAUTHORIZED_ERROR);
        }
      }
    });
  }

  protected void handleResponse(String response) {
    // Expects four colon-separated fields: session id, heartbeat timeout, a third field and the
    // transport list, e.g. "abc:25:60:xhr-polling,websocket".
    String[] data = response.split(":");
    if (data.length != 4) {
      onDisconnect(SocketError.BAD_RESPONSE_ERROR);
      return;
    }
    sId = data[0];
    if (sId.length() < 1) {
      onDisconnect(SocketError.BAD_RESPONSE_ERROR);
      return;
    } else if (sId.contains("error") || sId.matches("[^0-9]")) {
      //retry
      connecting = false;
      // connecting was cleared just above because connect returns early while it is set; the retry
      // reuses every stored setting.
      connect(host, port, secure, params, endpoint, connectTimeout);
      return;
    }
    try {
      heartbeatTimeout = Long.parseLong(data[1]);
      // Example: "25" becomes 32, which setTimeout turns into a 32000 ms delay.
      heartbeatTimeout += 7;
    } catch (RuntimeException e) {
      onDisconnect(SocketError.BAD_RESPONSE_ERROR);
      return;
    }

    // Only xhr-polling is used, so the server's transport list must name it.
    if (data[3].contains("xhr-polling")) { // it supports xhr polling
      transport = getTransport();
      // The listener is set before open so that open can report missing session data through it.
      transport.setTransportListener(this);
      transport.open(host, port, sId, heartbeatTimeout, secure);
      return;
    } else {
      onDisconnect(SocketError.TRANSPORT_NOT_SUPPORTED);
      return;
    }
  }

  /**
   * Overridable factory, so a subclass can supply another Transport.
   */
  protected Transport getTransport() {
    return new XHRTransport();
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  // ////// ACTIONS /////////

  public void disconnect(boolean fast) {
    // The fast path sends a blocking GET to the disconnect URL on the calling thread and then
    // tears down. The other path sends a DISCONNECT frame when connected, cancels the handshake
    // when still connecting, and does nothing when idle.
    if (fast) {
      // do an http call to
      // hosts/socket.io/1/xhr-polling/"+sessionId+"?disconnect
      String urlString = getForceDisconnectUrl();
      makeForceDisconnectCall(urlString);
    } else {
      if (connected) {
        sendDisconnect();
      } else if (connecting) {
        if (handshake != null) {
          handshake.cancel();
        }
        // A null error marks a client-initiated close for the listener.
        onDisconnect(null);
      }
    }
  }

  private String getForceDisconnectUrl() {
    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append((secure ? "https://" : "http://"));
    urlBuilder.append(host);
    if (port != 0) {
      urlBuilder.append(":").append(port);
    }
    urlBuilder.append("/socket.io/1/xhr-polling/").append(sId).append("?disconnect");
    return urlBuilder.toString();
  }

  /**
   * execute blocks the caller. Each outcome ends in onDisconnect: null on success, and
   * CONNECTION_ERROR on an I/O failure or a non-2xx status; any other throwable tears down state
   * before it propagates.
   */
  protected void makeForceDisconnectCall(String url) {
    OkHttpClient client = new OkHttpClient();
    Request request = new Request.Builder()
        .url(url)
        .cacheControl(CacheControl.FORCE_NETWORK)
        .build();

    Response httpResponse;
    try {
      httpResponse = client.newCall(request).execute();
    } catch (IOException e) {
      onDisconnect(SocketError.CONNECTION_ERROR);
      return;
    } catch (Throwable e) {
      onDisconnect(null);
      throw e;
    }
    if (httpResponse == null) {
      onDisconnect(null);
    } else if (httpResponse.isSuccessful()) {
      httpResponse.close();
      onDisconnect(null);
    } else {
      httpResponse.close();
      onDisconnect(SocketError.CONNECTION_ERROR);
    }
  }

  /**
   * Without a callback, pId is null and is encoded as an empty field; with no endpoint, "hi"
   * becomes "3:::hi".
   */
  public void sendMessage(String message, SocketCallback callback) {
    Packet p = new Packet(Packet.Type.MESSAGE);
    p.data = message;
    p.pId = addCallback(callback);

    send(p);
  }

  public void sendJson(JSONObject json, SocketCallback callback) {
    Packet p = new Packet(Packet.Type.JSON);
    p.data = json.toString();
    p.pId = addCallback(callback);

    send(p);
  }

  public void sendEvent(String eventName, Object arg, SocketCallback callback) {
    JSONObject json = createJsonObject();
    try {
      json.put("name", eventName);
      // args always ends up as an array, because a non-array arg is wrapped as its single element;
      // a JSONException is reported, but the packet is still sent with whatever was built.
      if (arg instanceof JSONArray) {
        json.put("args", arg);
      } else {
        JSONArray array = createJsonArray();
        array.put(arg);
        json.put("args", array);
      }
    } catch (JSONException e) {
      onError(SocketError.DATA_CONVERSION_ERROR);
    }

    Packet p = new Packet(Packet.Type.EVENT);
    p.data = json.toString();
    p.pId = addCallback(callback);
    // With a callback, send writes the id as "<id>+", e.g. "5:1+::{...}", so the server knows to
    // acknowledge.
    if (callback != null) {
      p.ack = "data";
    }

    send(p);
  }

  /**
   * ACK frames leave the pId field empty and instead prefix the data with "<pId>+".
   */
  public void sendAcknowledgement(String pId, JSONArray args) {
    // Example: pId "4" and empty args encode as "6:::4+[]".
    Packet p = new Packet(Packet.Type.ACK);
    p.data = args.toString();
    p.pId = pId;
    p.ack = "data";
    send(p);
  }

  private void sendConnect() {
    send(new Packet(Packet.Type.CONNECT));
  }

  private void sendDisconnect() {
    // The frame is already handed to the transport before onDisconnect closes it and clears the
    // flags.
    send(new Packet(Packet.Type.DISCONNECT));
    onDisconnect(null);
  }

  private void sendHeartbeat() {
    send(new Packet(Packet.Type.HEARTBEAT));
  }

  protected void send(Packet packet) {
    // Frames sent while idle are dropped silently.
    if (!connecting && !connected) {
      return;
    }
    // Builds the fields type code, pId (with "+" when an ack is wanted), endpoint, and then data
    // if present. StringUtils.join writes null entries as empty, so a heartbeat becomes "2::".
    List<String> data = new ArrayList<String>(5);
    data.add(packet.getTypeIndex() + "");
    String pId = packet.pId == null ? "" : packet.pId; // add pid
    if ("data".equals(packet.ack)) { // mark as expecting an ack
      pId += "+";
    }
    if (packet.type != Packet.Type.ACK) {
      data.add(pId);
    } else {
      data.add("");
    }
    if (packet.type == Packet.Type.ACK || packet.type == Packet.Type.HEARTBEAT || packet.type == Packet.Type.DISCONNECT) {
      data.add(""); // add no endpoint data
    } else {
      data.add(endpoint); // add endpoint data
    }
    if (packet.data != null) {// add data
      String d = packet.type == Packet.Type.ACK ? packet.pId + "+" : "";
      data.add(d + packet.data);
    }
    String encodedBody = StringUtils.join(data, ":");
    // The listener hears about the packet only when it was handed to the transport.
    if (transport != null && transport.isReady()) {
      transport.send(encodedBody);
      if (listener != null) {
        listener.onSendMessage(this, packet);
      }
    }
  }

  /**
   * Returns null when there is no callback, so the id field stays empty; otherwise ids run "1",
   * "2" and so on.
   */
  private String addCallback(SocketCallback callback) {
    if (callback != null) {
      ackCount++;
      String id = ackCount + "";
      acks.put(id, callback);
      return id;
    }
    return null;
  }

  // /////// TRANSPORT LISTENERS /////////

  private void onConnect(Packet packet) {
    connected = true;
    // If an endpoint was requested and this CONNECT is for a different one, the socket asks to
    // join the wanted endpoint and keeps connecting until that endpoint's own CONNECT arrives.
    // Only then are the listener notified and the heartbeat timer started.
    if (endpoint != null && endpoint.length() > 0 && !endpoint.equals(packet.endpoint)) {
      sendConnect();
    } else {
      connecting = false;
      if (listener != null) {
        listener.onConnect(this);
      }
      setTimeout();
    }
  }

  private void onTimeout() {
    onDisconnect(SocketError.HEARTBEAT_TIMEOUT);
  }

  private void setTimeout() {
    if (timeoutHandler == null) {
      return;
    }
    // Removing the earlier pending run first keeps at most one timeout queued.
    timeoutHandler.removeCallbacks(timeoutRunnable);
    timeoutHandler.postDelayed(timeoutRunnable, heartbeatTimeout * 1000);
  }

  @Override
  public void onData(String data) {
    // Any incoming frame, not only a heartbeat, restarts the timer. This runs on the transport's
    // thread, while the timer fires on the Handler's Looper.
    setTimeout();
    Packet packet = parsePacket(data);
    if (packet == null || packet.type == null) {
      return; // ignore invalids
    }
    switch (packet.type) {
      case DISCONNECT:
        onDisconnect(SocketError.SERVER_DISCONNECT);
        break;
      case CONNECT:
        onConnect(packet);
        break;
      case HEARTBEAT:
        // Answers the server heartbeat with "2::".
        sendHeartbeat();
        break;
      case MESSAGE:
        if (packet.data != null && packet.data.length() > 0 && listener != null) {
          listener.onReceiveMessage(this, packet);
        }
        break;
      case JSON:
        if (packet.data != null && packet.data.length() > 0 && listener != null) {
          listener.onReceiveJson(this, packet);
        }
        break;
      case EVENT:
        if (packet.data != null && packet.data.length() > 0 && listener != null) {
          try {
            // Missing keys leave name as "" and args as null, via optString and optJSONArray.
            JSONObject json = packet.getDataAsJson();
            packet.name = json.optString("name");
            packet.args = json.optJSONArray("args");
            listener.onReceiveEvent(this, packet);
          } catch (JSONException e) {
            onError(SocketError.JSON_PARSER_ERROR);
          }
        }
        break;
      case ACK:
        // ACK data looks like "3+["ok"]": group 1 is the ack id "3", and group 3, here ["ok"],
        // goes to the callback. An unknown id is ignored, and removal after the call makes each
        // callback fire at most once.
        Pattern ackPattern = Pattern.compile("^([0-9]+)(\\+)?(.*)");

        //14+[args]
        Matcher ackMatch = ackPattern.matcher(packet.data);
        if (ackMatch.matches() && ackMatch.groupCount() >= 3) {
          String id = ackMatch.group(1);
          String data2 = ackMatch.group(3);
          SocketCallback callback = acks.get(id);
          if (callback != null) {
            callback.callback(data2);
            acks.remove(id);
          }
        } else {
          if (listener != null) {
            listener.onError(this, SocketError.DATA_CONVERSION_ERROR);
          }
        }
        break;
    }
  }

  protected Packet parsePacket(String data) {

    // Frames take the form type:id[+]:endpoint:data. For example, "5:1+::{...}" gives EVENT, pId
    // "1", ack "+", a null endpoint and data "{...}"; the last group takes the rest, so data may
    // contain colons. A string that does not match returns null.
    Pattern p = Pattern.compile("^([^:]+):([0-9]+)?(\\+)?:([^:]+)?:?(.*)?$");
    Matcher m = p.matcher(data);
    if (m.matches()) {
      int type = Integer.parseInt(m.group(1));
      Packet packet = new Packet(Packet.typeForIndex(type));
      packet.pId = m.group(2);
      packet.ack = m.group(3);
      packet.endpoint = m.group(4);
      packet.data = m.group(5);
      return packet;
    }
    return null;
  }

  @Override
  public void onDisconnect(SocketError error) {
    // The flags are read before being cleared, so the listener hears one disconnect per session;
    // later calls from the transport or the timeout find both false and stay silent.
    boolean callListener = connected || connecting;
    connected = false;
    connecting = false;
    sId = null;
    if (timeoutHandler != null) {
      timeoutHandler.removeCallbacks(timeoutRunnable);
    }
    if (transport != null) {
      // The listener is detached before close, so frames still in flight no longer reach this
      // Socket.
      transport.setTransportListener(null); // stop listening
      transport.close();
    }

    if (callListener && listener != null) {
      listener.onDisconnect(this, error);
    }
  }

  @Override
  public void onError(SocketError error) {
    if (listener != null) {
      listener.onError(this, error);
    }
  }

  /**
   * JSON factories that a subclass can override.
   */
  protected JSONObject createJsonObject() {
    return new JSONObject();
  }

  protected JSONArray createJsonArray(String args) throws JSONException {
    return new JSONArray(args);
  }

  protected JSONArray createJsonArray() {
    return new JSONArray();
  }
}
