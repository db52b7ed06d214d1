/*
 * Opens a plain-text ACTION_SEND chooser with getText's string in onCreate, then finishes in
 * onStart, so only the chooser stays on screen. Subclasses change what is shared by overriding
 * getText.
 */
package com.pribevik.floatingapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class QuickLaunchShareURL extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, getText());
        startActivity(Intent.createChooser(sendIntent, getString(R.string.common_sharevia)));
    }

    /*
     * Text to share: the extra URL
     */
    protected String getText()
    {
        return getIntent().getStringExtra("URL");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        finish();
    }
}
