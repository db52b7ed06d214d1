/*
 * Receives what a file chooser reports: each selected file's path and media kind, a long-pressed
 * folder, and every directory it lists.
 */
package com.pribevik.floatingapp.filechooser;

public interface FAChooserCallback {
	public abstract void audioSelected(String path);
	public abstract void pdfSelected(String path);
	public abstract void videoSelected(String path);
	public abstract void imageSelected(String path);
	public abstract void folderSelected(String path);
	public abstract void fileSelected(String path, boolean bIsMedia);
	public abstract void pathChange(String path);
}
