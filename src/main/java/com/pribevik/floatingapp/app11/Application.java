/*
 * Builds a one-field search box that sends its text as a Google search to a separate floating
 * browser window. `getView` stores the context and the field; `getCurrentDescription` reads both,
 * so it must only be called after `getView`. Each key press calls `Window.refreshActives`. When
 * the keyboard's action key is pressed, the text is URL-encoded into a search address and passed
 * to `FloatingService` tagged for the "browser" app. The keyboard is then hidden and this window
 * closed, even if starting the service failed.
 */
package com.pribevik.floatingapp.app11;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.Window;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.texts.TextTools;

import java.net.URLEncoder;

public class Application extends AbstractApplication {
	/**
	 * Both fields stay null until `getView` runs; the editor listener and `getCurrentDescription`
	 * depend on them.
	 */
	private EditText field = null;
	private Context ctx = null;
	
	@Override
	public int getID() {
		return 11;
	}
	
	@Override
	public String getInternal() {
		return "google";
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_google;
	}

	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_google);
	}
	
	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(200, 74, false);
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) {
		return new WindowMenu(ctx, this);
	}

	@Override
	public String getCurrentDescription() {
		// Joins the localized label, a colon and a space, then whatever the field holds at the
		// moment of the call.
		return ctx.getString(R.string.app_google) + ": " + field.getText().toString();
	}

	@Override
	public View getView(Context ctx) {
		this.ctx = ctx;
		
		LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.app11_google, null);
		
		field = (EditText) view.findViewById(R.id.app11_searchField);
		
		TextTools.addCopyPaste(field, this, ctx);
		
		field.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View keyView, int keyCode, KeyEvent keyEvent) {
				Window.refreshActives();
				// Returning false leaves the key event unconsumed, so the `EditText` still handles
				// the key normally and the refresh is only a side effect.
				return false;
			}
		});
		
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	try {	    
			    	Intent intent = new Intent(ctx, FloatingService.class);
			    	intent.putExtra("APPID", "browser");
			    	// `URLEncoder` form-encodes the query, so "a b&c" becomes "a+b%26c" and spaces
			    	// or ampersands cannot break the q parameter.
			    	intent.putExtra("APPDATA", "http://www.google.com/search?q=" + URLEncoder.encode(field.getText().toString(), "UTF-8"));
					ctx.startService(intent);
		    	} catch (Exception e) {
		    		// Reached if encoding or `startService` throws; after the toast, the keyboard
		    		// is still hidden and the window still closed below.
		    		Toast.makeText(ctx, ctx.getString(R.string.app_wikipedia_error), Toast.LENGTH_LONG).show();
		    	}
		    	
		    	InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		    	// `HIDE_NOT_ALWAYS` hides the keyboard unless it was shown with `SHOW_FORCED`.
		    	imm.hideSoftInputFromWindow(field.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    	
		    	closeWindow();
		    	
		        // Consuming the action stops the editor's default handling of the key, such as
		        // moving focus to the next field.
		        return true; // return true, if the event is handled
		    }
		});
		
		return view;
	}

	@Override
	public void destroy() {
		
	}
}
