/*
 * Implementation for API 11 and up. It turns on pinch zoom with the on-screen zoom buttons hidden,
 * keeps the download notification visible during and after the download, and gives an EditText a
 * custom text-selection action mode. That mode inflates R.menu.main with Select All removed.
 */
package com.pribevik.floatingapp.browser;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.EditText;

import com.pribevik.floatingapp.R;

@SuppressLint("NewApi")
public class AbstractUtilsNew extends AbstractUtils {

	@Override
	public void setZoom(WebView widget) {
		widget.getSettings().setBuiltInZoomControls(true);
		widget.getSettings().setDisplayZoomControls(false);
	}

	@Override
	public void setDownloader(DownloadManager.Request builder) {
		builder.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	}
	class StyleCallback implements ActionMode.Callback {

	    private EditText text = null;

	    public StyleCallback(EditText et) {
	        this.text = et;
	    }

	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.main, menu);
	        // Runs after inflation, so Select All is dropped whichever menu supplied it.
	        menu.removeItem(android.R.id.selectAll);
	        // Returning true lets the action mode start.
	        return true;
	    }

	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        // False tells the framework the menu was not changed.
	        return false;
	    }

	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

	        int start = text.getSelectionStart();
	        int end = text.getSelectionEnd();
	        Spannable str = new SpannableStringBuilder(this.text.getText());

	        return false;
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode mode) {

	    }
	}
	@Override
	public void setCopyPaste(EditText text) {
		Log.e("TEXT", "SELECTION");
		
		text.setCustomSelectionActionModeCallback(new StyleCallback(text));
	}

}
