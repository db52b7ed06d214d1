/*
 * Follows the real launch path in one run. MainActivity is built with a launcher intent and made
 * visible, and the service intent it started is replayed into a freshly built FloatingService. The
 * main looper is then drained before results are read. The service is reported as allowed only
 * when FloatingService.inst points at the instance built here.
 */
package com.pribevik.floatingapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does, under Robolectric: prints the main screen, hands the
 * service the intent the screen sent, and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
		View root = a.getWindow().getDecorView();
		System.out.println("Main screen shows:");
		print(root);
		Intent sent = Shadows.shadowOf(a).getNextStartedService();
		System.out.println("Main screen started: " + sent.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1. Idling the main looper afterwards
		// runs anything the service posted before Window.windows is counted.
		FloatingService s = Robolectric.buildService(FloatingService.class, sent).create().startCommand(0, 1).get();
		ShadowLooper.idleMainLooper();
		System.out.println("Service: licence " + (FloatingService.inst == s ? "allowed" : "refused, commands are ignored")
			+ "; open windows: " + Window.windows.size());
		// visible() above attaches and lays out the decor view, so its width and height are set.
		// NATIVE graphics mode lets draw() put real pixels into the bitmap.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		FileOutputStream out = new FileOutputStream("target/start.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}

	private static void print(View v)
	{
		// An invisible or gone view is skipped together with its whole subtree. A TextView with
		// empty text is not printed, but a visible ViewGroup is always descended.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
