/*
 * Fetches a Twitter sign-in URL through SocialAuth on a background thread, then on the UI thread
 * shows either an error dialog or a BrowserTwitterDialog opened at that URL. The static ctx must
 * be set before the task runs, since onPostExecute builds both dialogs with it, and the manager
 * stays in a static field after the task ends.
 */
package com.pribevik.floatingapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import org.brickred.socialauth.SocialAuthConfig;
import org.brickred.socialauth.SocialAuthManager;
import org.brickred.socialauth.util.OAuthConfig;

public class TwitterTask extends AsyncTask<String, String, String>
{
	public static MainActivity ctx = null;
	public static SocialAuthManager manager = null;
	
	public String twitterAuthURL = null;
	
	
	/**
	 * Set on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	public boolean error = false;
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Reset so that a failure from an earlier run does not carry over.
		error = false;
	}
	
	@Override
	protected String doInBackground(String ... p)
	{
		try
		{
			SocialAuthConfig config = SocialAuthConfig.getDefault();
		    config.addProviderConfig("twitter", new OAuthConfig("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET"));
		    
			manager = new SocialAuthManager();
			manager.setSocialAuthConfig(config);
			
			twitterAuthURL = manager.getAuthenticationUrl("twitter", "https://play.google.com/store/apps/details?id=com.pribevik.floatingapp/twitter_done.html");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			error = true;
		}
	
		// The result travels through the twitterAuthURL and error fields, not through the return
		// value.
		return null;
	}
	
     @Override
     protected void onPostExecute(String p)
     {
    	 super.onPostExecute(p);
    	 
    	 // On failure an alert is shown and no browser dialog is opened.
    	 if (error)
    	 {
    			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    			builder.setTitle(ctx.getString(R.string.common_error));
    			builder.setMessage(ctx.getString(R.string.main_share_err_twitter));
    			builder.setPositiveButton(ctx.getString(R.string.common_ok), new DialogInterface.OnClickListener()
    					{@Override public void onClick(DialogInterface dialog, int which){dialog.dismiss();}});
    			builder.show();
    			return;
    	 }

     	new BrowserTwitterDialog(ctx, twitterAuthURL).show();
     }
	
	
}
