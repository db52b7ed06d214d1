/*
 * Floating form that adds a browser bookmark, with title and URL fields that can be prefilled from
 * the window's data string. Save inserts a row with BOOKMARK = 1 into Browser.BOOKMARKS_URI; on
 * failure a toast appears and the form stays. On success the button turns into a disabled "added"
 * label, each open window whose app reports the internal name "bookmarks" is refreshed at once,
 * and this window closes 2.5 seconds later. The context menu opens the bookmark list app.
 */
package com.pribevik.floatingapp.app28;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.provider.Browser;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.Window;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;
import com.pribevik.floatingapp.texts.TextTools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Application to add a bookmark
 */
public class Application extends AbstractApplication {
	/**
	 * Set by getView and used by processContextMenu and the save handler.
	 */
	private Context ctx = null;

	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.app_addbookmark);
	}

	@Override
	public int getID() {
		return 28;
	}

	@Override
	public void destroy() {

	}

	@Override
	public int getIcon() {
		return R.drawable.ico_bookmarks;
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu menu = new WindowMenu(ctx, this);
		menu.add(new WindowMenuAction(WindowMenuAction.WMA_GO, ctx.getString(R.string.app_bookmarks)));
		return menu;
	}

	@Override
	public void processContextMenu(WindowMenuAction action) {
		// WMA_GO is the action type given in getContextMenu. "bookmarks" matches the getInternal
		// value of the bookmark list application.
		if (action.getType() == WindowMenuAction.WMA_GO) {
			Intent myIntent = new Intent(ctx, FloatingService.class);
			myIntent.putExtra("APPID", "bookmarks");
			ctx.startService(myIntent);
		}
	}

	@Override
	public View getView(Context ctx) {
		this.ctx = ctx;
		LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.app28_main, null);
		final EditText eTitle = (EditText) view.findViewById(R.id.app28_title);
		final EditText eURL = (EditText) view.findViewById(R.id.app28_url);

		final Button bSave = (Button) view.findViewById(R.id.app28_save);

		TextTools.addCopyPaste(eTitle, this, ctx);
		TextTools.addCopyPaste(eURL, this, ctx);

		// The data holds title and URL joined by "~//~~//~" (escaped for the regex):
		// "Home~//~~//~example.org" gives title "Home" and URL "example.org"; with no separator
		// the title is set and indexing the URL throws, which is ignored.
		if (getWindowSettings().data != null) {
			try {
				String[] splitted = getWindowSettings().data.split("\\~\\/\\/\\~\\~\\/\\/\\~");
				eTitle.setText(splitted[0]);
				eURL.setText(splitted[1]);
			} catch (Exception e) {
			}
		}
		bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String title = eTitle.getText().toString();
					String url = eURL.getText().toString();
					if (title == null) {
						title = "";
					}
					if (url == null) {
						url = "";
					}
					if (!(url.startsWith("http://") || url.startsWith("https://"))) {
						url = "http://" + url;
					}
					ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
					list.add(ContentProviderOperation.newInsert(Browser.BOOKMARKS_URI).withValue(Browser.BookmarkColumns.BOOKMARK, 1).withValue(Browser.BookmarkColumns.TITLE, title).withValue(Browser.BookmarkColumns.URL, url).build());

					// The batch goes to the provider named by the bookmarks URI's authority.
					ctx.getContentResolver().applyBatch(Browser.BOOKMARKS_URI.getAuthority(), list);
				} catch (Exception e) {
					// A failed insert says so and keeps the window open to try again.
					e.printStackTrace();
					Toast.makeText(ctx, ctx.getString(R.string.common_error), Toast.LENGTH_LONG).show();
					return;
				}
				WindowManager mWindowManager = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE));
				DisplayMetrics dm = new DisplayMetrics();
				// Padding is given in dp and scaled by density, so at density 2.0 it is 18, 10, 18
				// and 14 pixels.
				mWindowManager.getDefaultDisplay().getMetrics(dm);
				bSave.setBackgroundResource(R.drawable.button_common_pressed);
				bSave.setText(ctx.getString(R.string.app_addbookmark_added));
				// The disabled button keeps a second tap from inserting the bookmark again while
				// the window waits to close.
				bSave.setClickable(false);
				bSave.setFocusable(false);
				bSave.setPadding((int) (9 * dm.density), (int) (5 * dm.density), (int) (9 * dm.density), (int) (7 * dm.density));
				// The Timer runs on its own thread, so closeWindow is posted back to the button's
				// UI thread after 2500 ms.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						bSave.post(new Runnable() {
							@Override
							public void run() {
								closeWindow();
							}
						});
					}
				}, 2500);
				// The cast assumes every app reporting "bookmarks" is the bookmark list
				// Application.
				for (Window window : Window.windows) {
					// open bookmark windows are refreshed
					if (window.ws.aplication.getInternal().equals("bookmarks")) {
						((com.pribevik.floatingapp.app27.Application) window.ws.aplication).refreshBookmarks();
					}
				}
			}
		});
		return view;
	}

	@Override
	public String getInternal() {
		// The bookmark list's context menu starts this app by this value.
		return "addbookmark";
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(220, 110, false);
	}
}
