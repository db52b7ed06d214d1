/*
 * Holds one list entry with a name, an icon, one of three TYPE_ codes and an internal id whose
 * enabled flag is kept in the given preferences under FLOATM_<internal>. The constructor reads the
 * flag, defaulting to false, and setEnabled updates the field and commits the new value
 * synchronously.
 */
package com.pribevik.floatingapp;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

public class FMListItem
{
	public static final int TYPE_APP = 0;
	public static final int TYPE_SPECIAL = 1;
	public static final int TYPE_NAPP = 2;
	
	private String internal = null;
	private String name = "";
	private boolean enabled = false;
	private Drawable icon = null;
	private int type = TYPE_APP;
	private SharedPreferences sp = null;
	
	public FMListItem(String internal, String name, SharedPreferences sp, Drawable icon, int type)
	{
		this.name = name;
		this.icon = icon;
		this.internal = internal;
		this.sp = sp;
		this.type = type;
		
    	enabled = sp.getBoolean("FLOATM_"+this.internal, false);
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getInternal()
	{
		return internal;
	}
	
	public boolean getEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		sp.edit().putBoolean("FLOATM_" + internal, this.enabled).commit();
	}
	
	public Drawable getIcon()
	{
		return icon;
	}
	
	public int getType()
	{
		return type;
	}
}
