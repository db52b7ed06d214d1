/*
 * Trampoline activity that opens a chooser to view the URL in its "URL" extra, then finishes in
 * onStart.
 */
package com.pribevik.floatingapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class QuickLaunchOpenURL extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("URL");
        // With no extra, a bare scheme still gives the view intent a URI to match.
        if (url == null) url = "http://";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(Intent.createChooser(intent, getString(R.string.common_openwith)));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        finish();
    }
}
