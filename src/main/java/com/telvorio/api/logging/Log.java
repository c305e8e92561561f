/*
 * Static front for logging: each level method checks its level flag, then writes to exactly one
 * sink. That sink is System.out when USE_SYSTEM_LOGGING is set, the Analytics frameworks when
 * USE_ANALYTICS_LOGS is set, or android.util.Log otherwise. Topic flags combine with level flags
 * into the do* shortcuts for callers to test. The level flags copy MASTER_FLAG only when the class
 * loads, so changing MASTER_FLAG later does not change them; the enable methods do.
 */
package com.telvorio.api.logging;

public class Log
{
	// Enables/disables logging of all types
	public static boolean MASTER_FLAG = true;

	// Enables/disables specific log types
	public static boolean JSON_SUCCESS = false;
	/**
	 * Topic flags are read only by refreshShortcuts, so a change to one takes effect once that
	 * method runs.
	 */
	public static boolean UNHANDLED_KEY = false;
	public static boolean NETWORK_REQUESTS = false;
	public static boolean NETWORK_RESPONSES = false;
	public static boolean CACHE_SAVING = false;
	public static boolean SYNC_MONITOR = false;
	public static boolean VERBOSE_UI = false;
	public static boolean BITMAP_CACHE = false;

	// Enables/disables specific log levels
	public static boolean isV = MASTER_FLAG;
	public static boolean isD = MASTER_FLAG;
	public static boolean isI = MASTER_FLAG;
	public static boolean isW = MASTER_FLAG;
	public static boolean isE = MASTER_FLAG;

	// Enables/disables use of System.out logging
	public static boolean USE_SYSTEM_LOGGING = false;

	// Enables/disables use of analytics logs
	// NOTE: Analytics logs are only sent if USE_SYSTEM_LOGGING is false
	public static boolean USE_ANALYTICS_LOGS = false;

	// Combined conditional variables
	public static boolean doK, doJ, doNQ, doNP, doCS, doSM, doUI, doBC;

	/**
	 * Runs once at class load so the shortcuts match the initial flags; with the defaults every
	 * topic flag is false, so all eight shortcuts start false.
	 */
	static
	{
		refreshShortcuts();
	}

	/**
	 * Refreshes the combined booleans used as shortcuts.
	 */
	public static void refreshShortcuts()
	{
		// Each shortcut is true only when both its level and its topic are on; for example, doNQ
		// needs both isD and NETWORK_REQUESTS. Assigning a flag field directly leaves these values
		// stale until refreshShortcuts is called again.
		doK = isI && UNHANDLED_KEY;
		doJ = isV && JSON_SUCCESS;
		doNQ = isD && NETWORK_REQUESTS;
		doNP = isD && NETWORK_RESPONSES;
		doCS = isV && CACHE_SAVING;
		doSM = isV && SYNC_MONITOR;
		doUI = isV && VERBOSE_UI;
		doBC = isV && BITMAP_CACHE;
	}

	/**
	 * Enables/Disables logging at Verbose level
	 * @param enable enable if true
	 */
	public static void enableV(boolean enable)
	{
		isV = enable;
		refreshShortcuts();
	}

	/**
	 * Enables/Disables logging at Debug level
	 * @param enable enable if true
	 */
	public static void enableD(boolean enable)
	{
		isD = enable;
		refreshShortcuts();
	}

	/**
	 * Enables/Disables logging at Info level
	 * @param enable enable if true
	 */
	public static void enableI(boolean enable)
	{
		isI = enable;
		refreshShortcuts();
	}

	/**
	 * Enables/Disables logging at Warn level
	 * @param enable enable if true
	 */
	public static void enableW(boolean enable)
	{
		// isW feeds no shortcut, so this refresh leaves every do* value as it was.
		isW = enable;
		refreshShortcuts();
	}

	/**
	 * Enables/Disables logging at Error level
	 * @param enable enable if true
	 */
	public static void enableE(boolean enable)
	{
		isE = enable;
		refreshShortcuts();
	}

	public static void v(String tag, String msg)
	{
		if (isV)
		{
			if (USE_SYSTEM_LOGGING)
			{
				System.out.println("(V) " + tag + ": " + msg);
			}
			else if (USE_ANALYTICS_LOGS)
			{
				// Analytics.getInstance creates an empty Analytics if none exists, and Analytics
				// forwards only to frameworks whose supportsLogging is true, so with none
				// registered the message goes nowhere.
				Analytics.getInstance().log(android.util.Log.VERBOSE, tag, msg);
			}
			else
			{
				android.util.Log.v(tag, msg);
			}
		}
	}

