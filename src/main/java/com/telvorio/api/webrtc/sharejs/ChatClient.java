/*
 * Keeps a chat transcript in the ShareJS JSON document named "chat:" plus the interview code,
 * driven through the base class's WebView. Once the document opens, it seeds an empty messages
 * array if none exists, subscribes to change events and asks for the existing snapshot. Both
 * replies come back as androidjs URLs, which handleMessage routes to onChange (ops) or onMessage
 * (msgs). Each message becomes a ChatMessage that is appended on the handler thread and passed to
 * every registered ChatCallback. The unread count is the transcript size minus the index saved by
 * markAllAsRead.
 */
package com.telvorio.api.webrtc.sharejs;

import android.content.Context;
import android.net.Uri;

import com.telvorio.api.logging.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ShareJS client for the chat document.
 */
public class ChatClient extends ShareJsClient {
    public static final String TAG = "ChatClient";

    // single message class
    public static class ChatMessage {
        // true if the sender matches the local user
        public final boolean isMessageFromMe;
        // local timestamp
        public final long localTimeStamp;
        // timestamp, falls back to the local timestamp
        public final long timestamp;
        // message content
        public final String message;
        // username, falls back to the local username
        public final String username;
        // name, falls back to the local name
        public final String name;

        /**
         * message and localTimeStamp are required: getString and getLong throw JSONException when
         * they are missing, and handleMessage then drops the message. optLong returns 0 for an
         * absent timestamp, so {localTimeStamp: 1000} yields timestamp 1000.
         */
        public ChatMessage(JSONObject json, String myUsername, String myName) throws JSONException {
            message = json.getString("message");
            localTimeStamp = json.getLong("localTimeStamp");
            long t = json.optLong("timestamp");
            timestamp = (t == 0) ? localTimeStamp : t;
            // optString gives an empty string for a missing key. sendMessage pushes only message
            // and localTimeStamp, so such messages get the local user's username and name.
            String username = json.optString("username");
            if (username == null || username.isEmpty()) {
                this.username = myUsername; // use my username
            }
            else {
                this.username = username;
            }
            String name = json.optString("name");
            if (name == null || name.isEmpty()) {
                this.name = myName; // use my name
            }
            else {
                this.name = name;
            }

            // Usernames are compared when a local username is known, otherwise names; the name
            // comparison needs myName to be non-null.
            if (myUsername != null) {
                isMessageFromMe = myUsername.equals(this.username);
            }
            else {
                isMessageFromMe = myName.equals(this.name);
            }
        }
    }

    public interface ChatCallback {
        void onMessageReceived(ChatMessage message);
        void onMessagesMarkedRead();
    }

    // The interview code is part of the ShareJS document name
    final String interviewCode;

    final String myUsername;
    final String myName;

    // All the messages
    List<ChatMessage> messages = new ArrayList<>();

    List<ChatCallback> listeners = new ArrayList<>();

    /**
     * Count of messages already seen; everything in messages below this index counts as read.
     */
    int lastReadMessage = 0;
    public ChatClient(Context context, String interviewCode, String user, String name) {
        super(context);
        this.interviewCode = interviewCode;
        this.myUsername = user;
        this.myName = name;
    }

    public void register(ChatCallback callback) {
        listeners.add(callback);
    }

    public void unregister(ChatCallback callback) {
        listeners.remove(callback);
    }

    public void markAllAsRead() {
        lastReadMessage = messages.size();
        for (ChatCallback callback : listeners) {
            callback.onMessagesMarkedRead();
        }
    }

    /**
     * For example, 5 messages with markAllAsRead called at 3 gives 2 unread.
     */
    public int getNumUnreadMessages() {
        return messages.size() - lastReadMessage;
    }

    @Override
    public String getDocumentName() {
        return "chat:" + interviewCode;
    }

    /**
     * The message is added only when the posted runnable runs, so a getTranscript call made
     * straight after this may not include it yet.
     */
    public void addToTranscript(final ChatMessage message) {
        // This moves execution to the handler's thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                messages.add(message);
                for (ChatCallback callback : listeners) {
                    callback.onMessageReceived(message);
                }
            }
        });
    }

    /**
     * Returns the live list, not a copy, so callers see later appends.
     */
    public List<ChatMessage> getTranscript() {
        return messages;
    }

    @Override
    protected void onOpenDocument() {
        if (Log.isV) Log.v(getLogTag(), "onOpenDocument:" + getDocumentName());
        jsWrapper.add("if(!" + getDoc() + ".get()) { " + getDoc() + ".set({\"messages\":[]}); }")
                 .add(getDoc() + ".on(\"change\", function(ops) {" +
                         " var jsonOps = JSON.stringify(ops);" +
                         " window.location.assign(\"" + JS_SCHEME + "://?ops=\" + encodeURIComponent(jsonOps)); });")
                 .execute();
        // Change events cover only later edits, so the current snapshot is loaded once here.
        check(); // request the existing messages
    }

    /**
     * Whitespace-only input is dropped. This only pushes into the shared document and does not add
     * to the local transcript; the timestamp is device milliseconds since the epoch.
     */
    public void sendMessage(String message) {
        if (message != null) {
            message = message.trim();
        }
        if (message == null || message.isEmpty()) {
            return;
        }
        String currentTimestamp = "" + new Date().getTime();
        String doc = getDoc();
        jsWrapper
                .add(doc).add(".at('messages')")
                .addRaw(".push({message: %1$s, localTimeStamp: %2$s})", jsWrapper.wrapString(message), currentTimestamp)
                .execute();
    }

    public void check() {
        Log.d(TAG, "Requesting existing messages");
        // The snapshot's messages array is stringified, URL-encoded and returned in the msgs
        // parameter.
        String js = "var msgs = " + getDoc() + ".snapshot['messages']; " +
                            "window.location.assign(\"" + JS_SCHEME + "://?msgs=\" + encodeURIComponent(JSON.stringify(msgs)));";
        jsWrapper
                .add(js)
                .execute();
    }

    @Override
    protected void handleMessage(Uri uri) {
        // The base class handles the openDocument result first. If a URL carries both ops and
        // msgs, ops wins.
        super.handleMessage(uri);
        String ops = uri.getQueryParameter("ops");
        String msgs = uri.getQueryParameter("msgs");
        if (ops != null) onChange(ops);
        else if (msgs != null) onMessage(msgs);
    }

    /**
     * A parse failure on the array or on an element stops the rest of the batch, but earlier
     * messages stay added. A malformed message is caught inside handleMessage and skips only
     * itself.
     */
    private void onMessage(String messages) {
        if (Log.isV) Log.v(TAG, "onMessages: " + messages);
        try {
            JSONArray msgs = new JSONArray(messages);
            for (int i = 0; i < msgs.length(); ++i) {
                JSONObject j = msgs.getJSONObject(i);
                handleMessage(j);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each op's "li" object is the inserted message. An op without one throws and is skipped on
     * its own, so other ops in the batch still apply.
     */
    private void onChange(String ops) {
        if (Log.isV) Log.v(TAG, "onChange: ops=" + ops);
        JSONArray jsonOps = null;
        try {
            jsonOps = new JSONArray(ops);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < jsonOps.length(); ++i) {
            try {
                JSONObject operation = jsonOps.getJSONObject(i);
                JSONObject jsonMessage = operation.getJSONObject("li");
                handleMessage(jsonMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void handleMessage(JSONObject jsonMessage) {
        try {
            ChatMessage message = new ChatMessage(jsonMessage, myUsername, myName);
            addToTranscript(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }
}
