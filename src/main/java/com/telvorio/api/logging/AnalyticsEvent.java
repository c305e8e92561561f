package com.telvorio.api.logging;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named analytics event with its properties, handed by Analytics.logEvent to every framework
 * that handles the name. addProperty returns the event so calls can be chained.
 */
public class AnalyticsEvent
{
	private final String eventName;
	
	private final Map<String, Object> properties = new LinkedHashMap<>();
	
	public AnalyticsEvent(String eventName)
	{
		this.eventName = eventName;
	}
	
	public AnalyticsEvent addProperty(String key, Object value)
	{
		properties.put(key, value);
		return this;
	}
	
	public String getEventName()
	{
		return eventName;
	}
	
	public Map<String, Object> getProperties()
	{
		return properties;
	}
	
	@Override
	public String toString()
	{
		return eventName+" "+properties;
	}
}
