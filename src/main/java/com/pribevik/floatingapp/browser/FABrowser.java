/*
 * Builds an in-app browser view around a WebView and replaces the platform's dialogs, select
 * menus, file choosing and fullscreen video with panels drawn inside the same layout.
 * getBrowserView inflates the full or lite layout, configures the WebView and wires clients that
 * hide the WebView and back button while a sibling panel (error, alert, confirm, prompt, select
 * list, video) is shown, then restore them when it closes. Fullscreen video goes from
 * onShowCustomView to onShowCustomViewImpl, which plays the page's stream in its own VideoView.
 * onHideCustomViewImpl, the overlay's close button and destroyBrowserView all tear that down
 * through the shared FAVideoHolder and the static videoIsPlaying flag. destroyBrowserView must be
 * the last call on a view, since it destroys the WebView.
 */
package com.pribevik.floatingapp.browser;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pribevik.floatingapp.AbstractApplication;
import com.pribevik.floatingapp.FloatingService;
import com.pribevik.floatingapp.R;
import com.pribevik.floatingapp.filechooser.FAUploadChooser;
import com.pribevik.floatingapp.texts.TextTools;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class FABrowser {
	/**
	 * Process-wide flag shared by every browser view built here, so only one overlay video can
	 * play at a time; it is set when an overlay opens and cleared by the close button,
	 * onHideCustomViewImpl and destroyBrowserView.
	 */
	private static boolean videoIsPlaying = false;
	/**
	 * Setting full picks the layout with a URL bar; otherwise the lite layout is used, whose
	 * indeterminate bar hides the page until its first load finishes. hasButtons wires back and
	 * reload. A non-null newUrl is loaded at the end. A non-null callback may veto in-place loads
	 * and receives titles and minimize requests.
	 */
	public static View getBrowserView(final Context context, final AbstractApplication application, final boolean full, final boolean hasButtons, String newUrl, final FACallback callback, String callerId) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View browserView;
		final boolean isLite;
		// isLite is always the opposite of full; the two flags pick different optional views
		// below.
		if(!full) {
			isLite = true;
			browserView = inflater.inflate(R.layout.browser_lite, null);
		} else {
			isLite = false;
			browserView = inflater.inflate(R.layout.browser_full, null);
		}

		//Structure
		final WebView webView = (WebView) browserView.findViewById(R.id.browser_webView);
		final ProgressBar progressBar = (ProgressBar) browserView.findViewById(R.id.browser_progressBar);
		// There is one holder per browser view; the chrome client's show and hide handlers both
		// work on it, and it is registered through application.registerOnDestroy.
		final FAVideoHolder videoHolder = new FAVideoHolder();
		application.registerOnDestroy(videoHolder);

		//Header
		EditText urlBar = null;
		// Only the full layout has a URL bar, so urlBar stays null in lite mode; onReceivedError
		// shows its error panel only when this is null.
		if(full) {
			urlBar = (EditText) browserView.findViewById(R.id.browser_urlField);
			TextTools.addCopyPaste(urlBar, application, context);
		}

		//Hasbuttons
		ImageButton backButton = null;
		ImageButton reloadButton = null;
		if(hasButtons == true) {
			backButton = (ImageButton) browserView.findViewById(R.id.browser_backButton);
			reloadButton = (ImageButton) browserView.findViewById(R.id.browser_reloadButton);
		}
		
		//Infibar
		ProgressBar infiBar = null;
		// The indeterminate bar exists only in the lite layout; onPageFinished uses its visibility
		// to decide when the page is first shown.
		if(isLite) {
			infiBar = (ProgressBar) browserView.findViewById(R.id.browser_infiBar);
		}
		
		//WebView Config
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setSaveFormData(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		AbstractUtilsHelper.setWebViewDisplayZoom(webView);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setSupportMultipleWindows(false);
		// Before API 17 every public method of a bridge object, getClass() included, is open to
		// the page's scripts, so the bridge is only handed to platforms that expose annotated
		// methods alone.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) webView.addJavascriptInterface(new FAInt(context), "FA");
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setDomStorageEnabled(true);
		// Every new browser view starts with the WebView cache cleared, disk files included.
		webView.clearCache(true);
		// Overview mode (page zoomed out to fit its width) is on for every start URL except the
		// welcome URL, and also when no URL is given.
		if(newUrl != null) {
			if(!newUrl.equals(context.getString(R.string.welcome_url))) {
				webView.getSettings().setLoadWithOverviewMode(true);
			}
		} else {
			webView.getSettings().setLoadWithOverviewMode(true);
		}
		webView.setDownloadListener(new DownloadListener() {		
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				//Start downloading file
				try {
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
					int slash = url.lastIndexOf('/');
					String fileName = url;
					if(slash != -1) {
						fileName = url.substring(slash + 1);
					}
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
					// If the public Downloads directory can't be used, the exception is swallowed
					// and the request keeps DownloadManager's default destination.
					try {
						Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
					} catch(Exception e) {
					}
					AbstractUtilsHelper.setDownloader(request);
					((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		// These are final copies so the anonymous clients below can capture them; each is null
		// when its view is absent from the chosen layout or button set.
		final EditText urlField = urlBar;
		final ProgressBar infiBarView = infiBar;
		final ImageButton backButtonView = backButton;
		webView.setWebViewClient(new WebViewClient() {
			// This always returns true, so the WebView never navigates on its own. Web,
			// javascript: and about URLs load here unless callback.canLoadURL refuses, in which
			// case nothing happens. Every other scheme, e.g. mailto:, goes to an app chooser.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		if(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://") || url.toLowerCase().startsWith("javascript:") || url.toLowerCase().startsWith("about")) {
        			if(callback == null) {
                		view.loadUrl(url);
        			} else {
        				if(callback.canLoadURL(context, url)) {
        					view.loadUrl(url);
        				}
        			}
            	} else {
            		//Open in another app and minimize
            		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		// NEW_TASK is set on both intents because context need not be an Activity, and
            		// starting an activity from a non-Activity context requires that flag.
            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		Intent window = Intent.createChooser(intent, context.getString(R.string.common_openwith));
            		window.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		context.startActivity(window);
            		if(callback != null) callback.minimize();
            	}
                return true;
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A load after an error shows the page again once it has loaded, as the first load does
				if(webView.getTag() != null) {
					webView.setTag(null);
					browserView.findViewById(R.id.browser_error).setVisibility(View.GONE);
					if(infiBarView != null) infiBarView.setVisibility(View.VISIBLE);
					if(backButtonView != null) backButtonView.setVisibility(View.VISIBLE);
				}
			}

			public void onPageFinished(WebView view, String url) {
	        	super.onPageFinished(view, url);
	        	// Every 100 ms the script re-attaches a mousedown handler to each select, so
	        	// selects added later are covered. Clearing the previous interval first keeps
	        	// repeated loads from stacking timers; var hoisting makes the first check see
	        	// undefined instead of failing. A press serializes the select into marker text,
	        	// remembers it in window.globalCaller and reports it through alert. For example,
	        	// options A and B become 'SS:~:I:0:A:~:I:1:B:~:SE:~:', with optgroups wrapped in
	        	// 'GS:label:~:' and 'GE:~:'.
	        	view.loadUrl("javascript:if (lwiMyInt) { clearInterval(lwiMyInt); } var lwiMyInt = setInterval(function() { var lwiT = function(obj, text, call) { "+
	            		"if (obj instanceof HTMLSelectElement) text += 'SS:~:'; "+
	            		"if (obj instanceof HTMLOptGroupElement) text += 'GS:' + obj.getAttribute('label') + ':~:'; "+
	            		"var list = obj.childNodes; for(var w1 = 0;w1 < list.length; w1++) { if (list[w1] instanceof HTMLOptGroupElement) text = call(list[w1], text); if (list[w1] instanceof HTMLOptionElement) text += 'I:' + list[w1].index + ':' + list[w1].text + ':~:'; } "+
	            		"if (obj instanceof HTMLOptGroupElement) text += 'GE:~:'; "+
	            		"if (obj instanceof HTMLSelectElement) text += 'SE:~:'; "+
	            		"return text; "+
	            	"}; "+
	            	"var elms = document.getElementsByTagName('select');"+
	            	"for(i = 0;i < elms.length; i++) { "+
	            		"elms[i].onmousedown = function(e) { var caller = e.target || e.srcElement; window.globalCaller = caller;"+
	            			"var text = lwiT(caller, '', lwiT); "+
	            			"alert('LWISELECT~~~' + text);  /*  FA.showSelect(text); */ "+
	            			"e.preventDefault(); return false; } } }, 100);");
	        	// The URL bar shows the address actually loaded, so redirects show up there.
	        	if(urlField != null)
		        	urlField.setText(url);
	        	// In lite mode the page stays hidden behind the indeterminate bar until the first
	        	// load finishes; a set error tag keeps it hidden even then.
	        	if(infiBarView != null && infiBarView.getVisibility() == View.VISIBLE) {
	        		infiBarView.setVisibility(View.GONE);
	        		if(webView.getTag() == null) webView.setVisibility(View.VISIBLE);
	        	}
	        }

			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
	        	// The tag marks the error, so onPageFinished leaves the page hidden and
	        	// onPageStarted knows to undo the error panel on the next load.
	        	if(urlField == null) {
		        	ScrollView error = (ScrollView) browserView.findViewById(R.id.browser_error);
		        	error.setVisibility(View.VISIBLE);
		        	webView.setVisibility(View.GONE);
		        	webView.setTag("WAS_ERROR");
		        	if(backButtonView != null) {
		        		backButtonView.setVisibility(View.GONE);
		        	}
	        	}
	        }
		});
		webView.setWebChromeClient(new WebChromeClient() {
			// Returning true tells the WebView this client handles every alert; the page's script
			// stays blocked until result.confirm is called.
			public boolean onJsAlert (WebView view, String url, String message, JsResult result) {
				if(message == null) result.confirm();
				else {
					if(message.startsWith("LWIM: ")) {
						try (FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "test.html"))) {
							fos.write(message.getBytes());
						} catch(Exception e1) {
						}
						result.confirm();
					} else if(message.startsWith("LWISELECT~~~")) {
						// Select messages from the injected script replace the page with a native
						// list that FAInt.processSelectData builds from the marker text.
						BaseAdapter adapter = FAInt.processSelectData(context, message);
						view.setVisibility(View.GONE);
						if(backButtonView != null) {
							backButtonView.setVisibility(View.GONE);
						}
						ListView lv = (ListView) browserView.findViewById(R.id.browser_js_select);
						lv.setVisibility(View.VISIBLE);
						lv.setAdapter(adapter);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> a, View arg1, int pos, long id) {
								FASelectItem item = (FASelectItem) a.getAdapter().getItem(pos);
								// Items with index -1 are ignored and the list stays open. Any
								// other index is written to the remembered select and a change
								// event is fired, as a real choice would, before the page returns.
								if(item.getIndex() != -1) {
									//Set current selected child
									view.loadUrl("javascript:window.globalCaller.selectedIndex=" + item.getIndex() + ";var evt = document.createEvent('HTMLEvents');evt.initEvent('change', false, true);window.globalCaller.dispatchEvent(evt);");
									lv.setVisibility(View.GONE);
									view.setVisibility(View.VISIBLE);
									if(backButtonView != null) {
										backButtonView.setVisibility(View.VISIBLE);
									}
								}
							}
						});
						result.confirm();
					} else {
							// Any other alert shows the in-layout alert panel; the script resumes
							// only when OK is pressed.
							view.setVisibility(View.GONE);
							if(backButtonView != null) {
								backButtonView.setVisibility(View.GONE);
							}
							final ScrollView alert = (ScrollView) browserView.findViewById(R.id.browser_js_alert);
							alert.setVisibility(View.VISIBLE);
							TextView messageView = (TextView) alert.findViewById(R.id.browser_js_message);
							messageView.setText(message);
							Button buttonOk = (Button) alert.findViewById(R.id.browser_js_buttonOk);
							buttonOk.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									alert.setVisibility(View.GONE);
									view.setVisibility(View.VISIBLE);
									if(backButtonView != null) {
										backButtonView.setVisibility(View.VISIBLE);
									}
									result.confirm();
								}
							});
					}
				}
				return true;
			}

			// OK calls confirm and Cancel calls cancel, so the script's confirm() returns true or
			// false; until a button is pressed the script waits.
			public boolean onJsConfirm (WebView view, String url, String message, final JsResult result) {
				view.setVisibility(View.GONE);
				if(backButtonView != null) {
					backButtonView.setVisibility(View.GONE);
				}
				final ScrollView confirm = (ScrollView) browserView.findViewById(R.id.browser_js_confirm);
				confirm.setVisibility(View.VISIBLE);
				TextView messageView = (TextView) confirm.findViewById(R.id.browser_js_message);
				messageView.setText(message);
				Button buttonOk = (Button) confirm.findViewById(R.id.browser_js_buttonOk);
				Button buttonCancel = (Button) confirm.findViewById(R.id.browser_js_buttonCancel);
				buttonOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						confirm.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
						if(backButtonView != null) {
							backButtonView.setVisibility(View.VISIBLE);
						}
						result.confirm();
					}
				});
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						confirm.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
						if(backButtonView != null) {
							backButtonView.setVisibility(View.VISIBLE);
						}
						result.cancel();
					}
				});
				return true;
			}

			public boolean onJsPrompt (WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
				view.setVisibility(View.GONE);
				if(backButtonView != null) {
					backButtonView.setVisibility(View.GONE);
				}
				final ScrollView prompt = (ScrollView) browserView.findViewById(R.id.browser_js_prompt);
				prompt.setVisibility(View.VISIBLE);
				TextView messageView = (TextView) prompt.findViewById(R.id.browser_js_message);
				messageView.setText(message);
				final EditText input = (EditText) prompt.findViewById(R.id.browser_js_edit);
				// A null default shows an empty field, so no text is left over from an earlier
				// prompt.
				if(defaultValue != null) {
					input.setText(defaultValue);
				} else {
					input.setText("");
				}
				input.requestFocus();
				Button buttonOk = (Button) prompt.findViewById(R.id.browser_js_buttonOk);
				Button buttonCancel = (Button) prompt.findViewById(R.id.browser_js_buttonCancel);
				buttonOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						prompt.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
						if(backButtonView != null) {
							backButtonView.setVisibility(View.VISIBLE);
						}
						// OK hands the typed text to the script's prompt() call; Cancel makes it
						// return null. The keyboard is then hidden because the input held focus.
						result.confirm(input.getText().toString());
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				});
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						prompt.setVisibility(View.GONE);
						view.setVisibility(View.VISIBLE);
						if(backButtonView != null) {
							backButtonView.setVisibility(View.VISIBLE);
						}
						result.cancel();
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				});
				return true;
			}

			public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks every console message as handled, so the WebView's default
                // logging of it is skipped.
                return true;
            }

			// These overloads carry no @Override; they are found by name, and all three funnel
			// into the one-argument form.
			public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
				this.openFileChooser(valueCallback);
            }
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                this.openFileChooser(valueCallback);
            }
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
				// The chooser runs through FloatingService: the callback is registered with
				// FAUploadChooser and the value it returns travels in APPDATA, while APPID selects
				// the upload tool.
				Intent intent = new Intent(context, FloatingService.class);
				intent.putExtra("APPID", "upload_file");
				intent.putExtra("APPDATA", FAUploadChooser.registerCallBackValue(valueCallback, application));
            	context.startService(intent);
            }
            // Bridges the array-based callback to the single-Uri path: a chosen Uri becomes a
            // one-element array, and null (a cancel) passes through as null. Returning true
            // commits to calling filePathCallback later.
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                this.openFileChooser(new ValueCallback<Uri>() {
                    public void onReceiveValue(Uri value) {
                        filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
                    }
                });
                return true;
            }

			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if(callback != null) callback.setTitle(title);
			}

			public void onProgressChanged (WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// At 100 the bar is hidden; any lower value, e.g. 10 at the start of the next
				// load, shows it again.
				if(newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				} else {
					progressBar.setVisibility(View.VISIBLE);
				}
				super.onProgressChanged(view, newProgress);
			}
			
			@Override
			public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
				Log.e("BROWSER", "ONSHOWCUSTOMVIEW");
				// onShowCustomViewImpl is an instance method, so a throwaway FABrowser is created.
				// It holds no state of its own; everything goes through videoHolder and the static
				// flag.
				new FABrowser().onShowCustomViewImpl(browserView, view, customViewCallback, videoHolder);
			}
			
			@Override
			public void onHideCustomView() {
				FABrowser.onHideCustomViewImpl(browserView, videoHolder);
			}
		});

		//Add listeners
		if(urlBar != null) {
			// Puts the cursor at the end of the text, here and on every tap, so typing appends.
			urlBar.setSelection(urlBar.getText().length());
			urlBar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					urlField.setSelection(urlField.getText().length());
				}
			});
			urlBar.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if((keyCode == KeyEvent.KEYCODE_ENTER)) {
						// Enter trims the text before building the URL; the IME action below
						// passes it untrimmed.
						String url = createURL(urlField.getText().toString().trim());
						webView.loadUrl(url);
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(urlField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						return true;
					}
					return false;
				}
			});
			urlBar.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String url = createURL(urlField.getText().toString());
					webView.loadUrl(url);
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(urlField.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					return true;
				}
			});
		}
		if(backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                // Without history the press does nothing; it never closes the browser.
	                if (webView.canGoBack()) {
	                    webView.goBack();
	                }
				}
			});
		}
		if(reloadButton != null) {
			reloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Any exception from reload is swallowed, so a tap never crashes the view.
						webView.reload();
					} catch(Exception e) { }
				}
			});
		}

		//Load page if set
		if(newUrl != null) {
			// With a null newUrl nothing is loaded and the page stays blank until the user enters
			// an address.
			webView.loadUrl(newUrl);
			if(urlBar != null) {
				urlBar.setText(newUrl);
			}
		}
		
		return browserView;
	}

	private static String createURL(String url) {
		if(!url.contains("://")) {
			//Check if white space - if white space probably in free search
			if(url.contains(" ")) {
				try {
					return "http://www.google.com/search?q=" + URLEncoder.encode(url, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
    			}
    		} else if(url.contains(".")) {
				if(!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
    		} else {
    			try {
    				return "http://www.google.com/search?q=" + URLEncoder.encode(url, "UTF-8");
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	return url;
	}
	
	/**
	 * Logs the view tree under the tag STRUCTURE, indenting two spaces per level, with '+' marking
	 * groups and '-' marking leaves.
	 */
	public static void structure(View v, int depth) {
		String d = "";
		for(int i = 0; i < depth; i++) {
			d += " ";
		}
		if(v instanceof ViewGroup) {
			Log.e("STRUCTURE", d + "+" + v.toString());
			ViewGroup g = (ViewGroup) v;
			for(int i = 0; i < g.getChildCount(); i++) {
				structure(g.getChildAt(i), depth + 2);
			}
		} else {
			Log.e("STRUCTURE", d + "-" + v.toString());
		}
	}

	/**
	 * Shows the same panel as a page alert, but there is no JsResult to answer, so OK only
	 * restores the page and back button; it is used for the video messages.
	 */
	private static void showAlert(View view, String message) {
		final View webView = view.findViewById(R.id.browser_webView);
		final View backButton = view.findViewById(R.id.browser_backButton);
		webView.setVisibility(View.GONE);
		if(backButton != null) {
			backButton.setVisibility(View.GONE);
		}
		final ScrollView alert = (ScrollView) view.findViewById(R.id.browser_js_alert);
		alert.setVisibility(View.VISIBLE);
		TextView messageView = (TextView) alert.findViewById(R.id.browser_js_message);
		messageView.setText(message);
		Button buttonOk = (Button) alert.findViewById(R.id.browser_js_buttonOk);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				alert.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				if(backButton != null) {
					backButton.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	/**
	 * Tears a browser view down for good: it stops any overlay video, tells the WebView its custom
	 * view is gone, then pauses, detaches and destroys the WebView. Each stage has its own try, so
	 * a failure in one never skips the next. The view can't load pages afterwards.
	 */
	public static void destroyBrowserView(final View browserView, final FAVideoHolder videoHolder) {
		Log.e("HIDE", "HIDE CUSTOM VIEW");
		//If video is fullscreen
		if(videoHolder != null) {
			try {
				if(videoHolder.getVideo() != null) {
					// The flag is cleared before stopping, so a new video may open even if
					// stopping throws.
					videoIsPlaying = false;
					try {
						videoHolder.getVideo().stopPlayback();
						videoHolder.getVideo().suspend();
					} catch (Exception | Error e2) {
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				// Notifying the callback lets the WebView leave its own fullscreen state.
				if(videoHolder.getCallback() != null)
					videoHolder.getCallback().onCustomViewHidden();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			videoHolder.set(null, null);
		}
		//Pause WebView
		try {
			WebView webView = (WebView) browserView.findViewById(R.id.browser_webView);
			// onPause is looked up by reflection; any failure to find or call it is caught and
			// ignored.
			Class c = Class.forName("android.webkit.WebView");
			Method m = c.getMethod("onPause", (Class[]) null);
			m.invoke(webView, (Object[]) null);
		} catch(Exception e2) { }
		//Destroy webView for memory saving
		try {
			WebView webView = (WebView) browserView.findViewById(R.id.browser_webView);
			try {
				// The WebView is removed from its parent before destroy, so the layout no longer
				// holds a destroyed view; a missing parent is ignored.
				ViewGroup vg = (ViewGroup) webView.getParent();
				vg.removeView(webView);
			} catch(Exception e3) { }
			webView.freeMemory();
			webView.clearCache(false);
			webView.destroy();
		} catch(Exception ex) {}
		System.gc();
	}
	/**
	 * Runs when the WebView leaves fullscreen itself. It performs the same video teardown as
	 * destroyBrowserView, then shows the page, header and back button again and empties and hides
	 * the video layout. Unlike the close button, it does not resume the WebView.
	 */
	public static void onHideCustomViewImpl(final View browserView, final FAVideoHolder videoHolder) {
		Log.e("HIDE", "HIDE CUSTOM VIEW2");
		//If video is fullscreen
		if(videoHolder != null) {
			try {
				if(videoHolder.getVideo() != null) {
					videoIsPlaying = false;
					try {
						videoHolder.getVideo().stopPlayback();
						videoHolder.getVideo().suspend();
					} catch (Exception | Error e2) {
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				if(videoHolder.getCallback() != null)
					videoHolder.getCallback().onCustomViewHidden();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			videoHolder.set(null, null);
		}
		//Basicly restore
		try {
			final View webView = browserView.findViewById(R.id.browser_webView);
			final View header = browserView.findViewById(R.id.browser_header);
			final View backButton = browserView.findViewById(R.id.browser_backButton);
			webView.setVisibility(View.VISIBLE);
			if(header != null)
				header.setVisibility(View.VISIBLE);
			if(backButton != null)
				backButton.setVisibility(View.VISIBLE);
		} catch(Exception e) { e.printStackTrace(); }
		try {
			final RelativeLayout videoLayout = (RelativeLayout) browserView.findViewById(R.id.browser_video);
			videoLayout.setVisibility(View.GONE);
			videoLayout.removeAllViews();
		} catch(Exception e) { e.printStackTrace(); }
		System.gc();
	}
	/**
	 * Plays fullscreen video in the layout's own overlay instead of the view the WebView offers.
	 * It refuses with an alert when AbstractUtilsHelper.getIsNew() is false or another video is
	 * playing. Otherwise it pauses the page, extracts the stream URI and builds the overlay. On
	 * any refusal or failure the callback is told at once, so the WebView leaves fullscreen.
	 */
	public void onShowCustomViewImpl(View bView, View view, WebChromeClient.CustomViewCallback customViewCallback, final FAVideoHolder videoHolder) {
		Log.e("CUSTOM VIEW IMPL", "CALLED");
		if(!AbstractUtilsHelper.getIsNew()) {
			//Fullscreen video not supported
			customViewCallback.onCustomViewHidden();
			showAlert(bView, bView.getContext().getString(R.string.tools_video_not_support_2));
		} else {
			if(videoIsPlaying) {
				customViewCallback.onCustomViewHidden();
				showAlert(bView, bView.getContext().getString(R.string.tools_video_already_playing));
			} else {
				//Pause web view
				try {
					WebView webView = (WebView) bView.findViewById(R.id.browser_webView);
					Class c = Class.forName("android.webkit.WebView");
					Method m = c.getMethod("onPause", (Class[]) null);
					m.invoke(webView, (Object[]) null);
				} catch(Exception e2) { }
				String uri = null;
				// The focused child of the offered frame is expected to be that inner
				// VideoSurfaceView class. Its outer instance (this$0) has an mUri field in its
				// superclass. Any missing class or field throws and leaves uri null, and Error is
				// caught as well.
				try {
					//Uri -> VideoSurfaceView.this$0.mUri
					Class c = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
					Field outerField = c.getDeclaredField("this$0");
					outerField.setAccessible(true);
					FrameLayout fl = (FrameLayout) view;
					Object o = outerField.get(fl.getFocusedChild());
					Field uriField = outerField.getType().getSuperclass().getDeclaredField("mUri");
					uriField.setAccessible(true);
					uri = ((Uri)uriField.get(o)).toString();
				} catch (Exception e1) {
					e1.printStackTrace();
				} catch(Error e) {
					e.printStackTrace();
				}
				//If null don't show => error
				if(uri == null) {
					// The page was paused above, so it is resumed before the error alert is shown.
					customViewCallback.onCustomViewHidden();
					//Resume web view
					try {
						WebView webView = (WebView) bView.findViewById(R.id.browser_webView);
						Class c = Class.forName("android.webkit.WebView");
						Method m = c.getMethod("onResume", (Class[]) null);
						m.invoke(webView, (Object[]) null);
					} catch(Exception e2) { }
					showAlert(bView, bView.getContext().getString(R.string.tools_video_error));
				} else {
					//Play video
					final View webView = bView.findViewById(R.id.browser_webView);
					final View header = bView.findViewById(R.id.browser_header);
					final View backButton = bView.findViewById(R.id.browser_backButton);
					webView.setVisibility(View.GONE);
					if(header != null)
						header.setVisibility(View.GONE);
					if(backButton != null)
						backButton.setVisibility(View.GONE);
					final RelativeLayout videoLayout = (RelativeLayout) bView.findViewById(R.id.browser_video);
					videoLayout.setVisibility(View.VISIBLE);
					videoLayout.setBackgroundColor(Color.BLACK);
					final VideoView videoView = new VideoView(bView.getContext());
					
					RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					videoParams.addRule(RelativeLayout.CENTER_VERTICAL);
					videoParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					RelativeLayout.LayoutParams tapParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					final SeekBar seeker = new SeekBar(bView.getContext());
					RelativeLayout.LayoutParams seekerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					seekerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					seeker.setVisibility(View.GONE);
					// The flag is set before the overlay is live, so a second request during setup
					// is refused.
					videoIsPlaying = true;
					videoHolder.set(videoView, customViewCallback);
					// Local and anonymous classes capture only effectively final locals, so the
					// seek position lives in a final holder object that the listeners can update.
					final class IntHolder {
						int v = 0;
						private int get() {
							return v;
						}
						private void set(int v) {
							this.v = v;
						}
					}
					final IntHolder seekPos = new IntHolder();
					// This transparent full-size layer sits above the video and spinner and
					// catches taps. The seeker and close button are added after it, so they draw
					// on top and keep their own touches.
					TextView tapArea = new TextView(bView.getContext());
					tapArea.setText("");
					tapArea.setClickable(true);
					tapArea.setFocusable(true);
					tapArea.setBackgroundColor(0x00000000);
					tapArea.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//Resume/pause
							try {
								// A tap while playing pauses, remembers the position and shows the
								// seeker, whose range is the duration in milliseconds; dragging
								// only records the new position. The next tap seeks there and
								// resumes. E.g. paused at 42000 and dragged to 10000, playback
								// resumes at 10000; without a drag it resumes where it paused.
								if(videoHolder.getVideo().isPlaying()) {
									seekPos.set(videoHolder.getVideo().getCurrentPosition());
									videoHolder.getVideo().pause();
									seeker.setMax(videoHolder.getVideo().getDuration());
									seeker.setProgress(seekPos.get());
									seeker.setVisibility(View.VISIBLE);
									seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
										
										@Override
										public void onStopTrackingTouch(SeekBar seekBar) {
										}
										
										@Override
										public void onStartTrackingTouch(SeekBar seekBar) {
										}
										
										@Override
										public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
											seekPos.set(progress);
										}
									});
								} else {
									videoHolder.getVideo().seekTo(seekPos.get());
									videoHolder.getVideo().start();
									seeker.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					final ImageButton closeButton = new ImageButton(bView.getContext());
					closeButton.setImageResource(R.drawable.ai_close);
					closeButton.setBackgroundColor(0x00000000);
					RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					
					final ProgressBar progressBar = new ProgressBar(bView.getContext());
					progressBar.setIndeterminate(true);
					RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
					videoLayout.addView(videoView, videoParams);
					videoLayout.addView(progressBar, progressParams);
					videoLayout.addView(tapArea, tapParams);
					videoLayout.addView(seeker, seekerParams);
					videoLayout.addView(closeButton, closeParams);
					try {
						//VideoView
						videoView.setBackgroundColor(Color.BLACK);
						videoView.setMediaController(null);
						videoView.setEnabled(true);
						videoView.setClickable(false);
						videoView.setFocusable(false);
						// Returning true marks every playback error as handled, so VideoView shows
						// no error dialog of its own.
						videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								//On error so it doesn't display error
								return true;
							}
						});
						videoView.setVideoPath(uri);
						// Once prepared, the spinner goes and the black background is removed,
						// because a VideoView background draws over its surface and would cover
						// the frames.
						videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						    @Override
						    public void onPrepared(MediaPlayer mp) {
								progressBar.setVisibility(View.GONE);
								videoHolder.getVideo().setBackgroundColor(Color.TRANSPARENT);
						    }
						});
						videoView.start();
					} catch (Exception e) { }
					// Close reverses the whole setup: it restores the page, stops the video,
					// clears the holder and flag, empties the layout, notifies the callback and
					// resumes the WebView.
					closeButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							videoIsPlaying = false;
							//Stop video
							webView.setVisibility(View.VISIBLE);
							if(header != null) {
								header.setVisibility(View.VISIBLE);
							}
							if(backButton != null) {
								backButton.setVisibility(View.VISIBLE);
							}
							try {
								videoHolder.getVideo().stopPlayback();
								videoHolder.getVideo().suspend();
							} catch (Exception | Error e) {
							}
							videoHolder.set(null, null);
							try {
								videoLayout.removeAllViews();
							} catch(Exception e) { }
							videoLayout.setVisibility(View.GONE);
							//Finish callback
							try {
								customViewCallback.onCustomViewHidden();
							} catch (Exception e) {}
							//Resume web view
							try {
								WebView wv = (WebView) bView.findViewById(R.id.browser_webView);
								Class c = Class.forName("android.webkit.WebView");
								Method m = c.getMethod("onResume", (Class[]) null);
								m.invoke(wv, (Object[]) null);
							} catch(Exception e2) { }
						}
					});
					structure(view, 0);
				}
			}
		}
	}
}
