/*
 * Lets the user start and stop sensor calibration on a game controller by sending mode commands,
 * and shows the last message the controller reports. A subclass must call setControllerService
 * before the start/stop button has any effect. Each click flips the active flag and the button
 * label, and the mode it sends comes from the spinner position. The game service callbacks add
 * this activity as a listener again on connect and remove it on disconnect.
 */
package com.jalvenex.gamelibrary;

import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvenex.gamelibrary.bluetooth.controller.ControllerDevice;
import com.jalvenex.gamelibrary.bluetooth.controller.GameControllerManager;
import com.jalvenex.gamelibrary.bluetooth.model.BluetoothMessage;
import com.jalvenex.gamelibrary.bluetooth.model.command.ModeCommand;

/**
 * An activity for calibrating the controller's sensors.
 */
public abstract class CalibrationActivity extends GameActivity implements
        ServiceConnection, GameControllerManager.ControllerConnectionListener {

    // Shows the last received message.
    private TextView statusTextView;
    private Spinner spinnerSensorSelect;
    private Button buttonStartStop;
    private GameControllerManager controllerService;
    /**
     * Tracks whether a calibration mode was the last command sent. It starts false, so the first
     * click sends a sensor mode and labels the button "Stop", and the next click sends mode 0 and
     * labels it "Start".
     */
    private boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration);

        statusTextView = (TextView) findViewById(R.id.textViewStatus);

        buttonStartStop = (Button) findViewById(R.id.buttonStartStop);
        buttonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing until a subclass hands in its controller manager.
                if (controllerService != null) {
                    ModeCommand message = new ModeCommand();
                    if (active) {
                        // Stop calibration.
                        message.setMode((byte) 0);
                        active = false;
                        buttonStartStop.setText("Start");
                    } else {
                        // Calibration mode for the selected sensor.
                        int pos = spinnerSensorSelect.getSelectedItemPosition();
                        // Positions follow the adapter order below: position 0 (Accelerometer)
                        // falls to the else branch and sends 11, position 1 (Gyroscope) sends 12,
                        // and position 2 (Magnetometer) sends 13. Any other position would also
                        // send 11.
                        if (pos == 1) {
                            message.setMode((byte) 12);
                        }
                        else if (pos == 2) {
                            message.setMode((byte) 13);
                        }
                        else {
                            message.setMode((byte) 11);
                        }
                        
                        active = true;
                        buttonStartStop.setText("Stop");

                    }
                    controllerService.sendCommand(message);
                }
            }
        });

        // The spinner is looked up after the click listener is set. This works because the
        // listener reads the spinner only on a click, after onCreate has returned.
        spinnerSensorSelect = (Spinner) findViewById(R.id.spinnerSensorSelect);

        // Sensor choices; the selected position picks the calibration mode.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, new String[] {
                        "Accelerometer", "Gyroscope", "Magnetometer" });

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSensorSelect.setAdapter(adapter);
    }

    /** The subclass hands in its connected controller manager; this activity listens to it. */
    protected void setControllerService(GameControllerManager controllerService) {
        this.controllerService = controllerService;
        // Registering here lets the manager call back into onConnectionMessage and the other
        // listener methods, which update this screen. A null argument would throw at this call.
        controllerService.registerListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConnectionMessage(ControllerDevice controller,
            BluetoothMessage message) {
        if (message != null) {
            // The status line always holds only the latest message, replaced as each message
            // arrives.
            statusTextView.setText(message.toString());
        } else {
            statusTextView.setText("Empty message");
        }
    }

    @Override
    public void onConnectionError(ControllerDevice controller, int message) {
    }

    @Override
    public void onConnectionConnected(ControllerDevice controller) {
    }

    @Override
    protected void onGameServiceConnected(GameService gameService) {
        // Pairs with onGameServiceDisconnected; removing first keeps the screen registered once.
        if (controllerService != null) {
            controllerService.unregisterConnectionListener(this);
            controllerService.registerListener(this);
        }
    }

    @Override
    protected void onGameServiceDisconnected(GameService gameService) {
        if (controllerService != null) {
            // If no manager has been handed in yet, a disconnect does nothing here.
            controllerService.unregisterConnectionListener(this);
        }
    }
}
