/*
 * Robolectric tests that drive the floating file browser and the video, image, PDF and music
 * windows through their views, then check the intents, preferences and player state those windows
 * leave behind. setUp fills a fresh temporary folder with empty media files, a subfolder and a
 * four-page PDF, and points every path preference at it so each chooser opens there. tearDown
 * clears the preferences afterwards. The helpers read chooser rows by their name view and pick a
 * file, then reopen the window named in the pick's service intent. For PDFs they pass the viewer's
 * render request to PdfRenderService, so the answer reaches the viewer on the main looper.
 */
package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pribevik.floatingapp.host.PdfRenderService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FilesMediaTest
{
	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so files made by one
	 * test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private FloatingService service;
	private SharedPreferences prefs;
	private File dir;

	@Before
	public void setUp() throws Exception
	{
		service = Host.service();
		// The "FLOAT" preferences are where the windows store their paths and settings, so writes
		// here steer the windows and their writes can be asserted here.
		prefs = service.getSharedPreferences("FLOAT", Context.MODE_MULTI_PROCESS);
		dir = folder.newFolder("files");
		// The subfolder gives the browser a directory to enter, and gives the music selector a
		// folder to long-click.
		new File(dir, "sub").mkdir();
		// Zero-length files are enough for listing and dispatch by name. Only the PDF gets
		// content, because the viewer's pager shows the page count it reports.
		for (String name : new String[] { "song.mp3", "clip.mp4", "pic.png", "notes.txt", "b.ogg" })
			new File(dir, name).createNewFile();
		FileOutputStream out = new FileOutputStream(new File(dir, "doc.pdf"));
		out.write(pdf(4));
		out.close();
		// The canonical path is stored so that it compares equal to the values path() returns.
		for (String key : new String[] { "FILEMGR_PATH", "VIDEO_PATH", "IMAGE_PATH", "PDF_PATH", "MUSIC_PATH" })
			prefs.edit().putString(key, dir.getCanonicalPath()).commit();
	}

	/** A PDF file with the given number of pages. */
	private static byte[] pdf(int pages) throws Exception
	{
		// Object 1 is the catalog and object 2 the page tree, whose /Count is the page count. Page
		// objects follow from 3, so pdf(4) writes objects 3 to 6.
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Count " + pages + " >> endobj\n");
		for (int i = 0; i < pages; i++)
			pdf.append(i + 3).append(" 0 obj << /Type /Page >> endobj\n");
		// ISO-8859-1 maps each character to exactly one byte, so the text goes out unchanged.
		return pdf.append("%%EOF\n").toString().getBytes("ISO-8859-1");
	}

	@After
	public void tearDown()
	{
		// Clearing here means settings such as MUSIC_SET_PLAYRANDOM or a changed FILEMGR_PATH
		// never carry into the next test's setUp.
		prefs.edit().clear().commit();
	}

	/**
	 * Each row is built fresh with a null convertView, and its app1_name text is read in adapter
	 * order, so the result is exactly what the list would show.
	 */
	private static List<String> names(ListView list)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.app1_name)).getText().toString());
		return names;
	}

	/**
	 * Returns a newly built row, so clicks on it work only because the adapter attaches its
	 * listeners in getView. It returns null when no name matches exactly.
	 */
	private static View row(ListView list, String name)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.app1_name)).getText().toString().equals(name))
				return v;
		}
		return null;
	}

	/** The file list inside a chooser window. */
	private static ListView files(Window w)
	{
		// Walks down first children until it reaches a ListView. This relies on each level's first
		// child leading to the list.
		View v = w.ws.content;
		while (!(v instanceof ListView))
			v = ((ViewGroup) v).getChildAt(0);
		return (ListView) v;
	}

	private Intent nextService()
	{
		// Each call takes the next queued intent off the shadow, so repeated calls walk through
		// the started services and yield null once none are left.
		return Shadows.shadowOf(service).getNextStartedService();
	}

	private String path(String name) throws Exception
	{
		return new File(dir, name).getCanonicalPath();
	}

	@Test
	public void fileBrowserListsOpensByTypeAndRemembersThePath() throws Exception
	{
		// These two names differ only in case. The expected order puts ".." first, then folders,
		// then files sorted case-sensitively, with "Readme.md" before "readme.md".
		new File(dir, "sub/readme.md").createNewFile();
		new File(dir, "sub/Readme.md").createNewFile();
		Window w = Host.open(service, "file_browser", null);
		ListView list = files(w);
		assertEquals(List.of("..", "sub", "b.ogg", "clip.mp4", "doc.pdf", "notes.txt", "pic.png", "song.mp3"), names(list));
		row(list, "sub").performClick();
		assertEquals(List.of("..", "Readme.md", "readme.md"), names(list));
		assertEquals(path("sub"), prefs.getString("FILEMGR_PATH", null));
		row(list, "..").performClick();
		// A text file has no viewer of its own, so clicking it leaves the browser open.
		row(list, "notes.txt").performClick();
		assertTrue(Window.windows.contains(w));

		// Each pair holds a file and the APPID the browser asks the service to start for it.
		// APPDATA carries the file's path, and the browser closes once it has dispatched.
		String[][] types = { { "song.mp3", "music_player" }, { "clip.mp4", "video_player" }, { "pic.png", "image_viewer" }, { "doc.pdf", "pdfviewer" } };
		for (String[] type : types)
		{
			w = Host.open(service, "file_browser", null);
			row(files(w), type[0]).performClick();
			Intent i = nextService();
			assertEquals(type[1], i.getStringExtra("APPID"));
			assertEquals(path(type[0]), i.getStringExtra("APPDATA"));
			assertFalse(Window.windows.contains(w));
		}

		w = Host.open(service, "file_browser", null);
		// In "Open any file" mode, a pick starts the QuickLaunchViewFile activity with the path in
		// its "file" extra, rather than a window service intent.
		WindowTest.tapMenu(w, "Open any file");
		row(files(w), "notes.txt").performClick();
		Intent any = Shadows.shadowOf(service).getNextStartedActivity();
		assertEquals(QuickLaunchViewFile.class.getName(), any.getComponent().getClassName());
		assertEquals(path("notes.txt"), any.getStringExtra("file"));

		w = Host.open(service, "file_browser", null);
		WindowTest.tapMenu(w, "Root");
		// "Root" stores "/" at once. After "Remember path" is tapped, jumping to Music leaves
		// FILEMGR_PATH at "/".
		assertEquals("/", prefs.getString("FILEMGR_PATH", null));
		WindowTest.tapMenu(w, "Remember path");
		WindowTest.tapMenu(w, "Music");
		assertEquals("/", prefs.getString("FILEMGR_PATH", null));
	}

	/** Picks a file in a selector window and opens the window that the pick asks for. */
	private Window pick(String selectorId, String title, String file)
	{
		// The title check confirms the right selector opened before one of its rows is clicked.
		Window selector = Host.open(service, selectorId, null);
		assertEquals(title, selector.ws.title);
		row(files(selector), file).performClick();
		Intent pick = nextService();
		// The window is opened by hand from the pick's APPID and APPDATA, because the shadow only
		// records the service start and does not run it.
		return Host.open(service, pick.getStringExtra("APPID"), pick.getStringExtra("APPDATA"));
	}

	@Test
	public void videoIsPickedPlayedPausedWithTheBarAndResumed() throws Exception
	{
		Window w = pick("video_selector", "Select video", "clip.mp4");
		assertEquals("clip.mp4", w.ws.aplication.getCurrentDescription());
		ViewGroup top = (ViewGroup) w.ws.content;
		VideoView video = (VideoView) top.getChildAt(0);
		View overlay = top.getChildAt(1);
		SeekBar bar = (SeekBar) top.getChildAt(2);
		assertEquals("file://" + path("clip.mp4"), Shadows.shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
		assertEquals(View.GONE, bar.getVisibility());
		// Two taps on the overlay pause and resume in place, so the position stays at 12000.
		video.seekTo(12000);
		overlay.performClick();
		overlay.performClick();
		assertEquals(12000, video.getCurrentPosition());
		overlay.performClick();
		assertFalse(video.isPlaying());
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The listener is called directly with fromUser true to act as a user drag. The later
		// position of 1200 shows that the bar's progress is used as milliseconds.
		bar.setProgress(1200);
		Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1200, true);
		overlay.performClick();
		assertTrue(video.isPlaying());
		assertEquals(1200, video.getCurrentPosition());
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void imageIsPickedAndShownCentred() throws Exception
	{
		Window w = pick("image_selector", "Select image", "pic.png");
		assertEquals("pic.png", w.ws.aplication.getCurrentDescription());
		assertEquals(R.drawable.ico_image, w.ws.aplication.getIcon());
		WebView web = (WebView) w.ws.content;
		// The image is shown through an HTML page loaded with a base URL, not as a bitmap, so the
		// checks read the page's markup.
		String page = Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<img src=\"file://" + path("pic.png") + "\""));
		assertTrue(page.contains("vertical-align: center"));
		assertTrue(web.getSettings().supportZoom());
	}

	/** Installs the renderer stand-in as the app that answers RENDERPDF. */
	private void installRenderer()
	{
		// Registering both the service component and its RENDERPDF filter lets the viewer's
		// request resolve to PdfRenderService.
		ComponentName renderer = new ComponentName(PdfRenderService.PACKAGE, PdfRenderService.class.getName());
		Shadows.shadowOf(service.getPackageManager()).addServiceIfNotPresent(renderer);
		Shadows.shadowOf(service.getPackageManager()).addIntentFilterForService(renderer, new IntentFilter(PdfRenderService.PACKAGE + ".RENDERPDF"));
	}

	/** The next render request the viewer sent. */
	private Intent request() throws Exception
	{
		// A one-element array holds the result, because the lambda cannot assign a local variable.
		Intent[] found = new Intent[1];
		Host.waitFor(() -> {
			Intent i = nextService();
			// Other started services, such as window launches, are skipped. waitFor keeps polling
			// until a RENDERPDF request is queued.
			while (i != null && !(PdfRenderService.PACKAGE + ".RENDERPDF").equals(i.getAction()))
				i = nextService();
			found[0] = i;
			return i != null;
		});
		return found[0];
	}

	/** Hands the render request the viewer sent to the renderer, and its answer back. */
	private void render() throws Exception
	{
		// The service is run with the viewer's own request (flags 0, start id 1). Idling the main
		// looper then delivers the answer broadcast to the viewer.
		Robolectric.buildService(PdfRenderService.class, request()).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	private static String pager(Window w)
	{
		return ((Button) Host.find(w, R.id.app30_pager)).getText().toString();
	}

	@Test
	public void pdfPagesAreRenderedByTheRendererApp() throws Exception
	{
		installRenderer();
		Window w = pick("pdf_selector", "Select PDF", "doc.pdf");
		render();
		// The four pages come from the /Count in pdf(4). The outline button stays hidden because
		// the answer reported no outline.
		assertEquals("1 / 4", pager(w));
		assertEquals(View.VISIBLE, Host.find(w, R.id.app30_panel).getVisibility());
		assertEquals(View.GONE, Host.find(w, R.id.app30_button_outline).getVisibility());
		Host.find(w, R.id.app30_page_next).performClick();
		render();
		assertEquals("2 / 4", pager(w));
		Host.find(w, R.id.app30_page_prev).performClick();
		render();
		assertEquals("1 / 4", pager(w));

		Host.find(w, R.id.app30_pager).performClick();
		SeekBar seek = (SeekBar) Host.find(w, R.id.app30_fastseek);
		// The fast-seek bar is zero-based, so four pages give a max of 3, and typing page 3 moves
		// it to progress 2.
		assertEquals(3, seek.getMax());
		EditText number = (EditText) Host.find(w, R.id.app30_pager_spinner);
		number.setText("3");
		assertEquals(2, seek.getProgress());
		number.onEditorAction(EditorInfo.IME_ACTION_GO);
		render();
		assertEquals("3 / 4", pager(w));

		// A renderer that finds an outline writes it beside the page and says so in its answer.
		Host.find(w, R.id.app30_page_prev).performClick();
		String output = request().getStringExtra("PDF_OUTPUT");
		FileOutputStream outline = new FileOutputStream(output + ".outline");
		outline.write("0|~|~|0|~|~|Start~~~~~1|~|~|3|~|~|End~~~~~0|~|~|1|~|~|".getBytes("UTF-8"));
		outline.close();
		service.sendBroadcast(new Intent(PdfRenderService.PACKAGE + ".RENDERDONE").putExtra("PDF_OUTPUT", output)
			.putExtra("PDF_PAGES", 4).putExtra("PDF_OUTLINE", true));
		ShadowLooper.idleMainLooper();
		assertEquals("2 / 4", pager(w));
		Host.find(w, R.id.app30_button_outline).performClick();
		ListView entries = (ListView) Host.find(w, R.id.app30_outline_list);
		// The test expects the second outline entry to be shown indented as "   End" and the third
		// entry to be shown empty.
		assertEquals("   End", ((TextView) entries.getAdapter().getView(1, null, entries)).getText().toString());
		assertEquals("", ((TextView) entries.getAdapter().getView(2, null, entries)).getText().toString());
		// Clicking the second entry jumps to the last page, so the next render shows "4 / 4".
		entries.performItemClick(null, 1, 1);
		render();
		assertEquals("4 / 4", pager(w));
	}

	@Test
	public void pdfWithoutRendererOffersItAndBadFilesShowTheError() throws Exception
	{
		// With no renderer installed, the viewer shows its library panel. The download button
		// starts a chooser whose EXTRA_INTENT holds a market link for the renderer package.
		Window w = Host.open(service, "pdfviewer", path("doc.pdf"));
		Host.waitFor(() -> Host.find(w, R.id.app30_library).getVisibility() == View.VISIBLE);
		Host.find(w, R.id.app30_dl_library).performClick();
		Intent store = Shadows.shadowOf(service).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("market://details?id=com.pribevik.floatingapp.pdf", store.getDataString());

		installRenderer();
		// notes.txt is empty, so rendering fails and the viewer shows its error view instead of a
		// page.
		Window bad = Host.open(service, "pdfviewer", path("notes.txt"));
		render();
		assertEquals(View.VISIBLE, Host.find(bad, R.id.app30_error).getVisibility());

		Uri shared = Uri.parse("content://docs/doc.pdf");
		Shadows.shadowOf(service.getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(pdf(2)));
		// Another window's answer comes while this one still copies its file.
		List<Runnable> copying = new ArrayList<Runnable>();
		// Queuing the copy task, rather than running it, keeps the content-URI window in its
		// copying state while a RENDERDONE for some other output arrives.
		ShadowPausedAsyncTask.overrideExecutor(copying::add);
		Window copied = Host.open(service, "pdfviewer", shared.toString());
		service.sendBroadcast(new Intent(PdfRenderService.PACKAGE + ".RENDERDONE").putExtra("PDF_OUTPUT", "/other/pdf_1.png"));
		ShadowLooper.idleMainLooper();
		// The executor is reset before the held copy runs, so that the copy's own follow-up tasks
		// run normally. The later "1 / 2" shows that the foreign answer was ignored.
		ShadowPausedAsyncTask.reset();
		copying.forEach(Runnable::run);
		render();
		assertEquals("1 / 2", pager(copied));
	}

	private static ImageButton button(Window w, int id)
	{
		return (ImageButton) Host.find(w, id);
	}

	@Test
	public void musicPlaylistIsBuiltKeptAndPlayed() throws Exception
	{
		// ShadowMediaPlayer needs media info for every data source before it can play. Each track
		// gets a 60000 ms duration and no preparation delay.
		for (String name : new String[] { "song.mp3", "b.ogg", "sub/c.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, Uri.parse("file://" + path(name))), new ShadowMediaPlayer.MediaInfo(60000, 0));
		new File(dir, "sub/c.mp3").createNewFile();
		Window w = Host.open(service, "music_player", null);
		WindowTest.tapMenu(w, "Add files");
		Window add = Host.window("music_selector");
		// A click adds one file and closes the selector. A long click on "sub" adds the folder's
		// track, giving three entries in all.
		row(files(add), "song.mp3").performClick();
		assertFalse(Window.windows.contains(add));
		WindowTest.tapMenu(w, "Add files");
		add = Host.window("music_selector");
		row(files(add), "sub").performLongClick();
		WindowTest.tapMenu(w, "Add files");
		row(files(Host.window("music_selector")), "b.ogg").performClick();
		// Closing and reopening the player checks that the playlist is kept between windows.
		w.windowClose();

		w = Host.open(service, "music_player", null);
		ListView list = (ListView) Host.find(w, R.id.app33_filelist);
		assertEquals(3, list.getAdapter().getCount());
		// The player is read through reflection from the field named "mp", so the test can watch
		// the real MediaPlayer's shadow.
		java.lang.reflect.Field field = w.ws.aplication.getClass().getDeclaredField("mp");
		field.setAccessible(true);
		MediaPlayer mp = (MediaPlayer) field.get(w.ws.aplication);
		ShadowMediaPlayer player = Shadow.extract(mp);

		list.getAdapter().getView(1, null, list).performClick();
		assertTrue(mp.isPlaying());
		DataSource second = player.getDataSource();
		button(w, R.id.app33_play).performClick();
		assertFalse(mp.isPlaying());
		button(w, R.id.app33_play).performClick();
		assertTrue(mp.isPlaying());
		// Three nexts over three tracks wrap around to the same source.
		for (int i = 0; i < 3; i++)
			button(w, R.id.app33_next).performClick();
		assertEquals(second, player.getDataSource());
		button(w, R.id.app33_prev).performClick();
		DataSource first = player.getDataSource();
		assertFalse(first.equals(second));

		WindowTest.tapMenu(w, "Random");
		assertTrue(prefs.getBoolean("MUSIC_SET_PLAYRANDOM", false));
		// With Random on, next and then prev return to the track that was playing before, so prev
		// goes back rather than picking at random.
		button(w, R.id.app33_next).performClick();
		button(w, R.id.app33_prev).performClick();
		assertEquals(first, player.getDataSource());
		WindowTest.tapMenu(w, "Random");
		WindowTest.tapMenu(w, "Repeat one");
		assertTrue(prefs.getBoolean("MUSIC_SET_REPEATONE", false));

		SeekBar seek = (SeekBar) Host.find(w, R.id.app33_seek);
		// Setting the bar's max to the track length makes progress 30000 mean the midpoint.
		seek.setMax(60000);
		Shadows.shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
		ShadowLooper.idleMainLooper();
		assertTrue(mp.getCurrentPosition() >= 30000);
		// Idling 31 seconds runs past the end of the 60-second track. With "Repeat one" on, the
		// same source is still playing.
		ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(mp.isPlaying());
		assertEquals(first, player.getDataSource());

		// Next after deleting while the last track plays starts the list again.
		list.getAdapter().getView(2, null, list).performClick();
		DataSource last = player.getDataSource();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		list.getAdapter().getView(0, null, list).findViewById(R.id.app1_delete).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		button(w, R.id.app33_next).performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(mp.isPlaying());
		assertFalse(last.equals(player.getDataSource()));

		// Deleting the track just started leaves one entry, and play then does not start playback.
		View top = list.getAdapter().getView(0, null, list);
		top.performClick();
		top.findViewById(R.id.app1_delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		button(w, R.id.app33_play).performClick();
		assertFalse(mp.isPlaying());
		WindowTest.tapMenu(w, "Clear playlist");
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(mp.isPlaying());
		w.windowClose();
		// Closing the window releases the player to END. The reopened window shows the cleared
		// list, so clearing is kept too.
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		Window again = Host.open(service, "music_player", null);
		assertEquals(0, ((ListView) Host.find(again, R.id.app33_filelist)).getAdapter().getCount());
	}

	@Test
	public void viewAudioIntentPlaysThatFile() throws Exception
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, Uri.parse("file://" + path("song.mp3"))), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// An ACTION_VIEW intent on a file URI makes the activity start the window service, and the
		// window opened from that intent plays the file.
		QuickLaunchViewAudio a = Robolectric.buildActivity(QuickLaunchViewAudio.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path("song.mp3"))))).setup().get();
		Intent play = Shadows.shadowOf(a).getNextStartedService();
		Window w = Host.open(service, play.getStringExtra("APPID"), play.getStringExtra("APPDATA"));
		java.lang.reflect.Field field = w.ws.aplication.getClass().getDeclaredField("mp");
		field.setAccessible(true);
		MediaPlayer mp = (MediaPlayer) field.get(w.ws.aplication);
		assertTrue(mp.isPlaying());
		assertNotNull(Shadow.<ShadowMediaPlayer>extract(mp).getDataSource());
	}
}
