/*
 * Drives a GameControllerManager end to end under Robolectric. setUp starts the AppHost game
 * server, builds the manager on a main-looper Handler, makes the shadow device GC-1 and keeps its
 * socket, and registers listeners that only append short strings to heard. Each test feeds
 * controller bytes into the socket's input feeder and reads what the phone wrote from its output
 * sink. It then blocks in AppHost.waitFor until heard or the streams show the expected result. The
 * manager is static so the nested Calibration activity can reach it, and tearDown destroys it and
 * stops the server after every test.
 */
package com.jalvenex.gamelibrary.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.jalvenex.gamelibrary.AppHost;
import com.jalvenex.gamelibrary.CalibrationActivity;
import com.jalvenex.gamelibrary.R;
import com.jalvenex.gamelibrary.bluetooth.controller.ArduinoProgrammer;
import com.jalvenex.gamelibrary.bluetooth.controller.ControllerDevice;
import com.jalvenex.gamelibrary.bluetooth.controller.GameControllerManager;
import com.jalvenex.gamelibrary.bluetooth.model.BluetoothMessage;
import com.jalvenex.gamelibrary.bluetooth.model.RingBuffer;
import com.jalvenex.gamelibrary.bluetooth.model.command.SetLedCommand;
import com.jalvenex.gamelibrary.connection.model.GbClientState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import gameserver.GameServer;

/**
 * Plays an app of the library's Bluetooth part: it creates a GameControllerManager and drives it,
 * with Robolectric's Bluetooth shadows as the device; the shadowed socket's streams are the controller.
 */
@RunWith(RobolectricTestRunner.class)
public class GameControllerManagerTest {
    /**
     * Static because Robolectric builds the Calibration activity without this test instance; each
     * setUp replaces it with a fresh manager.
     */
    static GameControllerManager manager;
    /**
     * Tests match whole strings here, such as "connected GC-1", a message's simple class name,
     * "error", "100%" or "programmer error " plus the code.
     */
    private final List<String> heard = new ArrayList<>();
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        Context context = RuntimeEnvironment.getApplication();
        // Work posted to this Handler runs only when the test advances the main looper, as
        // connect() does with idleFor.
        manager = new GameControllerManager(new Handler(Looper.getMainLooper()), context);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("GC-1");
        // The shadowed device gives every RFCOMM socket the same one.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        manager.registerListener(new GameControllerManager.ControllerConnectionListener() {
            public void onConnectionConnected(ControllerDevice gc) {
                heard.add("connected " + gc.getName());
            }

            public void onConnectionMessage(ControllerDevice gc, BluetoothMessage msg) {
                heard.add(msg.getClass().getSimpleName());
            }

