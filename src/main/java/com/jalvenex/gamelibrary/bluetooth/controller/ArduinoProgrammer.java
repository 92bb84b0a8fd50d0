package com.jalvenex.gamelibrary.bluetooth.controller;

import android.util.Log;

import com.jalvenex.gamelibrary.bluetooth.model.BluetoothCommand;
import com.jalvenex.gamelibrary.bluetooth.model.BluetoothMessage;
import com.jalvenex.gamelibrary.bluetooth.model.IntelHexRecord;
import com.jalvenex.gamelibrary.bluetooth.model.command.ModeCommand;
import com.jalvenex.gamelibrary.bluetooth.model.command.ProgrammerEnterProgmodeCommand;
import com.jalvenex.gamelibrary.bluetooth.model.command.ProgrammerEraseChipCommand;
import com.jalvenex.gamelibrary.bluetooth.model.command.ProgrammerGetSyncCommand;
import com.jalvenex.gamelibrary.bluetooth.model.command.ProgrammerLeaveProgmodeCommand;
import com.jalvenex.gamelibrary.bluetooth.model.command.ProgrammerLoadAddressCommand;
import com.jalvenex.gamelibrary.bluetooth.model.command.ProgrammerProgramPageCommand;
import com.jalvenex.gamelibrary.bluetooth.model.message.ProgrammerInSyncMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Uploads an Intel HEX file to the controller's Arduino through its STK500v1 bootloader: the
 * controller is put in programmer mode, then get sync, enter programming mode, erase, load address
 * and program page for each page, and leave programming mode, each answered by INSYNC. Progress
 * goes to the listener after each page and 100 percent once at the end; a failure is reported as
 * an error code.
 */
public class ArduinoProgrammer extends Thread {
	public interface ArduinoProgrammerListener {
		void onProgrammerError(int code);

		void onProgrammerProgressUpdate(int loc, int percentage);
	}

	/** The HEX file cannot be read or is not Intel HEX. */
	public static final int ERROR_FILE = 1;
	/** A HEX record's checksum is wrong. */
	public static final int ERROR_CHECKSUM = 2;
	/** The bootloader did not answer a command in sync. */
	public static final int ERROR_NO_SYNC = 3;

	private static final int PAGE_SIZE = 128;
	private static final int TRIES = 5;
	private static final int TIMEOUT = 1000;

	private File hexFile;
	private ControllerDevice device;
	private ArduinoProgrammerListener listener;
	/**
	 * The queue is unbounded, so onMessage never blocks the receive thread.
	 */
	private LinkedBlockingQueue<BluetoothMessage> replies = new LinkedBlockingQueue<BluetoothMessage>();

	public ArduinoProgrammer(File hexFile, ControllerDevice device) {
		this.hexFile = hexFile;
		this.device = device;
	}

	public void setListener(ArduinoProgrammerListener listener) {
		this.listener = listener;
	}

	/** A reply of the bootloader, from the receive thread. */
	public void onMessage(BluetoothMessage message) {
		replies.add(message);
	}

