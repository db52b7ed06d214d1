/*
 * Starts the floating service with APPID "actives" to open that application, then finishes in
 * onStart so the activity never stays on screen.
 */
package com.pribevik.floatingapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class QuickLaunchActives extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, FloatingService.class);
        intent.putExtra("APPID", "actives");
        startService(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        finish();
    }
}
