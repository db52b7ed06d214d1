/*
 * Runs the file chooser in its own window and answers a stored ValueCallback<Uri> with the Uri of
 * the chosen file. registerCallBackValue keeps the callback and the requesting application in two
 * static lists and returns their shared index as a string; getView parses the window's data back
 * into that index to look them up. Picking a file sends its Uri, closes the window and brings the
 * requester forward. destroy sends null if nothing was picked and empties the slot. The remember
 * option and the last folder visited are kept in the "FLOAT" shared preferences.
 */
package com.pribevik.floatingapp.filechooser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.CustomSettings;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.WindowMenu;
import com.pribevik.floatingapp.WindowMenuAction;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

public class FAUploadChooser extends AbstractApplication {
	/**
	 * Slots are only appended, so each keeps the index returned here until both lists are reset.
	 * Example: the first two calls return "0" and "1"; after window "0" closes, values is [null,
	 * second callback] and the next call returns "2".
	 */
	public static String registerCallBackValue(ValueCallback<Uri> value,
			AbstractApplication application) {
		if (values == null) {
			values = new Vector<ValueCallback<Uri>>();
		}
		if (applications == null) {
			applications = new Vector<AbstractApplication>();
		}
		int position = values.size();
		values.add(value);
		applications.add(application);
		return String.valueOf(position);
	}

	/**
	 * Shared by all instances and changed only in registerCallBackValue and destroy, which update
	 * both lists together so that one index addresses both.
	 */
	private static Vector<ValueCallback<Uri>> values = null;
	private static Vector<AbstractApplication> applications = null;

	private Context ctx = null;
	private FAFileChooser fa = null;

	/**
	 * True once a file Uri has been delivered to value.
	 */
	private boolean send = false;
	/**
	 * Whether visited paths are saved and reopened; getView loads it from "UPLOAD_REMEMBER".
	 */
	private boolean isRemember = true;

	private ValueCallback<Uri> value = null;
	private AbstractApplication application = null;

	@Override
	public String getName(Context ctx) {
		return ctx.getString(R.string.tools_files_uploadfile);
	}

	@Override
	public String getCurrentDescription() {
		return ctx.getString(R.string.tools_files_selectfile);
	}

	@Override
	public int getIcon() {
		return R.drawable.ico_filemgr;
	}

	@Override
	public String getInternal() {
		return "upload_file";
	}

	@Override
	public CustomSettings getSettings() {
		return new CustomSettings(230, 300, true);
	}

	@Override
	public int getID() {
		return 1001;
	}

	@Override
	public WindowMenu getContextMenu(Context ctx) {
		WindowMenu cm = new WindowMenu(ctx, this);

		cm.add(new WindowMenuAction(WindowMenuAction.WMA_GO, ctx
				.getString(R.string.context_goto_root)).setTag(0));
		cm.add(new WindowMenuAction(WindowMenuAction.WMA_GO, ctx
				.getString(R.string.context_goto_sdcard)).setTag(1));
		cm.add(new WindowMenuAction(WindowMenuAction.WMA_GO, ctx
				.getString(R.string.context_goto_downloads)).setTag(2));
		cm.add(new WindowMenuAction(WindowMenuAction.WMA_GO, ctx
				.getString(R.string.context_goto_movies)).setTag(3));
		cm.add(new WindowMenuAction(WindowMenuAction.WMA_GO, ctx
				.getString(R.string.context_goto_music)).setTag(4));
		cm.add(new WindowMenuAction(WindowMenuAction.WMA_GO, ctx
				.getString(R.string.context_goto_pictures)).setTag(5));

		cm.add(new WindowMenuAction(WindowMenuAction.WMA_CHECKBOX, ctx
				.getString(R.string.context_remember_path))
				.setEnabled(isRemember).setTag(0));

		return cm;
	}

