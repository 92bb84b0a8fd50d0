/*
 * Turns device orientation sensor readings into a smoothed azimuth and pitch and pushes them to
 * one listener. start prefers the rotation vector sensor and otherwise falls back to the
 * accelerometer and magnetometer pair, registering on the given handler. onSensorChanged then
 * takes the branch that matches what start found. Both branches wrap each new azimuth to within
 * half a turn of the running average, blend it in with a factor of 0.1 and keep the average
 * between 0 and 2*PI. stop drops the listener and unregisters from every sensor.
 */
package com.jalvenex.gamelibrary;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public class GameSensorManager implements SensorEventListener {

	public interface GameSensorManagerListener {
		public void onYawPitchUpdate(float azimuth, float pitch);
	}

	private Context context;
	private SensorManager sensorManager;
	private GameSensorManagerListener listener;
	private Sensor rotationVectorSensor;
	private Sensor accelerometer;
	private Sensor magnetometer;

	float[] mGravity = new float[3];
	float[] mGeomagnetic = new float[3];
	float[] mRotationVector = new float[3];
	/**
	 * Passed as the sampling period, which registerListener reads in microseconds, so 100000 asks
	 * for about one reading every 100 ms.
	 */
	private int updateRate = 100000;
	/**
	 * Running averages shared by both branches; zero doubles as "not yet set".
	 */
	private float avgBearingRad = 0;
	private float avgPitch = 0;
	private Handler handler;

	public GameSensorManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void start(GameSensorManagerListener listener) {
		this.listener = listener;

		// Which sensor field is non-null decides the branch onSensorChanged takes, so start must
		// run before any event arrives.
		rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotationVectorSensor == null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			sensorManager.registerListener(this, accelerometer, updateRate, handler);
			sensorManager.registerListener(this, magnetometer, updateRate, handler);
		} else {
			sensorManager.registerListener(this, rotationVectorSensor, updateRate, handler);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Exponential smoothing: with old 1.0, new 2.0 and factor 0.1 the result is 0.9 + 0.2 = 1.1.
	 */
	private float movingAverage(float oldVal,float newVal,float factor){
		return oldVal*(1-factor)+factor*newVal;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (rotationVectorSensor != null) {
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				float[] matrix = new float[16];
				float[] values = new float[3];

				// the event may carry more values than the three vector components
				for (int i = 0; i < event.values.length && i < mRotationVector.length; i++)
					mRotationVector[i] = event.values[i];

				// Only the first three components are copied, and getRotationMatrixFromVector
				// works from them.
				SensorManager.getRotationMatrixFromVector(matrix, mRotationVector);
				SensorManager.getOrientation(matrix, values);

				float bearing = values[0]; // azimuth in radians, between -PI and PI

				// Seeds the average with the first reading; an average that is exactly 0 is
				// reseeded the same way from the next reading.
				if (avgBearingRad == 0) {
					avgBearingRad = bearing;
				}
				// normalize to avg value

				if (Math.abs(bearing - avgBearingRad) > Math.PI) {
					// For example, with an average of 3.0 and a reading of -3.0 the gap exceeds
					// PI, so the reading becomes about 3.283 and the new average is about 3.028,
					// instead of being pulled across the circle towards 0.
					if (bearing > avgBearingRad)
						bearing = (float) (bearing -  (2*Math.PI));
					else
						bearing = (float) (bearing +  (2*Math.PI));
				}
				avgBearingRad = movingAverage(avgBearingRad,bearing, 0.1f);

				// keep the average between 0 and 2*PI
				if (avgBearingRad < 0 ) {
					avgBearingRad += 2 * Math.PI;
				}

				if (avgBearingRad > (2*Math.PI)){
					avgBearingRad -= 2 * Math.PI;
				}
				// In this branch the pitch comes from index 1 of the orientation.
				bearing = values[1];

				if (avgPitch == 0)
					avgPitch = bearing;

				avgPitch = movingAverage(avgPitch,bearing, 0.1f);

				if (listener != null)
					listener.onYawPitchUpdate(avgBearingRad, avgPitch);

			}
		} else {
			// A quarter turn subtracted from the reported azimuth in this branch only, so its
			// values range from -PI/2 to 3*PI/2.
			float extraAngle = (float) (Math.PI / 2);
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				for (int i = 0; i < 3; i++)
					mGravity[i] = event.values[i];
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				for (int i = 0; i < 3; i++)
					mGeomagnetic[i] = event.values[i];
			}

			// Each event updates only the array of its own sensor, and the matrix is built from
			// the latest values of both. Until both sensors have delivered, one array is still
			// zeros, so getRotationMatrix reports failure and no update is sent.
			float rotationMatrix[] = new float[9];
			float inclinationMatrix[] = new float[9];
			// compute rotation matrix
			boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, mGravity,
					mGeomagnetic);

			// swap the X and Y axes before reading the orientation
			float[] remappedRotationMatrix = new float[9];
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
					remappedRotationMatrix);

			if (success) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(remappedRotationMatrix, orientation);

				float bearing = orientation[0]; // azimuth in radians, between -PI and PI
				

				if (avgBearingRad == 0) {
					avgBearingRad = bearing;
				}
				// normalize to avg value

				if (Math.abs(bearing - avgBearingRad) > Math.PI) {
					if (bearing > avgBearingRad)
						bearing = (float) (bearing -  (2*Math.PI));
					else
						bearing = (float) (bearing +  (2*Math.PI));
				}
				avgBearingRad = movingAverage(avgBearingRad,bearing, 0.1f);

				if (avgBearingRad < 0 ) {
					avgBearingRad += 2 * Math.PI;
				}

				if (avgBearingRad > (2*Math.PI)){
					avgBearingRad -= 2 * Math.PI;
				}

				// Here the value smoothed as pitch is index 2 of the remapped orientation, not
				// index 1 as in the rotation vector branch.
				bearing = orientation[2];

				if (avgPitch == 0)
					avgPitch = bearing;

				avgPitch = movingAverage(avgPitch,bearing, 0.1f);

				if (listener != null)
					listener.onYawPitchUpdate(avgBearingRad - extraAngle, avgPitch);

			}
		}

	}

	/**
	 * The listener is cleared first, so any event still handled afterwards reaches no listener.
	 */
	public void stop() {
		listener = null;
		sensorManager.unregisterListener(this);
	}
}
