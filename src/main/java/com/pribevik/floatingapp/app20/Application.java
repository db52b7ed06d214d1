/*
 * Runs a file browser in a floating window around an FAFileChooser built in getView. getView must
 * run before any menu action, because both use the context and chooser it stores. The chooser
 * reports folder changes, which become the window description and, when remembering is on, the
 * saved start path. Chosen audio, video, image and PDF files are handed to the matching floating
 * app through FloatingService, and this window then closes. The remember and open-any toggles and
 * the last path persist in the "FLOAT" shared preferences, opened in multi-process mode, so
 * getView reads them back in later windows.
 */
package com.pribevik.floatingapp.app20;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.Window;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.filechooser.FAChooserCallback;
import com.pribevik.floatingapp.filechooser.FAFileChooser;

public class Application extends AbstractApplication {

	/**
	 * Current folder reported by the chooser; it stays null until the first path change.
	 */
	private String path = null;
	private boolean isRemember = true;
	private boolean isOpenAny = false;
	private FAFileChooser fa = null;
	private Context ctx = null;

	@Override
	public String getName(Context c) { return c.getString(R.string.app_filebrowser);	}

	@Override
	public WindowMenu getContextMenu(Context c) {
		WindowMenu wm = new WindowMenu(c,this);

		wm.add(new WindowMenuAction(WindowMenuAction.WMA_GO,c.getString(R.string.context_goto_root)).setTag(0));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_GO,c.getString(R.string.context_goto_sdcard)).setTag(1));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_GO,c.getString(R.string.context_goto_downloads)).setTag(2));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_GO,c.getString(R.string.context_goto_movies)).setTag(3));
    	wm.add(new WindowMenuAction(WindowMenuAction.WMA_GO,c.getString(R.string.context_goto_music)).setTag(4));
    	wm.add(new WindowMenuAction(WindowMenuAction.WMA_GO,c.getString(R.string.context_goto_pictures)).setTag(5));    	
    	
		// Checkbox tag 0 is remember path and tag 1 is open any file, while GO tags 0 to 5 pick
		// the target folder in processContextMenu.
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX,c.getString(R.string.context_remember_path)).setEnabled(isRemember).setTag(0));
		wm.add(new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX,c.getString(R.string.context_open_any_file)).setEnabled(isOpenAny).setTag(1));

		wm.addWindowSet();
		
		return wm;
	}

	@Override
	public void processContextMenu(WindowMenuAction action) {
		if (action.getType() == WindowMenuAction.WMA_GO) {
			// Each jump is wrapped in its own try block that drops any exception, including one
			// from a null chooser before getView has run.
			if (action.getTag() == 0) try { fa.changePath("/"); } catch(Exception e) { }
			if (action.getTag() == 1) try { fa.changePath(Environment.getExternalStorageDirectory()); } catch(Exception e) { }
			if (action.getTag() == 2) try { fa.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)); } catch(Exception e) { }
			if (action.getTag() == 3) try { fa.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)); } catch(Exception e) { }
			if (action.getTag() == 4) try { fa.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)); } catch(Exception e) { }
			if (action.getTag() == 5) try { fa.changePath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)); } catch(Exception e) { }
		}
		if (action.getType() == WindowMenuAction.WMA_CHECKBOX) {
			if (action.getTag() == 0) {
				isRemember = action.getEnabled();
				// The toggle is written to preferences at once with commit, so a later getView
				// reads the new value back.
				ctx.getSharedPreferences("FLOAT",Context.MODE_MULTI_PROCESS).edit().putBoolean("FILEMGR_REMEMBER", isRemember).commit();
			}
			if (action.getTag() == 1) {
				isOpenAny = action.getEnabled();
				ctx.getSharedPreferences("FLOAT",Context.MODE_MULTI_PROCESS).edit().putBoolean("FILEMGR_OPENANY", isOpenAny).commit();
			}
		}
	}

	@Override
	public String getCurrentDescription() { return path; }

	@Override
	public void destroy() { }

	@Override
	public int getIcon() { return R.drawable.ico_filemgr; }

	@Override
	public String getInternal() {
		return "file_browser";
	}	

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(220,300,true);
	}

	@Override
	public int getID() {
		return 20;
	}

	@Override
	public View getView(Context c) {

		ctx = c;
		SharedPreferences prefs = ctx.getSharedPreferences("FLOAT",Context.MODE_MULTI_PROCESS);
		// Defaults when nothing is saved are remember on, open-any off and start path "/".
		isRemember = prefs.getBoolean("FILEMGR_REMEMBER", true);
		isOpenAny = prefs.getBoolean("FILEMGR_OPENANY", false);
		String p = prefs.getString("FILEMGR_PATH", "/");

		// Inside the callback, the pathChange parameter shadows the path field, so the field is
		// reached through this saved reference.
		final Application inst = this;
		fa = new FAFileChooser(c, new FAChooserCallback() {

			public void audioSelected(String file) {
				// Each media callback hands the file to a floating app named by APPID through
				// FloatingService, then closes this file window.
				Intent i = new Intent(ctx , com.pribevik.floatingapp.FloatingService.class);
				i.putExtra("APPID", "music_player");
				i.putExtra("APPDATA", file);
				ctx.startService(i);
				closeWindow();
			}

			public void videoSelected(String file) {
				Intent i = new Intent(ctx , com.pribevik.floatingapp.FloatingService.class);
				i.putExtra("APPID", "video_player");
				i.putExtra("APPDATA", file);
				ctx.startService(i);
				closeWindow();
			}

			public void imageSelected(String file) {
				Intent i = new Intent(ctx , com.pribevik.floatingapp.FloatingService.class);
				i.putExtra("APPID", "image_viewer");
				i.putExtra("APPDATA", file);
				ctx.startService(i);
				closeWindow();
			}

			public void pdfSelected(String file) {
				Intent i = new Intent(ctx , com.pribevik.floatingapp.FloatingService.class);
				i.putExtra("APPID", "pdfviewer");
				i.putExtra("APPDATA", file);
				ctx.startService(i);
				closeWindow();
			}

			public void pathChange(String path) {
				// The path is saved only while remembering is on; the field update and window
				// refresh happen either way.
				if (isRemember == true) ctx.getSharedPreferences("FLOAT",Context.MODE_MULTI_PROCESS).edit().putString("FILEMGR_PATH", path).commit();
				inst.path = path;
				Window.refreshActives();
			}

			public void fileSelected(String file, boolean bIsMedia) {
				// Files that no floating viewer takes go to an outside viewer only when open-any is
				// on. Otherwise the selection does nothing.
				if (isOpenAny == true && bIsMedia == false) {
					Intent i = new Intent(ctx , com.pribevik.floatingapp.QuickLaunchViewFile.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("file", file);
					ctx.startActivity(i);
					closeWindow();
				}
			}

			public void folderSelected(String path) { }
			
		});

		// With remembering off, the saved path is ignored and browsing starts at root. A stored
		// "/sdcard/Music" is used only when isRemember is true.
		return fa.getView(isRemember == true ? p:"/");
		
	}
	
}
