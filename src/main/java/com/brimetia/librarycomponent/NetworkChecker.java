/*
 * Asks the connectivity service on each call whether an active network exists and is connected;
 * answers false when the service or the active network is missing.
 */
package com.brimetia.librarycomponent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a data network is connected.
 */
public class NetworkChecker
{
	public boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
