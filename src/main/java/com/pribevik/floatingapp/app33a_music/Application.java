/*
 * Shows a file chooser in a floating dialog for adding music to the player window passed to the
 * constructor. getView reads the remember flag and the last folder from the "FLOAT" preferences
 * and opens the chooser there, or at the root when remembering is off. Picking an audio file or a
 * folder hands its path to the player and closes this window; destroy then detaches the dialog
 * from the player's window. The context menu jumps to common folders and toggles whether the
 * browsed path is saved.
 */
package com.pribevik.floatingapp.app33a_music;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.filechooser.FAChooserCallback;
import com.pribevik.floatingapp.filechooser.FAFileChooser;

public class Application extends AbstractApplication {
	/**
	 * Player that receives picked paths and whose window hosts this dialog; destroy and both pick
	 * handlers dereference it, so it must not be null.
	 */
	private com.pribevik.floatingapp.app33_music.Application callback=null;
	private FAFileChooser fa=null;
	/**
	 * Set only by getView; getCurrentDescription and processContextMenu read it, so they rely on
	 * getView having run first.
	 */
	private Context ctx=null;
	/**
	 * Defaults to true, then is loaded from preferences in getView and changed by the remember
	 * checkbox.
	 */
	private boolean isRemember=true;
	
	public Application(com.pribevik.floatingapp.app33_music.Application call) {callback=call;}
	
	@Override
	public String getName(Context ctx) {return ctx.getString(R.string.app_music_add_tracks);}
	@Override
	public String getCurrentDescription() {return(ctx.getString(R.string.app_music_select_tracks));}
	@Override
	public int getID() {return(33);}
	@Override
	public String getInternal() {return("music_selector");}

	@Override
	public CustomSettings getSettings() {return(new CustomSettings(200,290,true));}
	@Override
	public int getIcon() {return(R.drawable.ico_music);}
	@Override
	public boolean getIsMinimize() {return(false);}
	@Override
	public void destroy() {
		// Detaches this chooser from the player window, then redraws that window.
		callback.getWindow().setDialog(null);
		callback.getWindow().windowRefresh();
	}
	
	@Override
	public View getView(Context ctx) {
		this.ctx=ctx;
		SharedPreferences pref=ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		isRemember=pref.getBoolean("MUSIC_REMEMBER", true);
		// Falls back to the root when no path has been stored yet.
		String path=pref.getString("MUSIC_PATH", "/");
		// Only folder and audio picks act; video, image, PDF and other file picks are ignored.
		fa=new FAFileChooser(ctx,new FAChooserCallback() {
			@Override
			public void videoSelected(String path) {}
			@Override
			public void imageSelected(String path) {}
			@Override
			public void pdfSelected(String path) {}
			@Override
			public void fileSelected(String filename, boolean bIsMedia) {}
			@Override
			public void folderSelected(String path) {callback.addFolder(path); closeWindow();}
			@Override
			public void audioSelected(String path) {callback.addFile(path); closeWindow();}
			// Each browse step is committed while remembering is on, so the next getView reopens
			// the chooser at the last folder visited.
			@Override
			public void pathChange(String newPath) {if (isRemember) Application.this.ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().putString("MUSIC_PATH", newPath).commit();}
		});
		LayoutInflater lInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v=lInflater.inflate(R.layout.app33a_layout, null);
		LinearLayout ll=(LinearLayout)v.findViewById(R.id.app33a_list);
		ll.addView(fa.getView(isRemember?path:"/"));
		return(v);
		
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu m=new WindowMenu(ctx,this);
		// WMA_GO entries are shortcuts. Tags 0, 1, 2 and 4 select the targets handled in
		// processContextMenu.
		m.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.context_goto_root)).setTag(0));
		m.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.context_goto_sdcard)).setTag(1));
		m.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.context_goto_downloads)).setTag(2));
		m.add(new WindowMenuAction(WindowMenuAction.WMA_GO,ctx.getString(R.string.context_goto_music)).setTag(4));
		// WMA_CHECKBOX is the remember toggle. It starts in the current isRemember state.
		m.add(new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX,ctx.getString(R.string.context_remember_path)).setEnabled(isRemember).setTag(0));
		return(m);
	}
	@Override
	public void processContextMenu(WindowMenuAction menu) {
		if (menu.getType()==WindowMenuAction.WMA_GO) {
			// A failing change of folder is swallowed, leaving the chooser where it was.
			if (menu.getTag()==0) try {fa.changePath("/");} catch (Exception ex) {}
			if (menu.getTag()==1) try {fa.changePath(Environment.getExternalStorageDirectory());} catch (Exception ex) {}
			if (menu.getTag()==2) try {fa.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));} catch (Exception ex) {}
			if (menu.getTag()==4) try {fa.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));} catch (Exception ex) {}
		}
		if (menu.getType()==WindowMenuAction.WMA_CHECKBOX) {
			if (menu.getTag()==0) {
				// The checkbox state comes from getEnabled and is committed at once, so pathChange
				// and later getView calls follow it; turning it off keeps MUSIC_PATH, so turning
				// it back on returns there.
				isRemember=menu.getEnabled();
				ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().putBoolean("MUSIC_REMEMBER", isRemember).commit();
			}
		}
	}

}
