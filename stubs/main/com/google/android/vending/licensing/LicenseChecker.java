/*
 * Stand-in for the Play licence server, which is not served here. It is asked by LVLCheck and
 * answers every request with a refusal.
 */
package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Always refuses, at once; the real checker asks Google Play first.
 */
public class LicenseChecker
{
	public static final int NOT_LICENSED = 0x0231;

	public interface Callback
	{
		public void allow(int reason);
		public void dontAllow(int reason);
	}

	public LicenseChecker(Context context)
	{
	}

	public void checkAccess(Callback callback)
	{
		callback.dontAllow(NOT_LICENSED);
	}
}
