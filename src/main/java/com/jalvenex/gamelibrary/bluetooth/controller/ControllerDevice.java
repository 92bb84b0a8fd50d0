package com.jalvenex.gamelibrary.bluetooth.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;
import com.jalvenex.gamelibrary.bluetooth.model.BluetoothMessage;
import com.jalvenex.gamelibrary.bluetooth.model.message.CalibrationStatusMessage;
import com.jalvenex.gamelibrary.bluetooth.model.message.NextSoundBufferMessage;
import com.jalvenex.gamelibrary.bluetooth.model.message.ProgrammerInSyncMessage;
import com.jalvenex.gamelibrary.bluetooth.model.message.ProgrammerNoSyncMessage;
import com.jalvenex.gamelibrary.bluetooth.model.message.RawStatusMessage;
import com.jalvenex.gamelibrary.bluetooth.model.message.ScaledStatusMessage;
import com.jalvenex.gamelibrary.bluetooth.model.message.YawPitchRollStatusMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One Bluetooth controller: owns its socket and the connect, receive and send threads, and routes
 * messages either to the manager or to a running ArduinoProgrammer.
 */
public class ControllerDevice implements ArduinoProgrammer.ArduinoProgrammerListener, SoundPlayer.SoundPlayerListener {

    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private BluetoothDevice device;
    private BluetoothSocket socket;

    private GameControllerManager manager;
    private ReceiveThread receiveThread;
    private SendThread sendThread;
    private ConnectThread connectThread;
    private ArduinoProgrammer programmer;
    private SoundPlayer soundPlayer;

    /**
     * Moves IDLE -> CONNECTING on connect(), to CONNECTED in onConnected(), and back to IDLE on
     * disconnect().
     */
    private int state = STATE_IDLE;

    public ControllerDevice(BluetoothDevice device, GameControllerManager manager) {

        this.device = device;
        this.manager = manager;

    }

    public String getName() {

        return this.device != null ? this.device.getName() : null;

    }

    public String getMacAddress() {

        return this.device != null ? this.device.getAddress() : null;

    }

    public synchronized void connect() {

        this.connectThread = new ConnectThread(this.device, true, this);
        this.connectThread.start();

        this.state = STATE_CONNECTING;

    }

    /**
     * Make sure to use this method after you are done with the controller to destroy the connectThread,
     * receiveThread and sendThread threads.
     */
    public synchronized void disconnect() {

        try {

            if (this.socket != null) {

                this.socket.close();

            }

            if (this.connectThread != null) {

                this.connectThread.destroy();

            }

            if (this.receiveThread != null) {

                this.receiveThread.destroy();

            }

            if (this.sendThread != null) {

                this.sendThread.destroy();

            }

            this.socket = null;

        } catch (IOException ignored) {

        }

        this.state = STATE_IDLE;

    }

    /**
     * Called with the opened socket; the streams are wrapped in receive and send threads before
     * the manager is told, so listeners can send at once.
     */
    public void onConnected(BluetoothSocket s) {

        this.connectThread = null;
        this.socket = s;

        Log.v("Thread", "NEW SOCKET");

        try {

            InputStream inputStream = this.socket.getInputStream();
            OutputStream outputStream = this.socket.getOutputStream();

            this.receiveThread = new ReceiveThread(inputStream, this);
            this.receiveThread.start();

            this.sendThread = new SendThread(outputStream, this);
            this.sendThread.start();

            this.state = STATE_CONNECTED;

            this.manager.onAsyncConnected(this);

        } catch (Exception e) {

            // Any failure setting up the streams starts a fresh connect attempt instead of
            // reporting an error.
            this.connect();

        }

    }

    public synchronized void onError(String msg) {

        // Errors outside the connected state are dropped, so a failure during connecting does not
        // trigger a second reconnect.
        if (state == STATE_CONNECTED) {

            this.disconnect();
            this.connect();

            this.manager.onAsyncError(this, msg);

        }

    }

    public boolean isConnected() {

        // Connected means a socket is held, which is set in onConnected before the state becomes
        // CONNECTED.
        return this.socket != null ? true : false;

    }

    /**
     * Send Command to the Arduino.
     */
    public void sendCommand(BluetoothCommand command) {

        this.sendCommand(command, null);

    }

    /**
     * Send Command to the Arduino, With a specific message attached.
     */
    public void sendCommand(BluetoothCommand command, BluetoothMessage msg) {

        // While a program upload is running only the programmer's own commands go out, so others
        // cannot interleave with its traffic; msg is not used.
        if (this.programmer == null || Thread.currentThread() == this.programmer) {

            if( this.sendThread != null )
                this.sendThread.send(command);
        }

    }

    /**
     * Creates the BluetoothMessage subclass matching the received command. While programming only
     * the programmer sync replies are recognised; otherwise the upper four bits select the type.
     */
    public BluetoothMessage onCreateMessage(int command) {

            if (this.programmer != null) {

                switch (command) {

                    case 20:

                        return new ProgrammerInSyncMessage();

                    case 21:

                        return new ProgrammerNoSyncMessage();

                }

            } else {

                // Upper nibble selects the type, e.g. command 0x23 gives type 2, a scaled status
                // message.
                int type = (command & 0xF0) >> 4;

                switch (type) {

                    case 1:     return new RawStatusMessage();
                    case 2:     return new ScaledStatusMessage();
                    case 3:     return new YawPitchRollStatusMessage();
                    case 4:     return new NextSoundBufferMessage();

                    case 0xB:
                    case 0xC:
                    case 0xD:   return new CalibrationStatusMessage();

                }

            }

        // Unknown commands, and any non-sync command while programming, yield null.
        return null;

    }

    /**
     * Dispatch an incoming message to the GameControllerManager to handle, or to the programmer
     * while an upload is running.
     */
    public void onMessage(BluetoothMessage msg) {

        // Pass the message through
        if (this.programmer == null) {

            this.manager.onAsyncMessage(this, msg);

        } else {

            this.programmer.onMessage(msg);

        }

    }

    /**
     * Upload a .hex file to the Arduino on the controller.
     */
    public void program(File file) {

        this.programmer = new ArduinoProgrammer(file, this);
        this.programmer.setListener(this);
        this.programmer.start();

    }

    // This method is implemented to pipe the information of the programmer to the application. This
    // allows the application to get information on the upload process.
    @Override
    public void onProgrammerError(int code) {

        // A failed upload ends programming as well, so normal traffic goes through again.
        this.programmer = null;
        this.manager.onAsyncProgrammerError(this, code);

    }

    // This method is implemented to pipe the information of the programmer to the application. This
    // allows the application to get information on the upload process.
    @Override
    public void onProgrammerProgressUpdate(int loc, int percentage) {

        // Reaching 100 percent ends programming, so later messages and commands go through the
        // normal path again.
        if (percentage == 100) {

            this.programmer = null;

        }

        this.manager.onAsyncProgrammerProgressUpdate(this, loc, percentage);

    }

    /**
     * Play a sound file on the controller. Ignored while another sound is still playing.
     */
    public void playSound(File file) {

        // A second call while a sound is playing is ignored; the field is cleared only in
        // onSoundPlayerFinished.
        if (this.soundPlayer == null) {

            this.soundPlayer = new SoundPlayer(file, this);
            this.soundPlayer.start();

        }

    }

    @Override
    public void onSoundPlayerFinished() {

        this.soundPlayer = null;

    }

}
