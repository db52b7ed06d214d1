/*
 * Opens the file at the path in the "file" extra through a chooser of viewing apps, wrapping the
 * path in a file URI. The activity finishes in onStart.
 */
package com.pribevik.floatingapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

public class QuickLaunchViewFile extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String file = getIntent().getStringExtra("file");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file)));
        startActivity(Intent.createChooser(intent, getString(R.string.common_openwith)));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        finish();
    }
}
