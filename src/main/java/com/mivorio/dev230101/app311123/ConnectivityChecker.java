package com.mivorio.dev230101.app311123;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. Its callers have no Context at hand, so it asks the
 * process's Application (ActivityThread.currentApplication(), set once the app is bound) for the
 * ConnectivityManager.
 */
public final class ConnectivityChecker {

	private ConnectivityChecker() {
	}

	public static boolean isConnected() {
		Application app = ActivityThread.currentApplication();
		if (app == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}
}
