/*
 * Writes an info-level message to the Android log under the tag FLAPPS.
 */
package com.pribevik.floatingapp;

import android.util.Log;

public class L
{
    public static void p(String msg)
    {
        Log.i("FLAPPS", msg);
    }
}
