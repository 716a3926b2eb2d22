/*
 * Registers a gravity-sensor listener that feeds the device's down direction to the native
 * library. Each reading is divided by standard gravity and passed with the x and y axes swapped.
 * Both are negated when the display is rotated to 180 or 270 degrees. With no gravity sensor,
 * nothing is registered.
 */
package com.velsatia.asura;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

class AsuraInput
{

public static void onCreate ()
{
	SensorManager xSensorManager  = (SensorManager)Asura.getAppContext().getSystemService(Context.SENSOR_SERVICE);
	Sensor xAccelerometer = xSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
	Display xDisplay 		= Asura.getMainActivity().getWindowManager().getDefaultDisplay();
	
	if (xAccelerometer != null)
	{
		Asura.OutputToDebugger.info("Found a gravity sensor!");
		xSensorManager.registerListener
		(new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			public void onSensorChanged(SensorEvent event) {
				
				//Update device interpretation of gravity into the asura library gravity direction
				// we need to compensate for rotation if rotation_180 or rotation_270
				float fScaleFactor = xDisplay.getRotation() > Surface.ROTATION_90 ? -1.0f : 1.0f;
				// Example: a flat device reading about (0, 0, 9.81) gives (0, 0, 1); reading (0,
				// 9.81, 0) at rotation 0 gives (1, 0, 0).
				AsuraLib.setDeviceDownDirection(fScaleFactor * event.values[1] / SensorManager.GRAVITY_EARTH, 
														  fScaleFactor * event.values[0] / SensorManager.GRAVITY_EARTH,
														  event.values[2]/ SensorManager.GRAVITY_EARTH);
			}

		}, xAccelerometer, SensorManager.SENSOR_DELAY_GAME);
	}
}

}
