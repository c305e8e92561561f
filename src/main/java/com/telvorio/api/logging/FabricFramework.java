/*
 * Sends app analytics to Crashlytics: the constructor starts Fabric, and Analytics forwards to it
 * identify calls, key-value settings, log messages and events whose names are in the handled set.
 * handleEvent turns each event into a LoginEvent for "Log In" or a CustomEvent otherwise, copies
 * its properties as custom attributes and logs it through Answers.
 */
package com.telvorio.api.logging;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.AnswersEvent;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FabricFramework extends Analytics.AnalyticsFramework
{
	public static final String TAG = "FabricFramework";
	
	private Set<String> handledEvents;
	
	public FabricFramework(Context context)
	{
		// Starting Fabric with the Crashlytics kit here gives the later Crashlytics and Answers
		// calls an initialized instance to work with.
		Fabric.with(context, new Crashlytics());
	}
	
	@Override
	protected Set<String> getHandledEvents()
	{
		// The set is built on the first call and reused; Analytics.logEvent drops any event whose
		// name is not one of these five.
		if (handledEvents == null)
		{
			handledEvents = new HashSet<>();
			handledEvents.add("Interview Downloaded");
			handledEvents.add("Interview Started");
			handledEvents.add("Interview Completed");
			handledEvents.add("Interview Abandoned");
			handledEvents.add("Log In");
		}
		
		return handledEvents;
	}
	
	@Override
	protected void handleIdentify(String userUUID)
	{
		Crashlytics.setUserIdentifier(userUUID);
	}
	
	@Override
	public void handleEvent(AnalyticsEvent event)
	{
		AnswersEvent answersEvent;
		
		Set<String> ignoredKeys = new HashSet<>();
		// uuid is skipped because Analytics.logEvent already sends it through identify.
		ignoredKeys.add("uuid");
		
		if ("Log In".equals(event.getEventName()))
		{
			LoginEvent loginEvent = new LoginEvent();
			answersEvent = loginEvent;
			
			if (event.getProperties().containsKey("method"))
			{
				loginEvent.putMethod((String) event.getProperties().get("method"));
				ignoredKeys.add("method");
			}
			
			if (event.getProperties().containsKey("success"))
			{
				// The value must be a Boolean; any other type throws ClassCastException.
				loginEvent.putSuccess((Boolean) event.getProperties().get("success"));
				ignoredKeys.add("success");
			}
		}
		else
		{
			answersEvent = new CustomEvent(event.getEventName());
		}
		
		// Strings and Numbers keep their type, other values are sent as their toString text, and
		// null values are skipped. For a custom event with score=3 and flag=true, score goes in as
		// the Number 3 and flag as the String "true".
		for (Map.Entry<String,Object> entry : event.getProperties().entrySet())
		{
			// Prevent excluded keys from being added
			if (ignoredKeys.contains(entry.getKey()))
				continue;
			
			// Use appropriate putCustomAttribute() for the type
			if (entry.getValue() instanceof String)
			{
				answersEvent.putCustomAttribute(entry.getKey(), (String) entry.getValue());
			}
			else if (entry.getValue() instanceof Number)
			{
				answersEvent.putCustomAttribute(entry.getKey(), (Number) entry.getValue());
			}
			else if (entry.getValue() != null)
			{
				answersEvent.putCustomAttribute(entry.getKey(), entry.getValue().toString());
			}
		}
		
		if (answersEvent instanceof LoginEvent)
		{
			Crashlytics.getInstance().answers.logLogin((LoginEvent) answersEvent);
		}
		else if (answersEvent instanceof CustomEvent)
		{
			Crashlytics.getInstance().answers.logCustom((CustomEvent) answersEvent);
		}
	}
	
	@Override
	protected boolean supportsLogging()
	{
		return true;
	}
	
	@Override
	protected void log(int priority, String tag, String msg)
	{
		// supportsLogging returns true, so every message routed through Analytics.log reaches
		// Crashlytics here.
		Crashlytics.log(priority, tag, msg);
	}
	
	@Override
	protected void setString(String key, String value)
	{
		Crashlytics.setString(key, value);
	}
	
	@Override
	protected void setBool(String key, boolean value)
	{
		Crashlytics.setBool(key, value);
	}
	
	@Override
	protected void setDouble(String key, double value)
	{
		Crashlytics.setDouble(key, value);
	}
	
	@Override
	protected void setFloat(String key, float value)
	{
		Crashlytics.setFloat(key, value);
	}
	
	@Override
	protected void setInt(String key, int value)
	{
		Crashlytics.setInt(key, value);
	}
	
	@Override
	protected void setLong(String key, long value)
	{
		Crashlytics.setLong(key, value);
	}
}
