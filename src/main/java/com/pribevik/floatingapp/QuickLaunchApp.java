/*
 * Launches the floating application named by the APPID meta-data of this activity's manifest
 * entry, so one class can serve several launcher entries. Any failure, such as missing meta-data,
 * is swallowed, and the activity finishes either way.
 */
package com.pribevik.floatingapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class QuickLaunchApp extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;
            Intent intent = new Intent(this, FloatingService.class);
            intent.putExtra("APPID", bundle.getString("APPID"));
            startService(intent);
        }
        catch (Exception e) { }
        finish();
    }
}
