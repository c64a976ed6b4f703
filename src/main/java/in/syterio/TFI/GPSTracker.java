/*
 * Reads the last known location, preferring GPS and falling back to the network provider; a
 * missing location permission or no fix from either gives 0 for both coordinates.
 */
package in.syterio.TFI;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position, from GPS or else the network; 0 when there is no fix.
 */
public class GPSTracker {

	private final LocationManager locationManager;

	public GPSTracker(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private Location lastFix() {
		try {
			Location fix = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return fix != null ? fix : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * Each getter reads the last fix anew, so latitude and longitude come from two separate
	 * lookups.
	 */
	public double getLatitude() {
		Location fix = lastFix();
		return fix == null ? 0 : fix.getLatitude();
	}

	public double getLongitude() {
		Location fix = lastFix();
		return fix == null ? 0 : fix.getLongitude();
	}
}
