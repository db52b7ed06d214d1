/*
 * Defines event name constants and a static logEvent(context, event) entry point that starts a new
 * thread on each call.
 */
package com.pribevik.floatingapp;

import android.content.Context;

public class FALog
{
	public static final String EVENT_START_MAIN = "START_MAIN";
	public static final String EVENT_APP = "APP_";
	public static final String EVENT_XMAS2013_DIALOG = "XMAS2013_DIALOG";
	public static final String EVENT_XMAS2013_BUY = "XMAS2013_BUY";
	
	public static void logEvent(Context ctx, final String event)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
			}
		});
		
		t.start();
	}
}
