/*
 * Finds nearby Bluetooth controllers, connects them and hands their events to registered
 * listeners. startDiscovery registers a receiver for found-device and scan-finished broadcasts;
 * each named device that matches the prefix is wrapped in a new ControllerDevice and passed to the
 * discovery listeners. The app then calls connect, which starts the device's own connection and
 * stores it in the controllers list. Each device reports back through the onAsync methods, which
 * post Runnables to the supplied Handler so listener callbacks run on that Handler's thread rather
 * than on the device's threads. Most methods that touch the controllers list synchronize on it,
 * while the listener lists are plain ArrayLists.
 */
package com.jalvenex.gamelibrary.bluetooth.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;
import com.jalvenex.gamelibrary.bluetooth.model.BluetoothMessage;

import java.io.File;
import java.util.ArrayList;

public class GameControllerManager {

    /**
     * Entries are only ever added, by connect; disconnect and destroy leave them in place, so
     * getCount still counts controllers that are no longer connected.
     */
    private ArrayList<ControllerDevice> controllers = new ArrayList<ControllerDevice>();

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null exactly while the receiver is registered with the context; startDiscovery reuses an
     * existing receiver, so a new prefix only takes effect after stopDiscovery has cleared it.
     */
    private BluetoothBroadcastReceiver bluetoothBroadcastReceiver;

    private ArrayList<ControllerConnectionListener> connectionListeners = new ArrayList<ControllerConnectionListener>();
    private ArrayList<ControllerDiscoveryListener> discoveryListeners = new ArrayList<ControllerDiscoveryListener>();
    private ArrayList<ControllerProgrammerListener> programmerListeners = new ArrayList<ControllerProgrammerListener>();

    private Context context;

    /**
     * Every listener callback is posted here, so listeners run on this Handler's thread, never on
     * a device's connect, receive or send thread.
     */
    private Handler handler;

    public interface ControllerConnectionListener {

        public void onConnectionConnected(ControllerDevice gc);
        public void onConnectionMessage(ControllerDevice gc, BluetoothMessage msg);
        public void onConnectionError(ControllerDevice gc, int errorCode);

    }

    public interface ControllerDiscoveryListener {

        public void onDiscovered(ControllerDevice gc);
        public void onDiscoveryFinished();

    }

    public interface ControllerProgrammerListener {

        public void onProgrammerProgressUpdate(ControllerDevice gc, int loc, int percentage);
        public void onProgrammerError(ControllerDevice gc, int errorCode);

    }

    /**
     * Default constructor. The context is needed to register the BluetoothBroadcastReceiver.
     */
    public GameControllerManager(Handler customHandler, Context customContext) {

        this.handler = customHandler;
        this.context = customContext;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    /**
     * This method stops discovery and disconnects all controllers to safely
     * destroy the threads running on the phone.
     */
    public void destroy() {

        this.stopDiscovery();

        // Locking the list keeps a concurrent connect from adding an entry while the loop is
        // iterating over it.
        synchronized (this.controllers) {

            for (ControllerDevice c : this.controllers) {

                c.disconnect();

            }

        }

    }

    /**
     * Ensure every available controller programs the supplied file to its Arduino microcontroller.
     */
    public void program(File file) {

        for (ControllerDevice c : this.controllers) {

            c.program(file);

        }

    }

    /**
     * Stream a sound to every controller, which will play it locally.
     */
    public void playSound(File file) {

        for (ControllerDevice c : this.controllers) {

            c.playSound(file);

        }

    }

    /**
     * Start discovering controllers whose name starts with the given prefix (any name if null).
     * Registered discovery listeners get notified of each controller found.
     */
    public void startDiscovery(String prefix) {

        // Registration happens once, with two filters on the same receiver, so one onReceive sees
        // both found-device and scan-finished broadcasts.
        if (this.bluetoothBroadcastReceiver == null) {

            this.bluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(prefix);
            this.context.registerReceiver(this.bluetoothBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            this.context.registerReceiver(this.bluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        }

        // A scan already running is cancelled first so the call always starts a fresh scan; the
        // finished broadcast this cancel produces is filtered out in onReceive.
        if (this.bluetoothAdapter.isDiscovering()) {

            this.bluetoothAdapter.cancelDiscovery();

        }

        this.bluetoothAdapter.startDiscovery();

    }

    /**
     * Stop discovering Controllers.
     */
    public void stopDiscovery() {

        if (this.bluetoothAdapter.isDiscovering()) {

            this.bluetoothAdapter.cancelDiscovery();

        }

        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the null check and the reset below keep repeated calls harmless.
        if (this.bluetoothBroadcastReceiver != null) {

            context.unregisterReceiver(this.bluetoothBroadcastReceiver);
            this.bluetoothBroadcastReceiver = null;

        }

    }

    /**
     * Connect to a controller.
     */
    public void connect(ControllerDevice gc) {

        synchronized (this.controllers) {

            // connect only starts the device's background connection, so the controller joins the
            // list before its socket exists; success arrives later through onAsyncConnected.
            gc.connect();
            this.controllers.add(gc);

        }

    }

    /**
     * BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed address, so
     * the string must be a valid MAC such as "00:11:22:33:44:55".
     */
    public void connect(String mac) {

        ControllerDevice c = new ControllerDevice(this.bluetoothAdapter.getRemoteDevice(mac), this);
        this.connect(c);

    }

    /**
     * Disconnect all available controllers.
     */
    public void disconnectAll() {

        synchronized (this.controllers) {

            for (ControllerDevice c : this.controllers) {

                c.disconnect();

            }

        }

    }

    public int getCount() {

        synchronized (this.controllers) {

            return this.controllers.size();

        }

    }

    /**
     * Select a specific controller. Use in a for loop to iterate over all available controllers.
     * Returns null if the index is out of range.
     */
    public ControllerDevice getController(int i) {

        synchronized (this.controllers) {

            // Only the upper bound is checked: with two controllers, i = 2 gives null, while a
            // negative i still reaches get.
            return i < this.controllers.size() ? this.controllers.get(i) : null;

        }

    }

    /**
     * Send a command to the Arduino of every connected controller.
     */
    public void sendCommand(BluetoothCommand command) {

        synchronized (this.controllers) {

            for (ControllerDevice c : this.controllers) {

                c.sendCommand(command);

            }

        }

    }

    /**
     * Listeners hear about a new connection 5000 ms after the device has set up its streams, not
     * at the moment the socket opens.
     */
    public void onAsyncConnected(final ControllerDevice gc) {

        this.handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                for (ControllerConnectionListener l : connectionListeners) {

                    l.onConnectionConnected(gc);

                }

            }

        }, 5000);

    }

