/*
 * Forwards the APPID extra of a shortcut intent to the floating service and finishes. A missing
 * APPID reaches the service as null and does nothing there.
 */
package com.pribevik.floatingapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class QuickLaunchShortcut extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            Intent intent = new Intent(this, FloatingService.class);
            intent.putExtra("APPID", getIntent().getStringExtra("APPID"));
            startService(intent);
        }
        catch (Exception e) { }
        finish();
    }
}
