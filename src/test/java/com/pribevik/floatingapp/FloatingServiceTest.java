package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatingServiceTest
{
	@Test
	public void runAppOpensTheAppInAWindow()
	{
		Host.service();
		FloatingService.runApp(new com.pribevik.floatingapp.app9.Application());
		Window w = Host.window("stopwatch");
		assertEquals("Stopwatch", ((TextView) Host.find(w, R.id.window_header_title)).getText().toString());
		assertTrue(Host.find(w, R.id.app9_startButton).isShown());
	}
}
