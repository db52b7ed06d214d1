/*
 * A WebView inside a dialog loads the sign-in URL, watches every navigation and stops at the
 * callback URL. The callback's query parameters go to the SocialAuthManager from getManager in a
 * background AsyncTask, which connects and posts the share text. getManager, getPaidKey and
 * showError are the hooks a subclass overrides to reuse the flow for another network.
 */
package com.pribevik.floatingapp;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.brickred.socialauth.SocialAuthManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the sign-in page that TwitterTask got. When the page is sent to the callback URL, the
 * sign-in is finished off the UI thread, the share text is posted and the free build's flag is
 * set; a failure shows the task's error dialog.
 */
public class BrowserTwitterDialog extends Dialog
{
	/**
	 * The callback URL the tasks give getAuthenticationUrl.
	 */
	public static final String CALLBACK = "https://play.google.com/store/apps/details?id=com.pribevik.floatingapp/twitter_done.html";

	protected MainActivity ctx = null;
	protected WebView web = null;

	public BrowserTwitterDialog(MainActivity ctx, String url)
	{
		super(ctx);
		this.ctx = ctx;
		web = new WebView(ctx);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Pages other than the callback load normally in the WebView. Returning true for
				// the callback keeps it from being loaded.
				if (!url.startsWith(CALLBACK))
					return false;
				signIn(Uri.parse(url));
				return true;
			}
		});
		setContentView(web);
		web.loadUrl(url);
	}

	private void signIn(Uri callback)
	{
		final Map<String, String> params = new HashMap<String, String>();
		// Each query parameter of the callback becomes one map entry per name, the form connect
		// receives.
		for (String name : callback.getQueryParameterNames())
			params.put(name, callback.getQueryParameter(name));
		// Read on the UI thread before the task starts, so the background code needs only the
		// finished string.
		final String text = ctx.getString(R.string.main_share_text);
		new AsyncTask<String, String, Boolean>()
		{
			@Override
			protected Boolean doInBackground(String... p)
			{
				try
				{
					getManager().connect(params).updateStatus(text);
					return true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean done)
			{
				// Dismissed first on either outcome. On success the hook's key is committed to
				// FLOAT_EXTRA; on failure the subclass's error path runs.
				dismiss();
				if (done)
					ctx.getSharedPreferences("FLOAT_EXTRA", Context.MODE_PRIVATE).edit().putBoolean(getPaidKey(), true).commit();
				else
					showError();
			}
		}.execute();
	}

	protected SocialAuthManager getManager()
	{
		return TwitterTask.manager;
	}

	protected String getPaidKey()
	{
		return "PAID_BY_TWITTER";
	}

	protected void showError()
	{
		TwitterTask task = new TwitterTask();
		task.error = true;
		task.onPostExecute(null);
	}
}
