/*
 * Robolectric tests that open the browser, search and web-app windows through Host. They play the
 * part of the page by calling the chrome and view clients recorded by the WebView shadow. Effects
 * are read back from the shadows: the last loaded URL, started activities, service intents, and
 * reload and back counts. Service intents sit in a queue that nextService pops one at a time, so
 * each test reads them in the order they were sent.
 */
package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
	/**
	 * Holds the upload directory of the file-input test and is removed after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FloatingService service;

	@Before
	public void setUp()
	{
		service = Host.service();
	}

	private static WebView web(Window w)
	{
		return (WebView) Host.find(w, R.id.browser_webView);
	}

	private static WebChromeClient chrome(Window w)
	{
		return Shadows.shadowOf(web(w)).getWebChromeClient();
	}

	private static WebViewClient client(Window w)
	{
		return Shadows.shadowOf(web(w)).getWebViewClient();
	}

	private static String loaded(Window w)
	{
		return Shadows.shadowOf(web(w)).getLastLoadedUrl();
	}

	/** A page's pending JavaScript dialog; the answer lands in the given holder. */
	private static JsPromptResult answer(final AtomicInteger code, final AtomicReference<String> value)
	{
		// code becomes 1 when the answer is a confirm and 0 otherwise, and value takes the
		// returned string. Tests start code at -1, so an answer never given stays visible.
		return new JsPromptResult(new JsResult.ResultReceiver()
		{
			public void onJsResultComplete(JsResult result)
			{
				code.set(((JsPromptResult) result).getResult() ? 1 : 0);
				value.set(((JsPromptResult) result).getStringResult());
			}
		});
	}

	private Intent nextService()
	{
		// Each call removes one intent from the shadow's queue, so earlier unread commands must be
		// consumed or cleared first.
		return Shadows.shadowOf(service).getNextStartedService();
	}

	@Test
	public void browserLoadsWhatIsTypedAndAnswersThePage()
	{
		Window w = Host.open(service, "browser", null);
		EditText url = (EditText) Host.find(w, R.id.browser_urlField);
		url.setText("example.com");
		url.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("http://example.com", loaded(w));
		// Text with a space counts as a search: it becomes a Google query with the space sent as
		// +.
		url.setText("floating windows");
		url.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("http://www.google.com/search?q=floating+windows", loaded(w));
		Host.find(w, R.id.browser_reloadButton).performClick();
		assertEquals(1, Shadows.shadowOf(web(w)).getReloadInvocations());
		// Gives the shadow a history first; the test then expects exactly one goBack.
		Shadows.shadowOf(web(w)).setCanGoBack(true);
		Host.find(w, R.id.browser_backButton).performClick();
		assertEquals(1, Shadows.shadowOf(web(w)).getGoBackInvocations());

		// Any progress below 100 shows the bar, and 100 hides it.
		chrome(w).onProgressChanged(web(w), 40);
		assertEquals(View.VISIBLE, Host.find(w, R.id.browser_progressBar).getVisibility());
		chrome(w).onProgressChanged(web(w), 100);
		assertEquals(View.GONE, Host.find(w, R.id.browser_progressBar).getVisibility());

		AtomicInteger code = new AtomicInteger(-1);
		AtomicReference<String> value = new AtomicReference<String>();
		// The alert appears as a view inside the window. OK answers as a confirm, so code becomes
		// 1 and the view hides.
		chrome(w).onJsAlert(web(w), "http://example.com", "Hello", answer(code, value));
		View alert = Host.find(w, R.id.browser_js_alert);
		assertEquals("Hello", ((TextView) alert.findViewById(R.id.browser_js_message)).getText().toString());
		alert.findViewById(R.id.browser_js_buttonOk).performClick();
		assertEquals(1, code.get());
		assertEquals(View.GONE, alert.getVisibility());
		// Kept in a variable so that wasCancelled is checked on this exact result after Cancel.
		JsPromptResult confirm = answer(code, value);
		chrome(w).onJsConfirm(web(w), "http://example.com", "Sure?", confirm);
		Host.find(w, R.id.browser_js_confirm).findViewById(R.id.browser_js_buttonCancel).performClick();
		assertTrue(Shadows.shadowOf(confirm).wasCancelled());
		// The prompt's default fills the edit field, and OK returns whatever the field holds at
		// that moment.
		chrome(w).onJsPrompt(web(w), "http://example.com", "Name?", "Ann", answer(code, value));
		View prompt = Host.find(w, R.id.browser_js_prompt);
		assertEquals("Ann", ((EditText) prompt.findViewById(R.id.browser_js_edit)).getText().toString());
		((EditText) prompt.findViewById(R.id.browser_js_edit)).setText("Bob");
		prompt.findViewById(R.id.browser_js_buttonOk).performClick();
		assertEquals("Bob", value.get());

		// A select is passed through an alert message. The list shows four rows for its three
		// options, and row 2 stands for the option with index 1. That choice goes back to the page
		// as JavaScript in a loaded URL that sets selectedIndex=1.
		chrome(w).onJsAlert(web(w), "http://example.com", "LWISELECT~~~SS:~:GS:Fruit:~:I:0:Apple:~:I:1:Pear:~:GE:~:I:2:Other:~:SE:~:", answer(code, value));
		ListView select = (ListView) Host.find(w, R.id.browser_js_select);
		assertEquals(View.VISIBLE, select.getVisibility());
		assertEquals(4, select.getAdapter().getCount());
		select.performItemClick(null, 2, 2);
		assertTrue(loaded(w).contains("selectedIndex=1;"));
		assertEquals(View.GONE, select.getVisibility());
	}

	@Test
	public void browserHandsOnOtherSchemesDownloadsAndItsMenu()
	{
		// Data given at open is loaded as the first page.
		Window w = Host.open(service, "browser", "http://example.com/");
		assertEquals("http://example.com/", loaded(w));
		// A non-web scheme is handled here: the call returns true, starts a chooser wrapping an
		// intent with that URI, and minimizes the window, which bringToFront restores.
		assertTrue(client(w).shouldOverrideUrlLoading(web(w), "mailto:ann@example.com"));
		Intent chooser = Shadows.shadowOf(service).getNextStartedActivity();
		assertEquals("mailto:ann@example.com", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		assertTrue(w.minimized);
		w.bringToFront();

		// Starting a download queues exactly one DownloadManager request.
		Shadows.shadowOf(web(w)).getDownloadListener().onDownloadStart("http://example.com/file.zip", "agent", null, "application/zip", 10);
		DownloadManager dm = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, Shadows.shadowOf(dm).getRequestCount());

		// Share and Open in browser start QuickLaunch activities; the window is brought to the
		// front again before each following menu tap.
		WindowTest.tapMenu(w, "Share");
		Intent share = Shadows.shadowOf(service).getNextStartedActivity();
		assertEquals(QuickLaunchShareURL.class.getName(), share.getComponent().getClassName());
		w.bringToFront();
		WindowTest.tapMenu(w, "Open in browser");
		assertEquals(QuickLaunchOpenURL.class.getName(), Shadows.shadowOf(service).getNextStartedActivity().getComponent().getClassName());
		w.bringToFront();
		WindowTest.tapMenu(w, "Bookmarks");
		// Bookmarks and Add as bookmark send service commands. The add command's data ends with
		// the ~//~~//~ separator followed by the current URL.
		assertEquals("bookmarks", nextService().getStringExtra("APPID"));
		WindowTest.tapMenu(w, "Add as bookmark");
		Intent add = nextService();
		assertEquals("addbookmark", add.getStringExtra("APPID"));
		assertTrue(add.getStringExtra("APPDATA").endsWith("~//~~//~http://example.com/"));
		// The desktop identity switches to a user agent containing X11. Zoom enabled flips
		// supportZoom, whatever it was before.
		WindowTest.tapMenu(w, "Identify as desktop");
		assertTrue(web(w).getSettings().getUserAgentString().contains("X11"));
		boolean zoom = web(w).getSettings().supportZoom();
		WindowTest.tapMenu(w, "Zoom enabled");
		assertEquals(!zoom, web(w).getSettings().supportZoom());

		// A received title becomes the window's description, shown in the first row of the
		// active-windows list.
		chrome(w).onReceivedTitle(web(w), "Example Domain");
		Window actives = Host.open(service, "actives", null);
		View row = ((ViewGroup) Host.find(actives, R.id.app1_list)).getChildAt(0);
		assertEquals("Example Domain", ((TextView) row.findViewById(R.id.app1_desc)).getText().toString());
	}

	@Test
	public void searchBoxesOpenTheResultsAndClose()
	{
		// Each row holds the app id, the query, the APPID of the command sent and the expected
		// APPDATA. The first row shows form encoding: space becomes + and & becomes %26.
		String[][] boxes = { { "google", "a b&c", "browser", "http://www.google.com/search?q=a+b%26c" },
			{ "wikipedia", "Moon", "browser_wikipedia", "http://en.wikipedia.org/w/index.php?search=Moon" } };
		Intent i = null;
		for (String[] box : boxes)
		{
			Window w = Host.open(service, box[0], null);
			EditText field = (EditText) Host.find(w, R.id.app11_searchField);
			field.setText(box[1]);
			field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			i = nextService();
			assertEquals(box[2], i.getStringExtra("APPID"));
			assertEquals(box[3], i.getStringExtra("APPDATA"));
			// A search box closes itself once it has sent the query.
			assertFalse(Window.windows.contains(w));
		}
		// The last command is replayed by hand to open the results window.
		Host.send(service, "browser_wikipedia", i.getStringExtra("APPDATA"));
		Window results = Host.window("browser_wikipedia");
		assertEquals("http://en.wikipedia.org/w/index.php?search=Moon", loaded(results));
		// A link that leaves the results site is handed to a general browser window.
		client(results).shouldOverrideUrlLoading(web(results), "http://example.com/");
		assertEquals("browser", nextService().getStringExtra("APPID"));
	}

	@Test
	public void webAppsShowTheirSiteAndHandOnLinksThatLeaveIt()
	{
		// Each row pairs an app id with its start URL. The id is the assertion message, so a
		// failure names the app.
		String[][] apps = { { "facebook", "http://m.facebook.com" }, { "twitter", "https://mobile.twitter.com/session/new" },
			{ "translate", "http://google.com/m/translate" }, { "googleplus", "https://plus.google.com/app/basic/stream" },
			{ "youtube", "http://youtube.com" }, { "vimeo", "http://vimeo.com" } };
		for (String[] app : apps)
			assertEquals(app[0], app[1], loaded(Host.open(service, app[0], null)));

		Window fb = Host.window("facebook");
		// The info bar shows until the first page finishes, then gives way to the WebView.
		assertEquals(View.VISIBLE, Host.find(fb, R.id.browser_infiBar).getVisibility());
		client(fb).onPageFinished(web(fb), "http://m.facebook.com");
		assertEquals(View.GONE, Host.find(fb, R.id.browser_infiBar).getVisibility());
		assertEquals(View.VISIBLE, web(fb).getVisibility());
		// An error before the page finishes shows the error view and hides back. After reload, a
		// start and a clean finish clear it and bring back the WebView and the back button.
		client(fb).onReceivedError(web(fb), -2, "offline", "http://m.facebook.com");
		client(fb).onPageFinished(web(fb), "http://m.facebook.com");
		assertEquals(View.VISIBLE, Host.find(fb, R.id.browser_error).getVisibility());
		assertEquals(View.GONE, Host.find(fb, R.id.browser_backButton).getVisibility());
		Host.find(fb, R.id.browser_reloadButton).performClick();
		client(fb).onPageStarted(web(fb), "http://m.facebook.com", null);
		client(fb).onPageFinished(web(fb), "http://m.facebook.com");
		assertEquals(View.GONE, Host.find(fb, R.id.browser_error).getVisibility());
		assertEquals(View.VISIBLE, web(fb).getVisibility());
		assertEquals(View.VISIBLE, Host.find(fb, R.id.browser_backButton).getVisibility());

		// Cleared so that nextService returns the intent caused by the next link.
		Shadows.shadowOf(service).clearStartedServices();
		// A redirect link on the site, with its target in u=, is handed to a browser window.
		client(fb).shouldOverrideUrlLoading(web(fb), "http://m.facebook.com/l.php?u=http%3A%2F%2Fexample.com%2F");
		Intent out = nextService();
		assertEquals("browser", out.getStringExtra("APPID"));
		Window gp = Host.window("googleplus");
		// The googleplus window hands a foreign link on unchanged as APPDATA.
		client(gp).shouldOverrideUrlLoading(web(gp), "http://example.org/");
		assertEquals("http://example.org/", nextService().getStringExtra("APPDATA"));
	}

	@Test
	public void fileInputPicksAFileThroughTheUploadWindow() throws Exception
	{
		File dir = folder.newFolder("docs");
		File file = new File(dir, "cv.pdf");
		file.createNewFile();
		// Mode 4 is MODE_MULTI_PROCESS. Setting UPLOAD_PATH makes the upload list start in the
		// temporary directory.
		service.getSharedPreferences("FLOAT", 4).edit().putString("UPLOAD_PATH", dir.getAbsolutePath()).commit();
		Window w = Host.open(service, "browser", "http://example.com/");
		final AtomicReference<Uri[]> picked = new AtomicReference<Uri[]>();
		final AtomicInteger answers = new AtomicInteger();
		ValueCallback<Uri[]> page = new ValueCallback<Uri[]>()
		{
			public void onReceiveValue(Uri[] value)
			{
				picked.set(value);
				answers.incrementAndGet();
			}
		};
		// The chooser returns true and asks the service for an upload window; the test opens
		// exactly the window asked for.
		assertTrue(chrome(w).onShowFileChooser(web(w), page, null));
		Intent ask = nextService();
		w.windowMinimize();
		Window upload = Host.open(service, ask.getStringExtra("APPID"), ask.getStringExtra("APPDATA"));
		ListView files = (ListView) upload.ws.content;
		View row = null;
		// Rows are searched by name because the list order is not asserted.
		for (int i = 0; i < files.getAdapter().getCount(); i++)
		{
			View v = files.getAdapter().getView(i, null, files);
			if (((TextView) v.findViewById(R.id.app1_name)).getText().toString().equals("cv.pdf"))
				row = v;
		}
		// Picking the file answers the page once with its URI, closes the upload window and
		// restores the minimized browser.
		row.performClick();
		assertEquals(Uri.fromFile(file), picked.get()[0]);
		assertEquals(1, answers.get());
		assertFalse(Window.windows.contains(upload));
		assertFalse(w.minimized);

		assertTrue(chrome(w).onShowFileChooser(web(w), page, null));
		ask = nextService();
		upload = Host.open(service, ask.getStringExtra("APPID"), ask.getStringExtra("APPDATA"));
		// Root moves the stored path to /.
		WindowTest.tapMenu(upload, "Root");
		assertEquals("/", service.getSharedPreferences("FLOAT", 4).getString("UPLOAD_PATH", null));
		// Closing without a pick answers with null, the second answer overall, so each request
		// gets exactly one answer.
		upload.windowClose();
		assertNull(picked.get());
		assertEquals(2, answers.get());
	}
}
