package com.pribevik.floatingapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.net.URLDecoder;

public class QuickLaunchViewPDF extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri != null)
        {
            Intent intent = new Intent(this, FloatingService.class);
            intent.putExtra("APPID", "pdfviewer");
            String fileurl = uri.toString();
            if (fileurl.startsWith("file://"))
            {
                fileurl = fileurl.substring(7);
                try
                {
                    fileurl = URLDecoder.decode(fileurl, "UTF-8");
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
