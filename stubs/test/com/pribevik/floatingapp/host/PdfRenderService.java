/*
 * Stand-in for the maker's separate PDF renderer app (package com.pribevik.floatingapp.pdf),
 * which is not served. It answers each RENDERPDF request from the PDF it is given: the number of
 * its page objects, a plain white page image at PDF_OUTPUT and an empty outline beside it; a file
 * that is not a PDF, or a page it does not have, gives PDF_ERROR. It sits with the tests, not in
 * the app: the tests and tries register it as the installed renderer; the app's manifest does not.
 */
package com.pribevik.floatingapp.host;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PdfRenderService extends Service
{
	public static final String PACKAGE = "com.pribevik.floatingapp.pdf";
	private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String output = intent.getStringExtra("PDF_OUTPUT");
		Intent done = new Intent(PACKAGE + ".RENDERDONE");
		done.putExtra("PDF_OUTPUT", output);
		try
		{
			int pages = countPages(new File(intent.getStringExtra("PDF_INPUT")));
			int page = intent.getIntExtra("PDF_PAGE", 0);
			if (page < 0 || page >= pages)
				throw new IOException("no page " + page);
			Bitmap bmp = Bitmap.createBitmap(210, 297, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(Color.WHITE);
			FileOutputStream out = new FileOutputStream(output);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			new FileOutputStream(output + ".outline").close();
			done.putExtra("PDF_PAGES", pages);
			done.putExtra("PDF_OUTLINE", false);
		}
		catch (Exception e)
		{
			done.putExtra("PDF_ERROR", true);
		}
		sendBroadcast(done);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/** Counts the page objects of a PDF file. */
	private static int countPages(File pdf) throws IOException
	{
		byte[] data = new byte[(int) pdf.length()];
		FileInputStream in = new FileInputStream(pdf);
		int read = 0;
		while (read < data.length)
			read += in.read(data, read, data.length - read);
		in.close();
		String text = new String(data, "ISO-8859-1");
		if (!text.startsWith("%PDF-"))
			throw new IOException("not a PDF");
		int pages = 0;
		for (Matcher m = PAGE.matcher(text); m.find(); )
			pages++;
		return pages;
	}
}
