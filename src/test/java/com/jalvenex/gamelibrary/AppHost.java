package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import gameserver.GameServer;

/**
 * Sets Robolectric up as the phone the app targets, with the game server stand-in on this machine.
 */
public class AppHost {
    /** Starts the game server stand-in; the phone has a device id and a full battery. */
    public static GameServer start() throws Exception {
        // The static game id would otherwise carry a game over from an earlier test.
        GameService.gameId = -1;
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
        setBattery(90);
        GameServer server = new GameServer(GameServer.PORT);
        server.start();
        return server;
    }

    public static void setBattery(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Runs the main looper until the condition holds; network replies come from other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