    public void onAsyncMessage(final ControllerDevice gc, final BluetoothMessage msg) {

        this.handler.post(new Runnable() {

            @Override
            public void run() {

                for (ControllerConnectionListener l : connectionListeners) {

                    l.onConnectionMessage(gc, msg);

                }

            }

        });

    }

    /**
     * The message text is dropped; every listener receives error code 0 regardless of msg.
     */
    public void onAsyncError(final ControllerDevice gc, final String msg) {

        this.handler.post(new Runnable() {

            @Override
            public void run() {

                for (ControllerConnectionListener l : connectionListeners) {

                    l.onConnectionError(gc, 0);

                }

            }

        });

    }

    /**
     * A percentage of 100 marks a finished upload; by the time this runs the device has already
     * cleared its programmer, so its normal traffic resumes.
     */
    public void onAsyncProgrammerProgressUpdate(final ControllerDevice gc, final int loc, final int percentage) {

        this.handler.post(new Runnable() {

            @Override
            public void run() {

                for (ControllerProgrammerListener l : programmerListeners) {

                    l.onProgrammerProgressUpdate(gc, loc, percentage);

                }

            }

        });

    }

    public void onAsyncProgrammerError(final ControllerDevice gc, final int errorCode) {

        this.handler.post(new Runnable() {

            @Override
            public void run() {

                for (ControllerProgrammerListener l : programmerListeners) {

                    l.onProgrammerError(gc, errorCode);

                }

            }

        });

    }

    public void registerListener(ControllerConnectionListener listener) {

        this.connectionListeners.add(listener);

    }

    public void unregisterConnectionListener(ControllerConnectionListener listener) {

        this.connectionListeners.remove(listener);

    }

    public void registerDiscoveryListener(ControllerDiscoveryListener listener) {

        this.discoveryListeners.add(listener);

    }

    public void unregisterDiscoveryListener(ControllerDiscoveryListener listener) {

        this.discoveryListeners.remove(listener);

    }

    public void registerProgrammerListener(ControllerProgrammerListener listener) {

        this.programmerListeners.add(listener);

    }

    public void unregisterProgrammerListener(ControllerProgrammerListener listener) {

        this.programmerListeners.remove(listener);

    }

    public class BluetoothBroadcastReceiver extends BroadcastReceiver {

        private String prefix;

        public BluetoothBroadcastReceiver(String prefix) {

            this.prefix = prefix;

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();


            // Devices whose name is null are skipped; each listener gets its own new
            // ControllerDevice for the same device, and none of these is stored until the app
            // passes one to connect.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String name = device.getName();

                // A null prefix accepts every named device; with prefix "GC", a device named
                // "GC-01" is reported and one named "XY-01" is not.
                if (name != null && (this.prefix == null || (this.prefix != null && name.startsWith(this.prefix)))) {

                    for (ControllerDiscoveryListener l : GameControllerManager.this.discoveryListeners) {

                        l.onDiscovered(new ControllerDevice(device, GameControllerManager.this));

                    }

                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)
                    && !GameControllerManager.this.bluetoothAdapter.isDiscovering()) {
                // The end of a scan that startDiscovery cancelled for a new one is not the end.

                for (ControllerDiscoveryListener l : GameControllerManager.this.discoveryListeners) {

                    l.onDiscoveryFinished();

                }

                // Stopping after a real finish unregisters the receiver, so the next
                // startDiscovery registers a fresh one with its own prefix.
                GameControllerManager.this.stopDiscovery();

            }

        }

    }

}
