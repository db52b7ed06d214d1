package com.pribevik.floatingapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Main screen: starts the floating service and shows the user's own apps.
 */
public class MainActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		startService(new Intent(this, FloatingService.class));
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.main_myapps, new FragmentMyApps()).commit();
		if (getIntent().getBooleanExtra("BUY_PAID", false))
			FragmentMyApps.showBuyDialog(this);
	}
}
