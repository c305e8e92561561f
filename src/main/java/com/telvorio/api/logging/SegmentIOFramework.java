/*
 * Wraps a Segment Analytics client as an AnalyticsFramework, with one cached instance for
 * production and one for development/staging, each using its own write key. Only identify calls
 * reach the client, because it reports no handled events and no logging support.
 */
package com.telvorio.api.logging;

import android.content.Context;

import java.util.Set;

public class SegmentIOFramework extends Analytics.AnalyticsFramework
{
	private static final String DEV_STG_WRITE_KEY = "YOUR_DEV_STG_WRITE_KEY";
	private static final String PROD_WRITE_KEY = "YOUR_PROD_WRITE_KEY";
	public static final String TAG = "SegmentIOFramework";
	
	/**
	 * The context is used only when the instance for that environment is first built; later calls
	 * return the cached one.
	 */
	private static SegmentIOFramework prodInstance, devStgInstance;
	
	public static SegmentIOFramework getInstance(Context context, boolean forProd)
	{
		if (forProd)
		{
			if (prodInstance == null)
				prodInstance = new SegmentIOFramework(context, forProd);
			return prodInstance;
		}
		else
		{
			if (devStgInstance == null)
				devStgInstance = new SegmentIOFramework(context, forProd);
			return devStgInstance;
		}
	}
	
	private com.segment.analytics.Analytics segment;
	
	protected SegmentIOFramework(Context context, boolean forProd)
	{
		String key = forProd ? PROD_WRITE_KEY : DEV_STG_WRITE_KEY;
		
		segment = new com.segment.analytics.Analytics.Builder(context, key)
				.trackApplicationLifecycleEvents()
				.recordScreenViews()
				.build();
	}
	
	@Override
	protected void handleIdentify(String userUUID)
	{
		segment.identify(userUUID);
	}
	
	@Override
	protected Set<String> getHandledEvents()
	{
		// A null set makes doesHandleEvent return false, so Analytics.logEvent never calls
		// handleEvent here.
		return null;
	}
	
	@Override
	public void handleEvent(AnalyticsEvent event)
	{
	
	}
	
	@Override
	protected boolean supportsLogging()
	{
		return false;
	}
	
	@Override
	protected void log(int priority, String tag, String msg)
	{
	
	}
}
