/*
 * Shows a "what's new" dialog as soon as it is constructed, rendering the bundled news.html asset
 * in a WebView. The close button only dismisses it. The other button dismisses it and then opens
 * the WelcomeDialog, using the same context.
 */
package com.pribevik.floatingapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

public class WhatsNewDialog
{
	private Dialog dialog;
	
	public WhatsNewDialog(final Context ctx)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.whatsnew_title));
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.layout_whatsnew, null);
		builder.setView(view);
		
		((WebView)view.findViewById(R.id.whatsnew_web)).loadUrl("file:///android_asset/news.html");
		
		
		builder.setPositiveButton(ctx.getString(R.string.common_close), new DialogInterface.OnClickListener()
		{ @Override public void onClick(DialogInterface arg0, int arg1) { arg0.dismiss(); }});
		// ctx is final so this listener can reach it; the welcome dialog is created only after
		// this one is dismissed.
		builder.setNegativeButton( ctx.getString(R.string.whatsnew_iamnewuser),  new DialogInterface.OnClickListener()
		{ @Override public void onClick(DialogInterface arg0, int arg1) { arg0.dismiss(); new WelcomeDialog(ctx);}});
		builder.show();
		
	}
}
