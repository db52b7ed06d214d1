/*
 * Checks the licence through LicenseChecker and reports the answer to a CheckCallback. The time of
 * the last allowed answer is kept in a static field, so unforced checks within LVL_INTERVAL
 * milliseconds of it are allowed at once without asking again. A denial clears that time, so the
 * next call always asks.
 */
package com.pribevik.floatingapp;

import android.content.Context;

import com.google.android.vending.licensing.LicenseChecker;

public class LVLCheck
{
    public static interface CheckCallback
    {
        public void dontAllow();
        public void doAllow();
    }

    private static final long LVL_INTERVAL = 889032704L;
    private static long lastAllowed = 0;

    /*
     * Asks the licence server, unless an allowed check lies less than LVL_INTERVAL ms back and
     * the check is not forced
     */
    public static void checkLicense(Context context, boolean force, final CheckCallback callback)
    {
        // Example: after an allow at time T, a call at T+1000 ms gets doAllow immediately, because
        // 1000 is below LVL_INTERVAL.
        if (!force && lastAllowed != 0 && System.currentTimeMillis() - lastAllowed < LVL_INTERVAL)
        {
            callback.doAllow();
            return;
        }
        new LicenseChecker(context).checkAccess(new LicenseChecker.Callback()
        {
            public void allow(int reason)
            {
                lastAllowed = System.currentTimeMillis();
                callback.doAllow();
            }
            public void dontAllow(int reason)
            {
                lastAllowed = 0;
                callback.dontAllow();
            }
        });
    }
}
