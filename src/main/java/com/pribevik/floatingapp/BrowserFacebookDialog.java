/*
 * Reuses the whole sign-in flow of its parent and overrides only its three hooks.
 */
package com.pribevik.floatingapp;

import org.brickred.socialauth.SocialAuthManager;

/**
 * Shows the sign-in page that FacebookTask got and finishes the sign-in as BrowserTwitterDialog
 * does, with Facebook's manager, flag and error dialog.
 */
public class BrowserFacebookDialog extends BrowserTwitterDialog
{
	public BrowserFacebookDialog(MainActivity ctx, String url)
	{
		super(ctx, url);
	}

	@Override
	protected SocialAuthManager getManager()
	{
		return FacebookTask.manager;
	}

	@Override
	protected String getPaidKey()
	{
		return "PAID_BY_FACEBOOK";
	}

	@Override
	protected void showError()
	{
		// A fresh task with error set runs only onPostExecute(null) on the calling thread. This
		// reuses its error dialog without any background work.
		FacebookTask task = new FacebookTask();
		task.error = true;
		task.onPostExecute(null);
	}
}
