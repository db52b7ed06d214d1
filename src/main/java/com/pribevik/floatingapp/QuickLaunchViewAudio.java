/*
 * Hands a viewed audio URI to FloatingService, asking it to open "music_player" with that
 * location. File URIs become decoded plain paths, while other schemes pass through as-is. The
 * activity finishes in onStart whether or not a URI arrived.
 */
package com.pribevik.floatingapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class QuickLaunchViewAudio extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null)
        {
            Intent intent = new Intent(this, FloatingService.class);
            intent.putExtra("APPID", "music_player");
            String fileurl = uri.toString();
            if (fileurl.startsWith("file://"))
            {
                fileurl = fileurl.substring(7);
                try
                {
                    // Uri.decode keeps a '+' in a file name, which a form decoder turns into a space
                    fileurl = Uri.decode(fileurl);
                }
                catch (Exception e) { }
            }
            intent.putExtra("APPDATA", fileurl);
            startService(intent);
         }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        finish();
    }
}
