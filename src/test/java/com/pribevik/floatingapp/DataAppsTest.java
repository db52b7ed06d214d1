/*
 * Robolectric tests of the data windows: all apps and favourites, active windows, contacts, notes,
 * bookmarks and system info, all driven through Host with real view clicks. Commands a window
 * sends to the service are read from the shadow and replayed by follow, as the platform would
 * deliver them. Content providers are swapped through Robolectric for a refusing one or a working
 * one to cover both outcomes. tearDown clears the shared FLOAT preferences so that favourites and
 * other settings do not carry into the next test.
 */
package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Browser;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pribevik.floatingapp.host.BookmarksProvider;
import com.pribevik.floatingapp.host.ContactsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataAppsTest
{
	private FloatingService service;

	@Before
	public void setUp()
	{
		service = Host.service();
	}

	@After
	public void tearDown()
	{
		service.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS).edit().clear().commit();
	}

	/** A provider that refuses reads and writes, as one does to an app without the permission. */
	public static class RefusingProvider extends BookmarksProvider
	{
		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			// Both overrides throw SecurityException. The class is registered under the contacts
			// or the bookmarks authority so that saves and reads fail.
			throw new SecurityException("Permission denial");
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values)
		{
			throw new SecurityException("Permission denial");
		}
	}

	/** Sends the service command that the app asked for, as the platform would. */
	private Window follow()
	{
		// Takes only the next service intent, so it must come right after the action that sent it,
		// with no other command in between.
		Intent i = Shadows.shadowOf(service).getNextStartedService();
		Host.send(service, i.getStringExtra("APPID"), i.getStringExtra("APPDATA"));
		return Host.window(i.getStringExtra("APPID"));
	}

	private static List<String> names(GridView grid)
	{
		// Builds each cell through the adapter and reads its app1_name2 text, so the grid needs no
		// layout pass.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.app1_name2)).getText().toString());
		return names;
	}

	@Test
	public void allAppsGridsOpenAppsAndMoveFavourites()
	{
		// The allapps command opens a window registered as allapps2.
		Host.send(service, "allapps", null);
		Window w = Host.window("allapps2");
		GridView favourites = (GridView) Host.find(w, R.id.app1_list);
		GridView others = (GridView) Host.find(w, R.id.app2_list);
		// There are no favourites at first, and the rest must already be in case-insensitive
		// order.
		assertEquals(0, favourites.getAdapter().getCount());
		List<String> all = names(others);
		List<String> sorted = new ArrayList<String>(all);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, all);
		int dialer = all.indexOf("Dialer");
		// A long press moves the app into favourites; the favourites grid is looked up again
		// before it is used.
		others.getAdapter().getView(dialer, null, others).performLongClick();
		assertEquals(List.of("Dialer"), names((GridView) Host.find(w, R.id.app1_list)));
		favourites = (GridView) Host.find(w, R.id.app1_list);
		// Opening a favourite closes the grid and sends a service command, which follow replays to
		// open the app.
		favourites.getAdapter().getView(0, null, favourites).performClick();
		assertFalse(Window.windows.contains(w));
		assertNotNull(follow());

		Host.send(service, "allapps", null);
		Window again = Host.window("allapps2");
		// The back key and the close button each close the window on their own.
		again.ws.content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(Window.windows.contains(again));
		Host.send(service, "allapps", null);
		Window third = Host.window("allapps2");
		Host.find(third, R.id.app1_close).performClick();
		assertFalse(Window.windows.contains(third));
	}

	@Test
	public void activeWindowsListOthersAndBringThemUp()
	{
		Window actives = Host.open(service, "actives", null);
		// With no other window open, the list holds a single text row instead of window rows.
		assertEquals("No other windows are open", ((TextView) ((ViewGroup) Host.find(actives, R.id.app1_list)).getChildAt(0)).getText().toString());
		actives.windowClose();
		Window dialer = Host.open(service, "dialer", null);
		Host.find(dialer, R.id.app3_button7).performClick();
		Window stopwatch = Host.open(service, "stopwatch", null);
		stopwatch.windowMinimize();
		actives = Host.open(service, "actives", null);
		ViewGroup list = (ViewGroup) Host.find(actives, R.id.app1_list);
		// There are two rows, in this order: the dialer described by its typed number, then the
		// minimized stopwatch.
		assertEquals(2, list.getChildCount());
		assertEquals("Number 7", ((TextView) list.getChildAt(0).findViewById(R.id.app1_desc)).getText().toString());
		assertEquals("minimized", ((TextView) list.getChildAt(1).findViewById(R.id.app1_desc)).getText().toString());
		// Deleting closes the dialer. The list is read again, so row 0 is now the stopwatch, and
		// tapping it restores it and closes the list.
		list.getChildAt(0).findViewById(R.id.app1_delete).performClick();
		assertFalse(Window.windows.contains(dialer));
		list = (ViewGroup) Host.find(actives, R.id.app1_list);
		list.getChildAt(0).performClick();
		assertFalse(stopwatch.minimized);
		assertFalse(Window.windows.contains(actives));
	}

	@Test
	public void contactsSavedByOneAppAreListedByTheOther() throws Exception
	{
		// A provider that refuses the save makes it fail; the app says so and keeps the window.
		Robolectric.setupContentProvider(RefusingProvider.class, ContactsContract.AUTHORITY);
		Window failed = Host.open(service, "addcontact", "555 123");
		Host.find(failed, R.id.contact_save).performClick();
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, Host.find(failed, R.id.contact_done).getVisibility());
		failed.windowClose();

		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Opened with a number, which fills the first row; a name is typed and add appends a
		// second row.
		Window add = Host.open(service, "addcontact", "555 123");
		((EditText) Host.find(add, R.id.contact_name)).setText("Zed");
		Host.find(add, R.id.contact_add).performClick();
		LinearLayout rows = (LinearLayout) Host.find(add, R.id.contact_list);
		View second = rows.getChildAt(1);
		// The type button shows the type picker, and choosing work e-mail hides it again.
		second.findViewById(R.id.contact_type).performClick();
		assertEquals(View.VISIBLE, Host.find(add, R.id.contact_typer).getVisibility());
		Host.find(add, R.id.contact_type_email_work).performClick();
		assertEquals(View.GONE, Host.find(add, R.id.contact_typer).getVisibility());
		((EditText) second.findViewById(R.id.contact_value)).setText("zed@example.com");
		Host.find(add, R.id.contact_add).performClick();
		// A third empty row is added and deleted before saving, after which the done view shows.
		rows.getChildAt(2).findViewById(R.id.contact_delete).performClick();
		Host.find(add, R.id.contact_save).performClick();
		assertEquals(View.VISIBLE, Host.find(add, R.id.contact_done).getVisibility());
		// A second contact is saved with a name only.
		Window more = Host.open(service, "addcontact", null);
		((EditText) Host.find(more, R.id.contact_name)).setText("Ann");
		Host.find(more, R.id.contact_save).performClick();

		Window find = Host.open(service, "findcontact", null);
		ListView contacts = (ListView) Host.find(find, R.id.app5_contactsView);
		// Both contacts are listed, with the alphabetically earlier name first. Filtering is
		// posted to the main looper, so the looper is idled before counting.
		assertEquals(2, contacts.getAdapter().getCount());
		assertEquals("Ann", contacts.getAdapter().getItem(0).toString());
		((EditText) Host.find(find, R.id.app5_filter)).setText("ze");
		ShadowLooper.idleMainLooper();
		assertEquals(1, contacts.getAdapter().getCount());
		// Opening the single match shows its name and both saved entries, the number and the
		// e-mail address.
		contacts.performItemClick(null, 0, 0);
		assertEquals("Zed", ((TextView) Host.find(find, R.id.app5_nameView)).getText().toString());
		ListView entries = (ListView) Host.find(find, R.id.app5_entriesView);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
			shown.add(entries.getAdapter().getItem(i).toString());
		// The message lists every entry shown, so a failure reports what was there.
		assertTrue(shown.toString(), shown.contains("555 123") && shown.contains("zed@example.com"));

		// Each action opens the entry's dialog and taps one button. Call and SMS start tel: and
		// sms: URIs with the number, e-mail starts mailto:, and Copy fills the clipboard and shows
		// a toast.
		action(find, entries, shown.indexOf("555 123"), "Call");
		assertEquals("tel:555 123", Shadows.shadowOf(service).getNextStartedActivity().getDataString());
		action(find, entries, shown.indexOf("555 123"), "Send SMS");
		assertEquals("sms:555 123", Shadows.shadowOf(service).getNextStartedActivity().getDataString());
		action(find, entries, shown.indexOf("zed@example.com"), "Write e-mail");
		assertEquals("mailto:zed@example.com", Shadows.shadowOf(service).getNextStartedActivity().getDataString());
		action(find, entries, shown.indexOf("555 123"), "Copy");
		ClipboardManager clip = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("555 123", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

		// Sharing goes through QuickLaunchShareVCF with the name and a VCF text that holds the
		// number.
		WindowTest.tapMenu(find, "Share contact");
		Intent share = Shadows.shadowOf(service).getNextStartedActivity();
		assertEquals(QuickLaunchShareVCF.class.getName(), share.getComponent().getClassName());
		assertEquals("Zed", share.getStringExtra("NAME"));
		assertTrue(share.getStringExtra("VCF").contains("555 123"));
		// The Add contact menu item sends an addcontact command to the service.
		WindowTest.tapMenu(find, "Add contact");
		assertEquals("addcontact", Shadows.shadowOf(service).getNextStartedService().getStringExtra("APPID"));
	}

	/** Taps an entry of the open contact and then the action button with the given text. */
	private static void action(Window find, ListView entries, int entry, String text)
	{
		// Every button whose text matches is clicked; if none matches, nothing is clicked.
		entries.performItemClick(null, entry, 0);
		assertEquals(View.VISIBLE, Host.find(find, R.id.app5_dialogLayout).getVisibility());
		LinearLayout actions = (LinearLayout) Host.find(find, R.id.app5_actionsLayout);
		for (int i = 0; i < actions.getChildCount(); i++)
			if (((Button) actions.getChildAt(i)).getText().toString().equals(text))
				actions.getChildAt(i).performClick();
	}

	@Test
	public void notesAreSavedPagedSharedListedAndDeleted()
	{
		// Milk is page 1, and the first add makes bread page 2. The second add leaves an empty
		// page 3 current. Prev then shows 2 / 3, next returns to page 3, and removing it leaves 2
		// / 2.
		Window note = Host.open(service, "quicknote", null);
		((EditText) Host.find(note, R.id.app24_name)).setText("Shopping");
		((EditText) Host.find(note, R.id.app24_text)).setText("milk");
		Host.find(note, R.id.app24_page_add).performClick();
		((EditText) Host.find(note, R.id.app24_text)).setText("bread");
		Host.find(note, R.id.app24_page_add).performClick();
		Host.find(note, R.id.app24_page_prev).performClick();
		assertEquals("2 / 3", ((TextView) Host.find(note, R.id.app24_pager)).getText().toString());
		Host.find(note, R.id.app24_page_next).performClick();
		Host.find(note, R.id.app24_page_remove).performClick();
		assertEquals("2 / 2", ((TextView) Host.find(note, R.id.app24_pager)).getText().toString());
		// Saving relabels the button and stores one preference key for the note.
		Host.find(note, R.id.app24_save).performClick();
		assertEquals("Saved", ((Button) Host.find(note, R.id.app24_save)).getText().toString());
		SharedPreferences notes = service.getSharedPreferences("FLOAT_NOTES", Context.MODE_PRIVATE);
		assertEquals(1, notes.getAll().size());

		// Sharing all pages joins them under numbered headers; the second page appears as 2. page:
		// followed by a newline and its text.
		WindowTest.tapMenu(note, "Share all pages");
		Intent share = Shadows.shadowOf(service).getNextStartedActivity();
		assertEquals(QuickLaunchShareText.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("text"), share.getStringExtra("text").contains("2. page: \nbread"));
		note.windowClose();
		// The only key so far belongs to the saved note; the second note adds another.
		String shopping = notes.getAll().keySet().iterator().next();
		Window other = Host.open(service, "quicknote", null);
		((EditText) Host.find(other, R.id.app24_name)).setText("Todo");
		Host.find(other, R.id.app24_save).performClick();
		other.windowClose();
		// Keyed N_2 (Todo) and N_3 (Shopping), the preferences hand the notes back in that order, unsorted.
		String todo = notes.getString(notes.getAll().keySet().stream().filter(k -> !k.equals(shopping)).findFirst().get(), null);
		notes.edit().clear().putString("N_2", todo).putString("N_3", notes.getString(shopping, null)).commit();

		// A malformed note leaves the list without rows, and typing in the filter is harmless.
		notes.edit().putString("N_9", "bad").commit();
		Window broken = Host.open(service, "notes", null);
		((EditText) Host.find(broken, R.id.app28_filter)).setText("shop");
		broken.windowClose();
		// The bad note is removed so that the next list reads only valid notes.
		notes.edit().remove("N_9").commit();

		Window list = Host.open(service, "notes", null);
		ListView rows = (ListView) Host.find(list, R.id.app28_list);
		View row = rows.getAdapter().getView(0, null, rows);
		// The note keyed N_3 comes first although the preferences return N_2 first, so the list
		// orders the notes itself. The date line is groups of two digits in the form dd/dd/dd,
		// dd:dd.
		assertEquals("Shopping", ((TextView) row.findViewById(R.id.app1_name2)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.app1_desc)).getText().toString().matches("\\d\\d/\\d\\d/\\d\\d, \\d\\d:\\d\\d"));
		((EditText) Host.find(list, R.id.app28_filter)).setText("zzz");
		// Each filter change is posted, so the looper is idled before counting: no match gives 0,
		// shop gives 1, and empty text restores the list.
		ShadowLooper.idleMainLooper();
		assertEquals(0, rows.getAdapter().getCount());
		((EditText) Host.find(list, R.id.app28_filter)).setText("shop");
		ShadowLooper.idleMainLooper();
		assertEquals(1, rows.getAdapter().getCount());
		((EditText) Host.find(list, R.id.app28_filter)).setText("");
		ShadowLooper.idleMainLooper();
		assertEquals("Shopping", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.app1_name2)).getText().toString());
		// The row captured before filtering still opens its note through a quicknote command. The
		// reopened note shows its name and the page text bread.
		row.performClick();
		Window reopened = follow();
		assertEquals("bread", ((EditText) Host.find(reopened, R.id.app24_text)).getText().toString());
		assertEquals("Shopping", ((EditText) Host.find(reopened, R.id.app24_name)).getText().toString());

		list = Host.open(service, "notes", null);
		rows = (ListView) Host.find(list, R.id.app28_list);
		// Deleting asks for confirmation; answering yes leaves one note.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.app1_delete).performClick();
		Host.find(list, R.id.dialog_confirm_yes).performClick();
		assertEquals(1, notes.getAll().size());
		// The Quick note menu item sends a quicknote command.
		WindowTest.tapMenu(list, "Quick note");
		assertEquals("quicknote", Shadows.shadowOf(service).getNextStartedService().getStringExtra("APPID"));
	}

	@Test
	public void bookmarksAreAddedListedAndOpened() throws Exception
	{
		// A provider that refuses the save makes it fail and the app says so. A list that cannot
		// read its bookmarks stays empty and still filters.
		Robolectric.setupContentProvider(RefusingProvider.class, Browser.BOOKMARKS_URI.getAuthority());
		// The add data is the title, the ~//~~//~ separator, then the URL.
		Window failed = Host.open(service, "addbookmark", "Example~//~~//~example.com");
		Host.find(failed, R.id.app28_save).performClick();
		assertEquals("Error", ShadowToast.getTextOfLatestToast());
		// On failure the button keeps its Save label.
		assertEquals("Save", ((Button) Host.find(failed, R.id.app28_save)).getText().toString());
		failed.windowClose();
		Window none = Host.open(service, "bookmarks", null);
		((EditText) Host.find(none, R.id.app28_filter)).setText("ex");
		none.windowClose();

		Robolectric.setupContentProvider(BookmarksProvider.class, Browser.BOOKMARKS_URI.getAuthority());
		// A bookmark with a URL and no title, inserted straight into the provider.
		android.content.ContentValues untitled = new android.content.ContentValues();
		untitled.put(Browser.BookmarkColumns.URL, "http://untitled.example/");
		untitled.put(Browser.BookmarkColumns.BOOKMARK, 1);
		service.getContentResolver().insert(Browser.BOOKMARKS_URI, untitled);
		Window add = Host.open(service, "addbookmark", "Example~//~~//~example.com");
		assertEquals("example.com", ((EditText) Host.find(add, R.id.app28_url)).getText().toString());
		Host.find(add, R.id.app28_save).performClick();
		assertEquals("Added", ((Button) Host.find(add, R.id.app28_save)).getText().toString());
		Window another = Host.open(service, "addbookmark", null);
		((EditText) Host.find(another, R.id.app28_title)).setText("another");
		((EditText) Host.find(another, R.id.app28_url)).setText("https://a.example/");
		Host.find(another, R.id.app28_save).performClick();

		Window list = Host.open(service, "bookmarks", null);
		final ListView rows = (ListView) Host.find(list, R.id.app28_list);
		assertEquals(3, rows.getAdapter().getCount());
		// The bookmark without a title sorts as an empty name, first.
		View untitledRow = rows.getAdapter().getView(0, null, rows);
		assertEquals("http://untitled.example/", ((TextView) untitledRow.findViewById(R.id.app1_desc)).getText().toString());
		View first = rows.getAdapter().getView(1, null, rows);
		assertEquals("another", ((TextView) first.findViewById(R.id.app1_name2)).getText().toString());
		View second = rows.getAdapter().getView(2, null, rows);
		assertEquals("http://example.com", ((TextView) second.findViewById(R.id.app1_desc)).getText().toString());
		((EditText) Host.find(list, R.id.app28_filter)).setText("anoth");
		// Filtering to another leaves one row. Clicking it sends a browser command that follow
		// opens at that row's URL.
		ShadowLooper.idleMainLooper();
		assertEquals(1, rows.getAdapter().getCount());
		((EditText) Host.find(list, R.id.app28_filter)).setText("");
		ShadowLooper.idleMainLooper();
		assertEquals("another", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.app1_name2)).getText().toString());
		((EditText) Host.find(list, R.id.app28_filter)).setText("anoth");
		ShadowLooper.idleMainLooper();
		rows.getAdapter().getView(0, null, rows).performClick();
		Window browser = follow();
		assertEquals("https://a.example/", Shadows.shadowOf((android.webkit.WebView) Host.find(browser, R.id.browser_webView)).getLastLoadedUrl());
	}

	private static String row(ListView list, String title)
	{
		// Finds a row by its title in app1_desc and returns the value in app1_name2, or null when
		// no row has that title.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.app1_desc)).getText().toString().equals(title))
				return ((TextView) v.findViewById(R.id.app1_name2)).getText().toString();
		}
		return null;
	}

	@Test
	public void systemInfoRowsRefresh() throws Exception
	{
		// With Robolectric's 4096-byte blocks, 25600 blocks make 100.0 MB and 2560 free blocks
		// make 10.0 MB, the text asserted below.
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 25600, 2560, 2560);
		Window w = Host.open(service, "sysinfo", null);
		final ListView list = (ListView) w.ws.content;
		for (String title : new String[] { "Time", "Date", "Download", "Upload", "Battery", "Network", "RAM" })
			assertNotNull(title, row(list, title));
		assertEquals("10.0 MB free / 100.0 MB", row(list, "Internal storage"));
		// Before any battery broadcast the row shows Measuring….
		assertEquals("Measuring…", row(list, "Battery"));
		// Level 45 on a scale of 50 gives 45 / 50 = 90%; waitFor waits until the row shows it.
		service.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 45).putExtra(android.os.BatteryManager.EXTRA_SCALE, 50));
		Host.waitFor(() -> row(list, "Battery").equals("Remaining: 90%"));
		w.windowClose();
	}
}
