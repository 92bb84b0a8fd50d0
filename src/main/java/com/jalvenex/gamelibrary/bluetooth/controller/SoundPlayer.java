/*
 * Plays a sound file on a controller device from its own thread. run() reads the file into 80-byte
 * pages, skipping a 40-byte header. It sends a PlaySoundCommand with the total byte count, then
 * one StreamSoundCommand per page, sleeping 10 ms before each. run() and cancel() share the index
 * and active fields, and cancel() is called from another thread to end the page loop early. When
 * run() ends, whether it completed, was cancelled or could not read the file, it notifies the
 * listener, which defaults to the device.
 */
package com.jalvenex.gamelibrary.bluetooth.controller;

import android.util.Log;

import com.jalvenex.gamelibrary.bluetooth.model.command.PlaySoundCommand;
import com.jalvenex.gamelibrary.bluetooth.model.command.StreamSoundCommand;
import com.jalvenex.gamelibrary.bluetooth.model.message.NextSoundBufferMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class SoundPlayer extends Thread {
    public interface SoundPlayerListener {
        void onSoundPlayerFinished();
    }

    private ControllerDevice device;
    private LinkedList<NextSoundBufferMessage> messages;
    private File soundFile;
    private static final int OFFSET = 40;
    private static final int PAGE_SIZE = 80;
    private static final int DELAY = 10;
    private int index;
    private boolean active;
    private SoundPlayerListener listener;

    public SoundPlayer(File soundFile, ControllerDevice device) {
        messages = new LinkedList<NextSoundBufferMessage>();
        this.soundFile = null;
        index = 0;
        active = true;
        this.device = device;
        // The device is also the default listener, so it is told when playback ends unless
        // setListener replaces it.
        listener=device;

        this.soundFile = soundFile;

        Log.v("SOUNDPLAYER","CREATED");

    }

    /**
     * loads the sound file, skipping the header, as pages of PAGE_SIZE bytes;
     * returns null if the file can't be read
     */
    private ArrayList<byte[]> loadSound(File file) {

        ArrayList<byte[]> sound = new ArrayList<byte[]>();

        BufferedInputStream is =null;
        try {
            try {
                is = new BufferedInputStream(new FileInputStream(file));
                is.skip(OFFSET);
                byte[] buff = new byte[PAGE_SIZE];
                // A page is kept whole even when read fills it only partly, so the last page's
                // unread tail stays zero and every page is PAGE_SIZE bytes.
                while (is.read(buff) > 0) {
                    sound.add(buff);

                    // A fresh array is needed for each page because the list keeps references;
                    // reusing buff would leave every entry pointing at the last data read.
                    buff = new byte[PAGE_SIZE];
                }

            } catch (IOException e) {
                sound = null;
                Log.v("SOUNDPLAYER","ERROR");
            }
        }finally {

            if(is!=null)
                try
                {is.close();
                } catch (IOException ignored) {}

        }

        return sound;
    }

    @Override
    public void run() {
ArrayList<byte[]> sound = loadSound(soundFile);

        if (sound!=null)
        {
            Log.v("SOUNDPLAYER","START");
            PlaySoundCommand playSoundCommand = new PlaySoundCommand();


            // The length is pages times PAGE_SIZE: a 1000-byte file leaves 960 data bytes, so 12
            // pages and a length of 960. The cast keeps only the low 16 bits.
            playSoundCommand.setSoundLength((short)(sound.size()*PAGE_SIZE));


            index=0;
            active=true;

            device.sendCommand(playSoundCommand);

            int size = sound.size();
            // an interrupted sleep retries the same page; cancel() stops the stream
            while (active && index < size) {
                try {
                    sleep(DELAY);
                    StreamSoundCommand streamSoundCommand = new StreamSoundCommand();
                    streamSoundCommand.setStream(sound.get(index));
                    device.sendCommand(streamSoundCommand);

                    index++;

                } catch (InterruptedException ignored) {
                }

            }
        }

        // This runs whether playback finished, was cancelled or loadSound returned null.
        listener.onSoundPlayerFinished();


        Log.v("SOUNDPLAYER","STOP");

    }

    public void cancel() {
        active = false;
        synchronized (messages) {
            messages.notify();
        }
    }

    public void onMessage(NextSoundBufferMessage message) {
    }

    public SoundPlayerListener getListener() {
        return listener;
    }

    public void setListener(SoundPlayerListener listener) {
        this.listener = listener;
    }
}
