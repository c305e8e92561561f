/*
 * Accumulates JavaScript in a StringBuilder through chained add calls that fill String.format
 * templates. execute then posts the batch to the WebView through the Handler and empties the
 * buffer. Strings become quoted literals, JSONObjects are inserted as their JSON text, and addRaw
 * arguments go in unchanged.
 */
package com.telvorio.api.javascript;

import android.os.Handler;
import android.webkit.WebView;

import com.telvorio.api.logging.Log;

import org.json.JSONObject;

/**
 * Makes it easy to create Javascript calls via template formatting.
 * 
 * <pre>
 * jw.add(&quot;alert(%s);&quot;, &quot;Hello, world!&quot;).execute();
 * </pre>
 * 
 * @see String#format(String, Object...)
 * 
 */
public class JavascriptWrapper {
	public static final String TAG = "JavascriptWrapper";
	
	final WebView webView;
	final Handler handler;
	StringBuilder sb;

	public JavascriptWrapper(WebView webView, Handler handler) {
		this.webView = webView;
		this.handler = handler;
		reset();
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * JSONObject.quote escapes the text and wraps it in double quotes, so hi "x" becomes "hi
	 * \"x\"", a valid JavaScript string literal.
	 */
	public String wrapString(String s) {
		return JSONObject.quote(s);
	}

	public void reset() {
		sb = new StringBuilder();
	}

	public JavascriptWrapper add(String js) {
		sb.append(js);
		return this;
	}

	public JavascriptWrapper add(String template, String param1) {
		sb.append(String.format(template, wrapString(param1)));
		return this;
	}
	
	public JavascriptWrapper add(String template, String param1, String param2)
	{
		sb.append(String.format(template, wrapString(param1), wrapString(param2)));
		return this;
	}

	public JavascriptWrapper add(String template, JSONObject param1) {
		sb.append(String.format(template, param1.toString()));
		return this;
	}

	public JavascriptWrapper add(String template, String param1, JSONObject param2) {
		sb.append(String.format(template, wrapString(param1), param2.toString()));
		return this;
	}

	public JavascriptWrapper addRaw(String template, Object... params) {
		sb.append(String.format(template, params));
		return this;
	}

	public void execute() {
		// The command is captured before reset, so the posted Runnable runs this batch even though
		// the buffer is cleared at once.
		final String command = sb.toString();
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (Log.isV) Log.v(TAG, "Execute JS: "+command);
				// The null callback discards the script's result.
				webView.evaluateJavascript(command, null);
			}
		});
		reset();
	}
	
}
