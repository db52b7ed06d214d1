/*
 * Holds the default window size and flags for a floating app and merges them with saved values in
 * getWS. getWS reads <aid>_width, _height, _x and _y from the FLOAT preferences, where -1 means
 * not saved, lets a saved size overwrite the fields, and copies everything into a new
 * WindowSettings.
 */
package com.pribevik.floatingapp;

import android.content.Context;
import android.content.SharedPreferences;

public class CustomSettings
{
	private int width = 0;
	private int height = 0;
	private int x = -1;
	private int y = -1;
	private boolean resizable = false;
	private boolean fullscreen = false;
	private boolean transparent = false;
	
	public CustomSettings(int width, int height, boolean resizable)
	{
		this.width = width;
		this.height = height;
		this.resizable = resizable;
		
		if(resizable) this.height += 15;
	}
	
	public CustomSettings(int width, int height, boolean resizable, boolean fullscreen, boolean transparent)
	{
		this.width = width;
		this.height = height;
		this.resizable = resizable;
		this.fullscreen = fullscreen;
		this.transparent = transparent;
		
		if(resizable) this.height += 15;
	}
	
	public CustomSettings(boolean resizable)
	{
		this.width = 200;
		this.height = 250;
		this.resizable = resizable;
		
		// A resizable window gets 15 extra height units, so the defaults of 200 by 250 become 200
		// by 265.
		if(resizable) this.height += 15;
	}
	
	public WindowSettings getWS(Context ctx, String aid)
	{
		WindowSettings ws = new WindowSettings();
		
		SharedPreferences stg = ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		
		int w = stg.getInt(aid+"_width", -1);
		int h = stg.getInt(aid+"_height", -1);
		int x = stg.getInt(aid+"_x", -1);
		int y = stg.getInt(aid+"_y", -1);
		
		// The saved size replaces the fields themselves, so later calls keep it even without a
		// stored value.
		if(w != -1) width = w;
		if(h != -1) height = h;
		
		ws.width = width;
		ws.height = height;
		ws.x = x;
		ws.y = y;
		ws.resizable = resizable;
		ws.fullscreen = fullscreen;
		ws.transparent = transparent;

		return ws;
	}
}