	public static void v(String tag, String msg, Throwable tr)
	{
		if (isV)
		{
			if (USE_SYSTEM_LOGGING)
			{
				System.out.println("(V) " + tag + ": " + msg);
				// printStackTrace writes to System.err while the message goes to System.out, so
				// the two can appear apart.
				tr.printStackTrace();
			}
			else if (USE_ANALYTICS_LOGS)
			{
				// Only the tag and message are forwarded; the Throwable does not reach the
				// analytics frameworks.
				Analytics.getInstance().log(android.util.Log.VERBOSE, tag, msg);
			}
			else
			{
				// android.util.Log appends the Throwable's stack trace to the entry.
				android.util.Log.v(tag, msg, tr);
			}
		}
	}

	public static void d(String tag, String msg)
	{
		if (isD)
		{
			if (USE_SYSTEM_LOGGING)
			{
				System.out.println("(D) " + tag + ": " + msg);
			}
			else if (USE_ANALYTICS_LOGS)
			{
				Analytics.getInstance().log(android.util.Log.DEBUG, tag, msg);
			}
			else
			{
				android.util.Log.d(tag, msg);
			}
		}
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		if (isD)
		{
			if (USE_SYSTEM_LOGGING)
			{
				System.out.println("(D) " + tag + ": " + msg);
				tr.printStackTrace();
			}
			else if (USE_ANALYTICS_LOGS)
			{
				Analytics.getInstance().log(android.util.Log.DEBUG, tag, msg);
			}
			else
			{
				android.util.Log.d(tag, msg, tr);
			}
		}
	}

	public static void i(String tag, String msg)
	{
		if (isI)
		{
			if (USE_SYSTEM_LOGGING)
			{
				System.out.println("(I) " + tag + ": " + msg);
			}
			else if (USE_ANALYTICS_LOGS)
			{
				Analytics.getInstance().log(android.util.Log.INFO, tag, msg);
			}
			else
			{
				android.util.Log.i(tag, msg);
			}
		}
	}

	public static void i(String tag, String msg, Throwable tr)
	{
		if (isI)
		{
			if (USE_SYSTEM_LOGGING)
			{
				System.out.println("(I) " + tag + ": " + msg);
				tr.printStackTrace();
			}
			else if (USE_ANALYTICS_LOGS)
			{
				Analytics.getInstance().log(android.util.Log.INFO, tag, msg);
			}
			else
			{
				android.util.Log.i(tag, msg, tr);
			}
		}
	}

	public static void w(String tag, String msg)
	{
		if (isW)
		{
			if (USE_SYSTEM_LOGGING)
			{
				System.out.println("(W) " + tag + ": " + msg);
			}
			else if (USE_ANALYTICS_LOGS)
			{
				Analytics.getInstance().log(android.util.Log.WARN, tag, msg);
			}
			else
			{
				android.util.Log.w(tag, msg);
			}
		}
	}

	public static void w(String tag, String msg, Throwable tr)
	{
		if (isW)
		{
			if (USE_SYSTEM_LOGGING)
			{
				System.out.println("(W) " + tag + ": " + msg);
				tr.printStackTrace();
			}
			else if (USE_ANALYTICS_LOGS)
			{
				Analytics.getInstance().log(android.util.Log.WARN, tag, msg);
			}
			else
			{
				android.util.Log.w(tag, msg, tr);
			}
		}
	}

	public static void e(String tag, String msg)
	{
		if (isE)
		{
			if (USE_SYSTEM_LOGGING)
			{
				System.out.println("(E) " + tag + ": " + msg);
			}
			else if (USE_ANALYTICS_LOGS)
			{
				// Errors take the same route as the other levels, with android.util.Log.ERROR as
				// the priority passed to each framework.
				Analytics.getInstance().log(android.util.Log.ERROR, tag, msg);
			}
			else
			{
				android.util.Log.e(tag, msg);
			}
		}
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		if (isE)
		{
			if (USE_SYSTEM_LOGGING)
			{
				System.out.println("(E) " + tag + ": " + msg);
				tr.printStackTrace();
			}
			else if (USE_ANALYTICS_LOGS)
			{
				Analytics.getInstance().log(android.util.Log.ERROR, tag, msg);
			}
			else
			{
				android.util.Log.e(tag, msg, tr);
			}
		}
	}
}
