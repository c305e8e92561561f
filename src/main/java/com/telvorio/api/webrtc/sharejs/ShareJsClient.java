/*
 * Hosts a ShareJS document inside an offscreen WebView with JavaScript enabled and bridges it to
 * Java in both directions. Java sends script through JavascriptWrapper. JavaScript replies by
 * navigating to androidjs URLs, which shouldOverrideUrlLoading intercepts and passes to
 * handleMessage. Flow: connectToServer loads the authenticated page, onPageFinished calls
 * openDocument, and sharejs.open's callback stores the document in the global shareJsDoc and
 * reports success. handleMessage then calls the subclass's onOpenDocument. Subclasses name the
 * document and read their own query parameters after calling super.handleMessage.
 */
package com.telvorio.api.webrtc.sharejs;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvorio.api.javascript.JavascriptWrapper;
import com.telvorio.api.logging.Log;
import com.telvorio.api.network.TelvoRioApi;
import com.telvorio.api.utils.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for handling API communication with ShareJS sessions.
 */
public abstract class ShareJsClient {
    /**
     * A custom scheme used only as a signal from JavaScript; such navigations are cancelled, never
     * loaded.
     */
    protected final String JS_SCHEME = "androidjs"; // to listen for URL load requests from JavaScript

    WebView webView;

    JavascriptWrapper jsWrapper;

    String server;
    String token;

    /**
     * A Handler built with no Looper binds to the constructing thread's Looper, so the client must
     * be created on a thread that has one. Subclasses post listener callbacks here.
     */
    Handler handler = new Handler();

    /**
     * Produces "Android/<app>/<manufacturer>-<model>/<version>".
     */
    public String getUserAgent(Context context) {
        String appName = TelvoRioApi.getAppInfo().getAppName();
        return "Android/" + appName + "/" + Build.MANUFACTURER + "-" + Build.MODEL + "/" + TelvoRioApi.getAppInfo().getApplicationVersion(context);
    }

    /**
     * init runs before subclass constructors assign their fields, so it must not depend on them.
     */
    public ShareJsClient(Context context) {
        init(context);
    }

    public void init(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(getUserAgent(context));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (Log.isD) {
                    Log.d(getLogTag(), "ShareJS console: " + consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
                }
                // Returning false keeps the WebView's default console handling.
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // The scheme is compared case-insensitively. Returning true cancels the
                // navigation, so the loaded page and its document stay alive.
                if (JS_SCHEME.equalsIgnoreCase(uri.getScheme())) {
                    // the request is from JavaScript
                    handleMessage(uri);
                    return true;
                }

                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (Log.isE) {
                    Log.e(getLogTag(), "ShareJS error: " + errorCode + " in " + failingUrl + ", desc: " + description);
                }
                // Any load error tears the client down through the subclass's disconnect override.
                disconnect();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page load calls openDocument, so a reload opens the document
                // again.
                openDocument();
            }
        });
        this.jsWrapper = new JavascriptWrapper(webView, handler);
    }

    public void connectToServer(String server, String authToken) {
        if (Log.isV) Log.v(getLogTag(), "connectToServer: server=" + server);

        // eat trailing slash
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }

        this.server = server;
        this.token = authToken;

        // we're using a custom URL for authentication and document opening
        webView.loadUrl(Endpoints.shareJs(this.server, this.token));
    }

    protected abstract void onOpenDocument();

    protected abstract String getLogTag();

    public abstract String getDocumentName();

    public void disconnect() {
        // A second call does nothing, because the field is already null.
        if (webView != null) {
            // clean up resources
            webView.destroy();
            webView = null;
        }
    }

    private void openDocument() {
        if (Log.isV) Log.v(getLogTag(), "openDocument");
        try {
            JSONObject opts = new JSONObject();
            opts.put("origin", server + "/channel");
            opts.put("authentication", token);

            String documentName = jsWrapper.wrapString(getDocumentName());
            String documentType = jsWrapper.wrapString("json");
            String options = opts.toString();

            // The callback assigns the global shareJsDoc that getDoc names, and reports the result
            // as "true" or "false".
            String openCallback = "function(error, doc) { "
                    + "shareJsDoc = doc; "
                    + "var success = \"true\"; "
                    + "if (error != null) success = \"false\"; "
                    + "window.location.assign(\"" + JS_SCHEME + "://?openDocument=\" + success); }";

            if (Log.isV) Log.v(getLogTag(), "jsWrapper: arg1=" + documentName
                    + " arg2=" + documentType
                    + " arg4=" + openCallback);
            // shareJsDoc starts as an empty object until the open callback replaces it.
            jsWrapper
                    .addRaw("var shareJsDoc = {}; sharejs.open(%1$s, %2$s, %3$s, %4$s);", documentName, documentType, options, openCallback)
                    .execute();

        } catch (JSONException e) {
            if (Log.isE) Log.e(getLogTag(), "openDocument Error", e);
            throw new RuntimeException("Bad json creation sharejs.");
        }
    }

    /**
     * Only the openDocument parameter is handled here. A failed open is logged and not retried.
     */
    protected void handleMessage(Uri uri) {
        String openDoc = uri.getQueryParameter("openDocument");
        if (openDoc != null) {
            // result of sharejs.open
            if ("true".equals(openDoc)) {
                Log.i(getLogTag(), "Success opening document");
                onOpenDocument();
            }
            else {
                Log.i(getLogTag(), "Error opening document");
            }
        }
    }

    /**
     * The JavaScript global set by the open callback, used by subclasses to build script.
     */
    protected String getDoc() {
        return "shareJsDoc";
    }
}