	@Override
	public void processContextMenu(WindowMenuAction action) {
		// WMA_GO entries move to the folder chosen by tag 0 to 5. Any failure is ignored and the
		// current view stays.
		if (action.getType() == WindowMenuAction.WMA_GO) {
			if (action.getTag() == 0) {
				try {
					fa.changePath("/");
				} catch (Exception e) {
				}
			}

			if (action.getTag() == 1) {
				try {
					fa.changePath(Environment.getExternalStorageDirectory());
				} catch (Exception e) {
				}
			}

			if (action.getTag() == 2) {
				try {
					fa.changePath(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
				} catch (Exception e) {
				}
			}

			if (action.getTag() == 3) {
				try {
					fa.changePath(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
				} catch (Exception e) {
				}
			}

			if (action.getTag() == 4) {
				try {
					fa.changePath(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
				} catch (Exception e) {
				}
			}

			if (action.getTag() == 5) {
				try {
					fa.changePath(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
				} catch (Exception e) {
				}
			}
		}

		if (action.getType() == WindowMenuAction.WMA_CHECKBOX) {
			if (action.getTag() == 0) {
				isRemember = action.getEnabled();
				// All of this window's settings live in the "FLOAT" file.
				ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit()
						.putBoolean("UPLOAD_REMEMBER", isRemember).commit();
			}
		}
	}

	/**
	 * Acts only when getView found a request. Closing without a choice sends null to the callback
	 * and brings the requesting application back to the front.
	 */
	@Override
	public void destroy() {
		if (value != null) {
			if (!send) {
				value.onReceiveValue(null);
				if (application != null) {
					try {
						application.getWindow().bringToFront();
					} catch (Exception e) {
					}
				}
			}
			if (values != null) {
				// The entries are emptied, not removed, so the indexes that other chooser windows
				// still hold keep pointing at their own entries.
				int position = values.indexOf(value);
				values.set(position, null);
				applications.set(position, null);
				// The static lists are cleared once every entry is empty, so indexes start from
				// "0" again.
				if (Collections.frequency(values, null) == values.size()) {
					values = null;
					applications = null;
				}
			}
		}
	}

	@Override
	public View getView(Context ctx) {
		this.ctx = ctx;

		SharedPreferences settings = this.ctx.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		// Both settings are read before the callback below is created, so pathChange uses the
		// stored remember flag.
		isRemember = settings.getBoolean("UPLOAD_REMEMBER", true);
		String path = settings.getString("UPLOAD_PATH", "/");

		// If the window data is not a number, the lists are null or the slot is empty, value and
		// application stay null and picking a file does nothing.
		try {
			int position = Integer.parseInt(getWindowSettings().data);
			value = values.get(position);
			application = applications.get(position);
		} catch (Exception ex) {
		}

		// Only fileSelected and pathChange act here. Every file, media or not, goes through
		// fileSelected in the same way.
		fa = new FAFileChooser(ctx, new FAChooserCallback() {
			public void fileSelected(String path, boolean bIsMedia) {
				if (value != null) {
					// Set before the window closes, so destroy does not also send null.
					send = true;

					value.onReceiveValue(Uri.fromFile(new File(path)));
					closeWindow();

					try {
						application.getWindow().bringToFront();
					} catch (Exception ex) {
					}
				}
			}

			@Override
			public void videoSelected(String path) {
			}

			@Override
			public void imageSelected(String path) {
			}

			@Override
			public void pdfSelected(String path) {
			}

			@Override
			public void audioSelected(String path) {
			}

			@Override
			public void folderSelected(String path) {
			}

			@Override
			public void pathChange(String path) {
				// While remembering is on, every directory opened, including the first one, is
				// written to "UPLOAD_PATH" and becomes the next starting folder.
				if (isRemember) {
					FAUploadChooser.this.ctx
							.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit()
							.putString("UPLOAD_PATH", path).commit();
				}
			}
		});

		// With remembering off, the chooser opens at the root.
		if (!isRemember) {
			path = "/";
		}

		return fa.getView(path);
	}
}
