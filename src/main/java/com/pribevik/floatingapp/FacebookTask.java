/*
 * Builds a Facebook authentication URL with the SocialAuth library on a background thread, then on
 * the UI thread either opens it in a BrowserFacebookDialog or shows an error dialog. The static
 * ctx must hold the MainActivity before execute, because onPostExecute builds its dialogs from it.
 * The created SocialAuthManager is stored in the static manager field. Any exception in
 * doInBackground only sets error, which onPostExecute reads.
 */
package com.pribevik.floatingapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;

import org.brickred.socialauth.SocialAuthConfig;
import org.brickred.socialauth.SocialAuthManager;
import org.brickred.socialauth.util.OAuthConfig;

public class FacebookTask extends AsyncTask<String, String, String> 
{
	public static MainActivity ctx = null;
	public static SocialAuthManager manager = null;
	public boolean error = false;
	public String facebookAuthURL = null;

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
		error = false;
	}
	
	@Override
	protected String doInBackground(String... params) 
	{
		try
		{
			SocialAuthConfig config = SocialAuthConfig.getDefault();
		    OAuthConfig oauthcfg =new OAuthConfig("YOUR_FACEBOOK_APP_ID","YOUR_FACEBOOK_APP_SECRET");
		    // Asks for the publish_stream permission.
		    oauthcfg.setCustomPermissions("publish_stream");
		    
		    config.addProviderConfig("facebook",oauthcfg);
		    manager = new SocialAuthManager();
		    manager.setSocialAuthConfig(config);
		    facebookAuthURL = manager.getAuthenticationUrl("facebook", "https://play.google.com/store/apps/details?id=com.pribevik.floatingapp/twitter_done.html");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			error = true;
		}
		// The return value is unused; the outcome travels through error and facebookAuthURL.
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		super.onPostExecute(result);
		
		boolean err = error;
		if(err)
		{
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
			alertDialogBuilder.setTitle(ctx.getString(R.string.common_error));
			alertDialogBuilder.setMessage(ctx.getString(R.string.main_share_err_facebook));
			alertDialogBuilder.setPositiveButton(ctx.getString(R.string.common_ok),new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			alertDialogBuilder.show();
		}
		else
		{
			BrowserFacebookDialog f = new BrowserFacebookDialog(ctx, facebookAuthURL);
			f.show();
		}	
	}	
}
