/*
 * Shows a directory as a list in which tapping a folder or the ".." entry opens it and tapping a
 * file reports it through an FAChooserCallback. getView builds the ListView and must run before
 * changePath or onItemClick, because both put a new adapter on that same list. Each adapter takes
 * its rows from getFiles and then sorts them. getFiles reports the new path to the callback and
 * wraps each entry in a FileSystemItem, which sets the entry's kind and marks hidden or unreadable
 * entries so they are left out.
 */
package com.pribevik.floatingapp.filechooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevik.floatingapp.R;

import java.io.File;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class FAFileChooser {
	private Context ctx = null;
	private ListView list = null;

	private FAChooserCallback callback = null;

	public FAFileChooser(Context ctx, FAChooserCallback callback) {
		this.ctx = ctx;
		this.callback = callback;
	}

	/**
	 * Reports the path to the callback first, then lists it. A ".." entry for the parent is added
	 * unless the path has no parent, so "/" gets none. If listFiles returns null, as for an
	 * unreadable path or a plain file, only that entry is returned.
	 */
	public List<FileSystemItem> getFiles(String path) {
		callback.pathChange(path);
		File f = new File(path);

		List<FileSystemItem> items = new LinkedList<FileSystemItem>();

		if (f.getParent() != null) {
			items.add(new FileSystemItem("..", f.getParentFile()));
		}

		File[] files = f.listFiles();
		if (files != null) {
			for (File file : files) {
				FileSystemItem fsi = new FileSystemItem(file);
				if (fsi.isValid()) {
					items.add(fsi);
				}
			}
		}
		return items;
	}

	public View getView(String path) {
		// The field is set before the adapter is built because the adapter's constructor runs
		// sort, which calls setSelection on this list.
		list = new ListView(ctx);
		list.setDivider(null);
		list.setBackgroundColor(ctx.getResources().getColor(
				R.color.window_content));
		BaseAdapter ba = new FileSystemAdapter(ctx, path);
		list.setAdapter(ba);

		return list;
	}

	/**
	 * Both overloads build a new adapter, so the directory is listed and sorted again.
	 */
	public void changePath(String path) {
		BaseAdapter ba = new FileSystemAdapter(ctx, path);
		list.setAdapter(ba);
	}

	public void changePath(File f) {
		BaseAdapter ba = new FileSystemAdapter(ctx, f.getAbsolutePath());
		list.setAdapter(ba);
	}

	private class FileSystemAdapter extends ArrayAdapter<FileSystemItem> {
		public FileSystemAdapter(Context context, String path) {
			super(context, android.R.layout.simple_list_item_1, getFiles(path));
			this.sort();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final FileSystemItem item = getItem(position);
			// A recycled row still has the icon and listeners of the item it showed before, so all
			// of them are set again below.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.app1_oneapp, null);
			}

			v.findViewById(R.id.app1_favourite).setVisibility(android.view.View.GONE);

			((TextView) v.findViewById(R.id.app1_name)).setText(item.getName());

			ImageView iv = (ImageView) v.findViewById(R.id.app1_icon);

			// Starts from the generic file icon. Each later match overwrites it, so a name flagged
			// as more than one kind shows the icon of the last check.
			iv.setImageResource(R.drawable.file_file);

			// Folder
			if (item.isDirectory()) {
				iv.setImageResource(R.drawable.file_folder);
			}

			// Up
			if (item.isUp()) {
				iv.setImageResource(R.drawable.file_up);
			}

			// Video
			if (item.isVideo()) {
				iv.setImageResource(R.drawable.file_video);
			}

			// Image
			if (item.isImage()) {
				iv.setImageResource(R.drawable.file_image);
			}

			// PDF
			if (item.isPdf()) {
				iv.setImageResource(R.drawable.file_pdf);
			}

			// AUDIO
			if (item.isAudio()) {
				iv.setImageResource(R.drawable.file_audio);
			}

			// A long press on a folder reports its canonical path. Other rows get a listener that
			// returns false, so the press is not consumed and a folder listener left on a recycled
			// row is replaced.
			if (item.isDirectory()) {
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						callback.folderSelected(item.getCanonical());
						return true;
					}
				});
			} else {
				v.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return false;
					}
				});
			}

			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onItemClick(item);
				}
			});

			return v;
		}

		private void sort() {
			// Up entry first, then folders, then files, each by name ignoring case
			TreeSet<FileSystemItem> fileTree = new TreeSet<FileSystemItem>(
					new Comparator<FileSystemItem>() {
						@Override
						public int compare(FileSystemItem f1, FileSystemItem f2) {
							if (f1.isUp()) {
								return -1;
							}
							if (f2.isUp()) {
								return 1;
							}
							if (f1.isDirectory() && !f2.isDirectory()) {
								return -1;
							}
							if (!f1.isDirectory() && f2.isDirectory()) {
								return 1;
							}
							// Names that differ only in case are ordered by the exact name, so the
							// TreeSet keeps both.
							int c = f1.getName()
									.toLowerCase()
									.compareTo(f2.getName().toLowerCase());
							return c != 0 ? c : f1.getName().compareTo(f2.getName());
						}

					});

			// The items are copied into the ordered set and written back in its order. Example:
			// "..", file "b", file "A" and folder "z" come out as "..", "z", "A", "b".
			for (int i = 0; i < getCount(); i++) {
				fileTree.add(getItem(i));
			}

			notifyDataSetChanged();

			this.clear();

			for (FileSystemItem file : fileTree) {
				this.add(file);
			}

			notifyDataSetInvalidated();

			list.setSelection(0);
		}
	}

	/**
	 * Folders and the ".." entry, which is not flagged as a directory, open in place. Any other
	 * item fires its kind-specific callbacks and then fileSelected, whose flag is true if any kind
	 * matched. Example: "clip.mp4" calls videoSelected and then fileSelected(path, true), while
	 * "notes.txt" calls only fileSelected(path, false).
	 */
	public void onItemClick(FileSystemItem item) {
		if (item.isDirectory() || item.isUp()) {
			BaseAdapter ba = new FileSystemAdapter(ctx, item.getCanonical());
			list.setAdapter(ba);
		} else {

			if (item.isVideo()) {
				callback.videoSelected(item.getCanonical());
			}

			if (item.isImage()) {
				callback.imageSelected(item.getCanonical());
			}

			if (item.isPdf()) {
				callback.pdfSelected(item.getCanonical());
			}

			if (item.isAudio()) {
				callback.audioSelected(item.getCanonical());
			}

			callback.fileSelected(item.getCanonical(), item.isVideo()
					| item.isImage() | item.isPdf() | item.isAudio());
		}
	}

	/**
	 * One listed entry with its display name, canonical path and kind flags, all fixed when it is
	 * built.
	 */
	private class FileSystemItem {
		private String name = null;
		private String canonical = null;

		private boolean isDirectory = false;
		private boolean isUp = false;
		private boolean isValid = true;

		private boolean isVideo = false;
		private boolean isImage = false;
		private boolean isAudio = false;
		private boolean isPdf = false;

		public FileSystemItem(File file) {
			this.name = file.getName();

			// If the canonical path cannot be resolved, canonical stays null, and navigation and
			// the callbacks receive that null.
			try {
				this.canonical = file.getCanonicalPath();
			} catch (Exception e) {
			}

			isDirectory = file.isDirectory();

			// A directory whose contents cannot be listed, or whose name starts with a dot, is
			// left out by getFiles.
			if (isDirectory) {
				if (file.listFiles() == null) {
					this.isValid = false;
				}
				if (isValid && file.getName().toLowerCase().startsWith(".")) {
					isValid = false;
				}
			} else {
				// Matching uses the lower-cased name, so "CLIP.MP4" counts as video.
				String filename = file.getName().toLowerCase();

				if (filename.startsWith(".")) {
					isValid = false;
				}

				if (filename.endsWith(".3gp")) {
					isVideo = true;
				}
				if (filename.endsWith(".mp4")) {
					isVideo = true;
				}
				if (filename.endsWith(".webm")) {
					isVideo = true;
				}
				if (filename.endsWith(".mkv")) {
					isVideo = true;
				}

				if (filename.endsWith(".jpg")) {
					isImage = true;
				}
				if (filename.endsWith(".jpeg")) {
					isImage = true;
				}
				if (filename.endsWith(".png")) {
					isImage = true;
				}
				if (filename.endsWith(".gif")) {
					isImage = true;
				}
				if (filename.endsWith(".bmp")) {
					isImage = true;
				}
				if (filename.endsWith(".webp")) {
					isImage = true;
				}

				if (filename.endsWith(".pdf")) {
					isPdf = true;
				}

				if (filename.endsWith(".aac")) {
					isAudio = true;
				}
				if (filename.endsWith(".ts")) {
					isAudio = true;
				}
				if (filename.endsWith(".flac")) {
					isAudio = true;
				}
				if (filename.endsWith(".mp3")) {
					isAudio = true;
				}
				if (filename.endsWith(".mid")) {
					isAudio = true;
				}
				if (filename.endsWith(".ogg")) {
					isAudio = true;
				}
				if (filename.endsWith(".wav")) {
					isAudio = true;
				}
			}
		}

		/**
		 * Builds the ".." entry from the parent's canonical path. It is flagged as up rather than
		 * as a directory, so sort puts it first and its row gets the up icon.
		 */
		public FileSystemItem(String name, File file) {
			this.name = name;

			try {
				this.canonical = file.getCanonicalPath();
			} catch (Exception e) {
			}

			isDirectory = false;
			isUp = true;
		}

		public String getName() {
			return name;
		}

		public String getCanonical() {
			return canonical;
		}

		public boolean isDirectory() {
			return isDirectory;
		}

		public boolean isUp() {
			return isUp;
		}

		public boolean isValid() {
			return isValid;
		}

		public boolean isVideo() {
			return isVideo;
		}

		public boolean isImage() {
			return isImage;
		}

		public boolean isAudio() {
			return isAudio;
		}

		public boolean isPdf() {
			return isPdf;
		}
	}
}
