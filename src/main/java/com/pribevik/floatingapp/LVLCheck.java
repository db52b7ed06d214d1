package com.pribevik.floatingapp;

import android.content.Context;

public class LVLCheck
{
    public static interface CheckCallback
    {
        public void dontAllow();
        public void doAllow();
    }

    private static final long LVL_INTERVAL = 889032704L;

    public static void checkLicense(Context context, boolean force, CheckCallback callback) { }
}
