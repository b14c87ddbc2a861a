package com.lorridex.inforadars;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Great-circle distance and bearing between two points given as decimal-degree strings, and the
 * backup notice sent after each settings change.
 */
class GeoUtils
{
	private static final double	RADIO_TIERRA	= 6371000.0;	// Metros

	/**
	 * Haversine distance in whole metres, as a string.
	 */
	static String calculateDistance(String lat1, String lon1, String lat2, String lon2)
	{
		double fi1 = Math.toRadians(Double.parseDouble(lat1));
		double fi2 = Math.toRadians(Double.parseDouble(lat2));
		double dFi = fi2 - fi1;
		double dLambda = Math.toRadians(Double.parseDouble(lon2) - Double.parseDouble(lon1));

		double a = Math.sin(dFi / 2) * Math.sin(dFi / 2) + Math.cos(fi1) * Math.cos(fi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return String.valueOf(Math.round(RADIO_TIERRA * c));
	}

	/**
	 * Initial bearing from the first point to the second, in whole degrees from north, 0 to 359.
	 */
	static int calculateBearing(String lat1, String lon1, String lat2, String lon2)
	{
		double fi1 = Math.toRadians(Double.parseDouble(lat1));
		double fi2 = Math.toRadians(Double.parseDouble(lat2));
		double dLambda = Math.toRadians(Double.parseDouble(lon2) - Double.parseDouble(lon1));

		double y = Math.sin(dLambda) * Math.cos(fi2);
		double x = Math.cos(fi1) * Math.sin(fi2) - Math.sin(fi1) * Math.cos(fi2) * Math.cos(dLambda);

		return (int) ((Math.round(Math.toDegrees(Math.atan2(y, x))) + 360) % 360);
	}

	/**
	 * Tells Android's backup service that the stored preferences have changed.
	 */
	static void onSettingChanged(Context context)
	{
		new BackupManager(context).dataChanged();
	}
}
