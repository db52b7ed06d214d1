/*
 * An application-list entry with only a name, an icon and one of the FAKE_ type codes, with no
 * view, settings or real ID. getIsFake reports true, getInternal prefixes the name with fake_,
 * getID returns -1, and destroy does nothing.
 */
package com.pribevik.floatingapp;

import android.content.Context;
import android.view.View;

public class FakeApplication extends AbstractApplication
{
	public static final int FAKE_PAID = 0;
	public static final int FAKE_TWITTER = 1;
	public static final int FAKE_FACEBOOK = 2;
	
	private String name = null;
	private int icon = 0;
	private int type = 0;
	
	public FakeApplication(String name, int icon, int type)
	{
		this.name = name;
		this.icon = icon;
		this.type = type;
	}
	
	public boolean getIsFake() 
	{
		return true;
	}

	public String getName(Context ctx) 
	{
		return name;
	}
	
	public String getInternal()
	{
		return "fake_" + name;
	}

	public int getIcon() 
	{
		return icon;
	}

	public View getView(Context ctx) 
	{
		return null;
	}
	
	public CustomSettings getSettings() 
	{
		return null;
	}

	public int getID() 
	{
		return -1;
	}

	public void destroy() 
	{
	}
	
	public int getType()
	{
		return this.type;
	}

}
