/*
 * Constructing the object is its whole use: the builder gets a title, a message and a close
 * button, and show displays it at once. Callers therefore keep no reference.
 */
package com.pribevik.floatingapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Short welcome for new users. The constructor builds and shows the dialog, as WhatsNewDialog does.
 */
public class WelcomeDialog
{
	public WelcomeDialog(final Context ctx)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(ctx.getString(R.string.welcome_title));
		builder.setMessage(ctx.getString(R.string.welcome_text));
		builder.setPositiveButton(ctx.getString(R.string.common_close), new DialogInterface.OnClickListener()
		{ @Override public void onClick(DialogInterface arg0, int arg1) { arg0.dismiss(); }});
		builder.show();
	}
}
