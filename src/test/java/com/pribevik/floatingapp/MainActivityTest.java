package com.pribevik.floatingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void launcherStartsTheServiceAndShowsMyApps()
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		Intent started = Shadows.shadowOf(a).getNextStartedService();
		assertEquals(FloatingService.class.getName(), started.getComponent().getClassName());
		assertNotNull(a.findViewById(R.id.myapps_addurl));
	}
}
