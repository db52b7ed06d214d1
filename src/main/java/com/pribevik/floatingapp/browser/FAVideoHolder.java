/*
 * Mutable holder pairing a VideoView with its WebChromeClient callback; the one-argument set
 * replaces only the video and keeps the earlier callback.
 */
package com.pribevik.floatingapp.browser;

import android.webkit.WebChromeClient;
import android.widget.VideoView;

public class FAVideoHolder {
	VideoView value = null;
	WebChromeClient.CustomViewCallback callback = null;
	
	public VideoView getVideo() {
		return this.value;
	}
	
	public WebChromeClient.CustomViewCallback getCallback() {
		return this.callback;
	}
	
	public void set(VideoView value, WebChromeClient.CustomViewCallback callback) {
		this.value = value;
		this.callback = callback;
	}

	public void set(VideoView value) {
		this.value = value;
	}
}
