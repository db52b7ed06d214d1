/*
 * Shares a contact card as plain text through a chooser. The VCF extra becomes the message text,
 * and the subject is the details label followed by ": " and the NAME extra. The activity finishes
 * in onStart once the chooser is launched.
 */
package com.pribevik.floatingapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class QuickLaunchShareVCF extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String vcf = getIntent().getStringExtra("VCF");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.tools_sharevcf_details)+": "+getIntent().getStringExtra("NAME"));
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, vcf);
        startActivity(Intent.createChooser(sendIntent, getString(R.string.common_sharevia)));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        finish();
    }
}