            public void onConnectionError(ControllerDevice gc, int errorCode) {
                heard.add("error");
            }
        });
        manager.registerProgrammerListener(new GameControllerManager.ControllerProgrammerListener() {
            public void onProgrammerProgressUpdate(ControllerDevice gc, int loc, int percentage) {
                heard.add(percentage + "%");
            }

            public void onProgrammerError(ControllerDevice gc, int errorCode) {
                heard.add("programmer error " + errorCode);
            }
        });
    }

    @After
    public void tearDown() {
        manager.destroy();
        // Stopped here so the server started in setUp does not outlive the test.
        server.stop();
    }

    private void connect() throws Exception {
        // Each waitFor pass moves the looper clock on 1 s, so the 5 s delay runs out after about
        // five passes.
        manager.connect(new ControllerDevice(device, manager));
        // Listeners hear of the connection 5 s after the socket opens.
        AppHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            return heard.contains("connected GC-1");
        });
    }

    /** The next n bytes the phone wrote to the controller. */
    private byte[] written(int n) throws Exception {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // The bytes are already queued before the reads, so the loop never waits on the sink. Each
        // call consumes what it returns, so successive calls see successive writes; after
        // SetLedCommand(true, false), written(2) gives 0x02, 0x01.
        AppHost.waitFor(() -> sink.available() >= n);
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            int b = sink.read();
            assertTrue("the phone wrote too little", b >= 0);
            bytes[i] = (byte) b;
        }
        return bytes;
    }

    private void waitToHear(String what) throws Exception {
        // The string must equal a recorded entry exactly, not just begin with it.
        AppHost.waitFor(() -> heard.contains(what));
    }

    @Test
    public void discoveryReportsTheDevicesWithThePrefix() throws Exception {
        List<String> found = new ArrayList<>();
        manager.registerDiscoveryListener(new GameControllerManager.ControllerDiscoveryListener() {
            public void onDiscovered(ControllerDevice gc) {
                found.add(gc.getName());
            }

            public void onDiscoveryFinished() {
                found.add("finished");
            }
        });
        // Only devices whose name starts with "GC" are expected in found.
        manager.startDiscovery("GC");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(other).setName("Headset");
        Context context = RuntimeEnvironment.getApplication();
        // "Headset" lacks the "GC" prefix, so of the two broadcasts only GC-1 reaches found.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The scan ends: the adapter stops discovering and says so.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The broadcasts reach the receivers only when the main looper runs, so found is checked
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("GC-1", "finished"), found);

        // A scan started while one runs cancels it; the end of the cancelled scan is not the end.
        manager.startDiscovery("GC");
        manager.startDiscovery("GC");
        // This end belongs to the cancelled scan, so no second "finished" is added; the
        // ACTION_FOUND after it still reports GC-1.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("GC-1", "finished", "GC-1"), found);
    }

    @Test
    public void theRingBufferKeepsWrappedDataInOrderAndEmptiesFully() {
        // Capacity 8; the first write puts bytes 1..6 in slots 0..5, and reading 4 leaves 5 and 6
        // unread in slots 4..5.
        RingBuffer buffer = new RingBuffer(8);
        byte[] out = new byte[8];
        buffer.write(new byte[] {1, 2, 3, 4, 5, 6});
        assertEquals(4, buffer.read(out, 0, 4));
        // The data wraps, and a write stops short of the unread bytes.
        assertEquals(4, buffer.write(new byte[] {7, 8, 9, 10}));
        // Bytes 7..10 went into slots 6, 7, 0 and 1, leaving 6 unread. Of the next three bytes
        // only 11 fits, so the wrapped buffer holds 7, where a fresh one takes all 8.
        assertEquals(1, buffer.write(new byte[] {11, 12, 13}));
        assertEquals(0, buffer.free());
        assertEquals(7, buffer.available());
        assertEquals(7, buffer.read(out));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10, 11}, Arrays.copyOf(out, 7));
        assertEquals(0, buffer.available());

        // Filled to the array's end and read out, it is empty.
        RingBuffer full = new RingBuffer(8);
        // Writing 8 into an empty buffer ends exactly at the array's end; reading all 8 must bring
        // available back to 0 and free back to 8.
        assertEquals(8, full.write(new byte[8]));
        assertEquals(8, full.read(out));
        assertEquals(0, full.available());
        assertEquals(8, full.free());
    }

    @Test
    public void aConnectedControllerExchangesFramesAndReconnectsAfterABrokenStream() throws Exception {
        connect();
        // Bytes written to the feeder are what the phone reads from the socket, standing for what
        // the controller sends.
        OutputStream controller = shadowOf(socket).getInputStreamFeeder();
        // An unknown command byte is skipped; a yaw-pitch-roll frame is its command and 16 bytes.
        controller.write(0x00);
        controller.write(0x30);
        controller.write(new byte[16]);
        controller.flush();
        // 0x00 was skipped, so 0x30 and the 16 bytes after it form one frame and no error is
        // heard.
        waitToHear("YawPitchRollStatusMessage");

        manager.sendCommand(new SetLedCommand(true, false));
        assertArrayEquals(new byte[] {0x02, 0x01}, written(2));

        File sound = Files.createTempFile("sound", ".wav").toFile();
        // The file holds 200 bytes, and the announcement below gives 160 of them (200 minus the
        // leading 40) as a high byte 0x00 and a low byte 160.
        Files.write(sound.toPath(), new byte[40 + 160]);
        manager.playSound(sound);
        assertArrayEquals(new byte[] {0x03, 0x00, (byte) 160}, written(3));
        // The data then goes out as two 82-byte writes, each starting with command 0x04.
        assertEquals(0x04, written(82)[0]);
        assertEquals(0x04, written(82)[0]);

        // Closing the feeder ends the stream the manager reads from, which it reports as a
        // connection error.
        controller.close();
        waitToHear("error");
        // The device connects again by itself (the shadow's one socket stays closed, so it keeps trying).
        assertTrue(((Thread) AppHost.field(manager.getController(0), "connectThread")).isAlive());
    }

    /** A STK500v1 bootloader: answers each command but the mode command with INSYNC, OK. */
    private Thread bootloader(List<Integer> commands) {
        Thread peer = new Thread(() -> {
            try {
                // The roles are crossed: this peer reads what the phone wrote and writes what the
                // phone will read.
                InputStream in = shadowOf(socket).getOutputStreamSink();
                OutputStream out = shadowOf(socket).getInputStreamFeeder();
                while (true) {
                    int command = in.read();
                    // Read gives -1 once the sink has ended, which ends the peer.
                    if (command < 0) {
                        return;
                    }
                    commands.add(command);
                    // The 0x01 mode command carries one byte and gets no answer, so the loop goes
                    // straight back to reading.
                    if (command == 0x01) {
                        in.read();
                        continue;
                    }
                    // Under STK500v1, 0x55 carries two address bytes before the end byte. Every
                    // other command here except 0x64 has only the end byte left to read.
                    int rest = command == 0x55 ? 3 : 1;
                    if (command == 0x64) {
                        // For 0x64 the length comes high byte first, followed by a memory-type
                        // byte, the data and the end byte. A 128-byte page reads 0x00, 0x80, so
                        // rest is 130.
                        int length = (in.read() << 8) | in.read();
                        rest = length + 2;
                    }
                    in.readNBytes(rest);
                    out.write(new byte[] {0x14, 0x10});
                    out.flush();
                }
            } catch (IOException e) {
                // the test ended
            }
        });
        // A daemon thread, so a peer still blocked in read cannot keep the JVM running after the
        // tests.
        peer.setDaemon(true);
        peer.start();
        return peer;
    }

    @Test
    public void programmingUploadsTheHexFilePageByPageAndNothingElseGoesOut() throws Exception {
        connect();
        // The peer thread adds to this list while the test thread compares it, so a copy-on-write
        // list is used.
        List<Integer> commands = new java.util.concurrent.CopyOnWriteArrayList<>();
        bootloader(commands);
        // 130 bytes: two pages of the bootloader's 128.
        StringBuilder hex = new StringBuilder();
        // The loop writes Intel HEX data records of up to 16 bytes, so 130 bytes give eight full
        // records and a last one of 2 at address 0x80. For that record the sum is 2 + 0x00 + 0x80
        // + 2 × 0xAB = 472. The checksum is then (-472) & 0xFF = 0x28.
        for (int address = 0; address < 130; address += 16) {
            int length = Math.min(16, 130 - address);
            int sum = length + (address >> 8) + (address & 0xFF);
            hex.append(String.format(":%02X%04X00", length, address));
            for (int i = 0; i < length; i++) {
                hex.append("AB");
                sum += 0xAB;
            }
            hex.append(String.format("%02X\n", (-sum) & 0xFF));
        }
        // This is the end-of-file record that closes the image.
        hex.append(":00000001FF\n");
        File file = Files.createTempFile("sketch", ".hex").toFile();
        Files.write(file.toPath(), hex.toString().getBytes());

        manager.program(file);
        // Sent while programming runs; no 0x02 may show up among the bootloader commands checked
        // below.
        manager.sendCommand(new SetLedCommand(true, true));
        waitToHear("100%");
        // The expected order is the mode command, 0x30, 0x50 and 0x52, then a 0x55 and 0x64 pair
        // for each page (128 bytes, then 2), and finally 0x51.
        assertEquals(List.of(0x01, 0x30, 0x50, 0x52, 0x55, 0x64, 0x55, 0x64, 0x51), commands);

        // Back to normal traffic.
        OutputStream controller = shadowOf(socket).getInputStreamFeeder();
        controller.write(0x30);
        controller.write(new byte[16]);
        controller.flush();
        waitToHear("YawPitchRollStatusMessage");
    }

    @Test
    public void aHexFileWithABadChecksumIsReported() throws Exception {
        connect();
        File file = Files.createTempFile("broken", ".hex").toFile();
        // The record has length 1 and data 0x01, which sum to 2 and so need a checksum of 0xFE;
        // 0xFF fails the check.
        Files.write(file.toPath(), ":0100000001FF\n:00000001FF\n".getBytes());
        manager.program(file);
        waitToHear("programmer error " + ArduinoProgrammer.ERROR_CHECKSUM);

        // Normal traffic goes through again.
        manager.sendCommand(new SetLedCommand(true, false));
        assertArrayEquals(new byte[] {0x02, 0x01}, written(2));
        OutputStream controller = shadowOf(socket).getInputStreamFeeder();
        controller.write(0x30);
        controller.write(new byte[16]);
        controller.flush();
        waitToHear("YawPitchRollStatusMessage");
    }

    /** An app's calibration screen, handing in its connected controller manager. */
    public static class Calibration extends CalibrationActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads the static manager, so the activity must be built after setUp has run.
            setControllerService(manager);
        }

        @Override
        public void onClientStateEvent(GbClientState clientState) {
        }
    }

    @Test
    public void calibrationStartsAndStopsTheSensorsCalibrationMode() throws Exception {
        connect();
        ActivityController<Calibration> screen = Robolectric.buildActivity(Calibration.class).setup();
        Calibration calibration = screen.get();
        ((android.widget.Spinner) calibration.findViewById(R.id.spinnerSensorSelect)).setSelection(1);
        // With sensor item 1 selected, Start sends mode command 0x01 followed by 0xC0.
        calibration.findViewById(R.id.buttonStartStop).performClick();
        assertArrayEquals(new byte[] {0x01, (byte) 0xC0}, written(2));

        OutputStream controller = shadowOf(socket).getInputStreamFeeder();
        // The controller answers with 0xC0 frames of 16 bytes, and each one fills the status text.
        controller.write(0xC0);
        controller.write(new byte[16]);
        controller.flush();
        TextView status = calibration.findViewById(R.id.textViewStatus);
        AppHost.waitFor(() -> status.getText().length() > 0);

        // Left and come back to, the screen still shows the frames.
        screen.pause().stop().restart().resume();
        // The text is cleared so that only a frame handled after resume can make it non-empty
        // again.
        status.setText("");
        controller.write(0xC0);
        controller.write(new byte[16]);
        controller.flush();
        AppHost.waitFor(() -> status.getText().length() > 0);

        calibration.findViewById(R.id.buttonStartStop).performClick();
        // Pressing the button a second time sends 0x01, 0x00, ending the mode.
        assertArrayEquals(new byte[] {0x01, 0x00}, written(2));
    }
}
