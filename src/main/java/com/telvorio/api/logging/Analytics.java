package com.telvorio.api.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Process-wide fan-out of identify, events, log lines and key/value settings to every registered
 * AnalyticsFramework.
 */
public class Analytics
{
	public static final String TAG = "Analytics";
	
	private static Analytics instance;
	
	/**
	 * Adds a framework to the shared instance, creating the instance if needed. Passing the same
	 * framework twice registers it twice.
	 */
	public static void with(AnalyticsFramework framework)
	{
		if (instance == null)
		{
			instance = new Analytics();
		}
		
		instance.addFramework(framework);
		Log.i(TAG, framework.getClass().getCanonicalName()+" initialized");
	}
	
	public static Analytics getInstance()
	{
		if (instance == null)
		{
			instance = new Analytics();
		}
		
		return instance;
	}
	
	/**
	 * Drops the instance and its frameworks. The next with or getInstance call starts with an
	 * empty list.
	 */
	public static void reset()
	{
		instance = null;
	}
	
	private List<AnalyticsFramework> frameworks = new ArrayList<>();
	
	protected Analytics() { }
	
	protected void addFramework(AnalyticsFramework framework)
	{
		if (framework != null)
			frameworks.add(framework);
	}
	
	public void identify(String userUUID)
	{
		Log.i(TAG, "Log user identifier: "+userUUID);
		for (AnalyticsFramework framework : frameworks)
		{
			framework.handleIdentify(userUUID);
		}
	}
	
	public void logEvent(AnalyticsEvent event)
	{
		// A "uuid" property is passed to identify before the event goes out, so each framework
		// gets the identifier first. Its value must be a String or the cast throws.
		if (event.getProperties().containsKey("uuid"))
		{
			identify((String) event.getProperties().get("uuid"));
		}
		
		Log.i(TAG, "Logging event: "+event);
		for (AnalyticsFramework framework : frameworks)
		{
			// A framework only receives the event names listed by its getHandledEvents.
			if (framework.doesHandleEvent(event.getEventName()))
			{
				framework.handleEvent(event);
			}
		}
	}
	
	public void log(int priority, String tag, String msg)
	{
		for (AnalyticsFramework framework: frameworks)
		{
			// Frameworks that report no logging support are never given log lines.
			if (framework.supportsLogging())
			{
				framework.log(priority, tag, msg);
			}
		}
	}
	
	public void setString(String key, String value)
	{
		for (AnalyticsFramework framework : frameworks)
		{
			framework.setString(key, value);
		}
	}
	
	public void setBool(String key, boolean value)
	{
		for (AnalyticsFramework framework : frameworks)
		{
			framework.setBool(key, value);
		}
	}
	
	public void setDouble(String key, double value)
	{
		for (AnalyticsFramework framework : frameworks)
		{
			framework.setDouble(key, value);
		}
	}
	
	public void setFloat(String key, float value)
	{
		for (AnalyticsFramework framework : frameworks)
		{
			framework.setFloat(key, value);
		}
	}
	
	public void setInt(String key, int value)
	{
		for (AnalyticsFramework framework : frameworks)
		{
			framework.setInt(key, value);
		}
	}
	
	public void setLong(String key, long value)
	{
		for (AnalyticsFramework framework : frameworks)
		{
			framework.setLong(key, value);
		}
	}

	public static abstract class AnalyticsFramework
	{
		/**
		 * Logs user's identifier to analytics framework
		 *
		 * @param identifier user identifier to be logged
		 */
		protected abstract void handleIdentify(String identifier);
		
		/**
		 * Returns true if this AnalyticsFramework handles the event with the given name
		 * in its handleEvent method
		 *
		 * @return whether or not the event can be handled by this framework
		 *
		 * @see #getHandledEvents()
		 */
		protected boolean doesHandleEvent(String eventName)
		{
			Set<String> handledEvents = getHandledEvents();
			// A null set means this framework handles no events.
			return handledEvents == null ? false : handledEvents.contains(eventName);
		}
		
		/**
		 * Returns a Set of event names that are handled by this AnalyticsFrame implementation
		 *
		 * @return event names that are handled by this framework
		 */
		protected abstract Set<String> getHandledEvents();
		
		/**
		 * Logs an AnalyticsEvent to the given analytics framework
		 *
		 * @param event the analytics event to be logged
		 */
		protected abstract void handleEvent(AnalyticsEvent event);
		
		/**
		 * Returns true if this framework supports logging
		 */
		protected abstract boolean supportsLogging();
		
		/**
		 * Logs a message to this framework. Will only be called
		 * if {@link #supportsLogging()} returns true.
		 *
		 * @param priority level of the message. Log levels are defined in {@link android.util.Log}.
		 */
		protected abstract void log(int priority, String tag, String msg);
		
		/**
		 * Setting keys is optional. The defaults ignore the value.
		 */
		protected void setString(String key, String value) { }
		protected void setBool(String key, boolean value) { }
		protected void setDouble(String key, double value){ }
		protected void setFloat(String key, float value){ }
		protected void setInt(String key, int value){ }
		protected void setLong(String key, long value){ }
	}
}
