package com.brimetia.librarycomponent;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the device's location mode.
 */
public class Locator
{
	/**
	 * The device-only (GPS) mode.
	 */
	public static final int gpsMode = Settings.Secure.LOCATION_MODE_SENSORS_ONLY;

	/**
	 * The location mode from the secure settings; 0 when location is off.
	 */
	public static int getLocationMode(Context context)
	{
		// Falls back to LOCATION_MODE_OFF when the setting is missing. Compare the result with
		// gpsMode.
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
			Settings.Secure.LOCATION_MODE_OFF);
	}
}