	@Override
	public void run() {
		byte[] image;
		try {
			image = readImage(hexFile);
		} catch (NumberFormatException e) {
			listener.onProgrammerError(ERROR_CHECKSUM);
			return;
		} catch (IOException e) {
			listener.onProgrammerError(ERROR_FILE);
			return;
		}
		try {
			ModeCommand programmerMode = new ModeCommand();
			programmerMode.setMode(ModeCommand.MODE_PROGRAMMER);
			// The mode switch is sent once, with no wait for a reply, before the bootloader is
			// asked for sync.
			device.sendCommand(programmerMode);
			exchange(new ProgrammerGetSyncCommand());
			exchange(new ProgrammerEnterProgmodeCommand());
			exchange(new ProgrammerEraseChipCommand());
			// Example: a 300-byte image gives pages at 0, 128 and 256 of 128, 128 and 44 bytes,
			// loaded at words 0, 64 and 128.
			for (int address = 0; address < image.length; address += PAGE_SIZE) {
				byte[] page = Arrays.copyOfRange(image, address, Math.min(address + PAGE_SIZE, image.length));
				// The bootloader takes word addresses.
				exchange(new ProgrammerLoadAddressCommand(address / 2));
				exchange(new ProgrammerProgramPageCommand(page));
				int written = address + page.length;
				// Pages report at most 99 percent. For example, 128 of 300 bytes gives 42, so 100
				// comes only after leaving programming mode.
				listener.onProgrammerProgressUpdate(written, written * 99 / image.length);
			}
			exchange(new ProgrammerLeaveProgmodeCommand());
			listener.onProgrammerProgressUpdate(image.length, 100);
		} catch (IOException e) {
			Log.v("ArduinoProgrammer", e.getMessage());
			listener.onProgrammerError(ERROR_NO_SYNC);
		}
	}

	/** Sends the command until the bootloader answers it in sync. */
	private void exchange(BluetoothCommand command) throws IOException {
		for (int i = 0; i < TRIES; i++) {
			// Stale replies are dropped so an earlier INSYNC is not taken as this command's
			// answer.
			replies.clear();
			device.sendCommand(command);
			try {
				// A missing, foreign or not-OK reply counts as a failed try. That allows at most 5
				// sends and about 5 seconds per command.
				BluetoothMessage reply = replies.poll(TIMEOUT, TimeUnit.MILLISECONDS);
				if (reply instanceof ProgrammerInSyncMessage && ((ProgrammerInSyncMessage) reply).isOk()) {
					return;
				}
			} catch (InterruptedException e) {
				throw new IOException("Interrupted");
			}
		}
		throw new IOException("No sync for " + command.getClass().getSimpleName());
	}

	/**
	 * The flash image of an Intel HEX file: its data records (type 00) up to the end record (01),
	 * with 0xFF where no record writes. A record whose checksum is wrong throws NumberFormatException.
	 */
	static byte[] readImage(File file) throws IOException {
		ArrayList<IntelHexRecord> records = new ArrayList<IntelHexRecord>();
		int size = 0;
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Trimming removes CR and spaces, which the odd-length test would otherwise
				// reject.
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				// The line has ':' plus hex pairs, so its length is odd. The minimum of 11 is ':'
				// and 5 bytes: length, two address bytes, type and checksum.
				if (!line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0) {
					throw new IOException("Not an Intel HEX line: " + line);
				}
				byte[] bytes = new byte[(line.length() - 1) / 2];
				int sum = 0;
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
					// All bytes, the checksum included, must add to 0 modulo 256. Signed bytes
					// leave the low 8 bits unchanged.
					sum += bytes[i];
				}
				int length = bytes[0] & 0xFF;
				// Example: a length byte of 0x10 needs 21 bytes, which is 43 characters.
				if (bytes.length != length + 5) {
					throw new IOException("Wrong record length: " + line);
				}
				if ((sum & 0xFF) != 0) {
					throw new NumberFormatException("Wrong checksum: " + line);
				}
				// Types other than 00 and 01 are skipped, so every address is the 16-bit one of
				// its own record.
				int type = bytes[3];
				if (type == 1) {
					break;
				}
				if (type == 0) {
					IntelHexRecord record = new IntelHexRecord();
					record.length = length;
					record.address = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
					record.data = Arrays.copyOfRange(bytes, 4, 4 + length);
					records.add(record);
					// The image ends at the highest record end. Gaps stay 0xFF, and where records
					// overlap, the later one wins.
					size = Math.max(size, record.address + length);
				}
			}
		} finally {
			reader.close();
		}
		byte[] image = new byte[size];
		Arrays.fill(image, (byte) 0xFF);
		for (IntelHexRecord record : records) {
			System.arraycopy(record.data, 0, image, record.address, record.length);
		}
		return image;
	}
}
