/*
 * Creates the app-wide app-open ad manager when the process starts, before any activity can need
 * it.
 */
package com.prilano.bubblelevel;

import android.app.Application;

import appopen.AppOpenAdManager;

public class MyApplication
	extends Application
{
	public static AppOpenAdManager appOpenAdManager;

	@Override
	public void onCreate() {
		super.onCreate();
		appOpenAdManager = new AppOpenAdManager(this);
	}
}
