/*
 * Listens for battery broadcasts on the given handler's thread and turns each into a percentage.
 * start reads the sticky last broadcast at once, so the level is set before any change arrives,
 * and stop must only follow start, since it unregisters the receiver.
 */
package com.jalvenex.gamelibrary.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.provider.Settings;

/**
 * Keeps the phone's battery level in percent, from the sticky battery broadcast, and gives the
 * device id that identifies the player to the server.
 */
public class GamePhoneManager extends BroadcastReceiver {
	private Context context;
	private Handler handler;
	private int batteryLevel;

	public GamePhoneManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void start() {
		Intent battery = context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), null, handler);
		if (battery != null) {
			onReceive(context, battery);
		}
	}

	public void stop() {
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// For example level 45 of scale 50 gives 90; a missing scale counts as 100, and a scale of
		// zero or less keeps the raw level.
		batteryLevel = scale > 0 ? level * 100 / scale : level;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
