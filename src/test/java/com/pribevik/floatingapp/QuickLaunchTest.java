/*
 * Checks that each small launch activity finishes at once and turns its intent into either a
 * FloatingService command or a chooser. The helpers chain: run builds the activity and asserts it
 * is finishing. The result then goes either to command or to chooser. command takes the next
 * service the activity started and checks its class. chooser takes the next activity it started,
 * checks that it is a chooser with the expected title and returns the wrapped intent.
 */
package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class QuickLaunchTest
{
	/**
	 * setup() drives create, start and resume, so the activity must already have called finish by
	 * the time get returns; any activity that stays open fails the assertion.
	 */
	private static Activity run(Class<? extends Activity> c, Intent intent)
	{
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		assertTrue(a.isFinishing());
		return a;
	}

	private static Intent command(Activity a)
	{
		// If nothing was started this is null, and the next line fails with a NullPointerException
		// rather than an assertion message.
		Intent i = Shadows.shadowOf(a).getNextStartedService();
		assertEquals(FloatingService.class.getName(), i.getComponent().getClassName());
		return i;
	}

	private static Intent chooser(Activity a, String title)
	{
		Intent c = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		assertEquals(title, c.getStringExtra(Intent.EXTRA_TITLE));
		// The inner intent is returned, so callers assert on the action, data or extras the user
		// would be offered, not on the chooser itself.
		return c.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void shortcutsAndLauncherAliasesSendTheirAppId()
	{
		assertEquals("widget_5", command(run(QuickLaunchShortcut.class, new Intent().putExtra("APPID", "widget_5"))).getStringExtra("APPID"));
		// The intent carries no extra, only an alias component ending in "_calculator", and
		// "calculator" is expected as APPID, so the id comes from the component QuickLaunchApp was
		// launched under.
		Intent alias = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "com.pribevik.floatingapp.QuickLaunchApp_calculator"));
		assertEquals("calculator", command(run(QuickLaunchApp.class, alias)).getStringExtra("APPID"));
		assertEquals("allapps", command(run(QuickLaunchLauncher.class, new Intent())).getStringExtra("APPID"));
		assertEquals("actives", command(run(QuickLaunchActives.class, new Intent())).getStringExtra("APPID"));
	}

	@Test
	public void viewIntentsSendTheDecodedPath()
	{
		// The URI is percent-encoded ("My%20song") and the command carries "/sdcard/My song.mp3",
		// so a file URI is reduced to its decoded path. The content URI below is passed on whole.
		Intent audio = command(run(QuickLaunchViewAudio.class, new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/My%20song.mp3"))));
		assertEquals("music_player", audio.getStringExtra("APPID"));
		assertEquals("/sdcard/My song.mp3", audio.getStringExtra("APPDATA"));
		Intent pdf = command(run(QuickLaunchViewPDF.class, new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/a.pdf"))));
		assertEquals("pdfviewer", pdf.getStringExtra("APPID"));
		assertEquals("content://docs/a.pdf", pdf.getStringExtra("APPDATA"));
	}

	@Test
	public void openAndShareGoThroughAChooser()
	{
		Intent url = chooser(run(QuickLaunchOpenURL.class, new Intent().putExtra("URL", "http://example.com/")), "Open with");
		assertEquals("http://example.com/", url.getDataString());
		Intent file = chooser(run(QuickLaunchViewFile.class, new Intent().putExtra("file", "/sdcard/a.txt")), "Open with");
		assertEquals("file:///sdcard/a.txt", file.getDataString());

		Intent vcf = chooser(run(QuickLaunchShareVCF.class, new Intent().putExtra("NAME", "Ann").putExtra("VCF", "BEGIN:VCARD")), "Share via");
		assertEquals(Intent.ACTION_SEND, vcf.getAction());
		assertEquals("Contact: Ann", vcf.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("BEGIN:VCARD", vcf.getStringExtra(Intent.EXTRA_TEXT));
		Intent link = chooser(run(QuickLaunchShareURL.class, new Intent().putExtra("URL", "http://example.com/")), "Share via");
		assertEquals("http://example.com/", link.getStringExtra(Intent.EXTRA_TEXT));
		Intent text = chooser(run(QuickLaunchShareText.class, new Intent().putExtra("text", "note")), "Share via");
		assertEquals("note", text.getStringExtra(Intent.EXTRA_TEXT));
	}
}
