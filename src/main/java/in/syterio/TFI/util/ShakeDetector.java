/*
 * Calls the listener's hearShake() on the third accelerometer reading of magnitude 13 or more
 * within half a second of the first; start() registers for readings and returns false when there
 * is no accelerometer.
 */
package in.syterio.TFI.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and calls hearShake() when the device is shaken: several strong
 * accelerations within half a second.
 */
public class ShakeDetector implements SensorEventListener {

	public interface Listener {
		void hearShake();
	}

	private static final double SHAKE_ACCELERATION = 13;
	private static final long WINDOW_NS = 500000000L;
	private static final int SHAKE_COUNT = 3;

	private final Listener listener;
	private long firstTimestamp;
	private int count;

	public ShakeDetector(Listener listener) {
		this.listener = listener;
	}

	public boolean start(SensorManager sensorManager) {
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		return accelerometer != null
				&& sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		// Magnitude includes gravity, so a device lying still reads about 9.8 and never counts,
		// while a reading of 20, 5, 9.8 gives about 22.8 and does.
		if (Math.sqrt(x * x + y * y + z * z) < SHAKE_ACCELERATION)
			return;
		// A stale window restarts here, with this reading as its first.
		if (count == 0 || event.timestamp - firstTimestamp > WINDOW_NS) {
			firstTimestamp = event.timestamp;
			count = 0;
		}
		if (++count >= SHAKE_COUNT) {
			count = 0;
			listener.hearShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
