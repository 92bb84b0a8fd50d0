/*
 * Plays short sounds through a SoundPool, either from app resources or from files in a "sounds"
 * folder under the app's main directory. A file that is missing locally is downloaded on a
 * background task from the base URL plus its name, then played. The first play of a sound only
 * loads it, and onLoadComplete plays it once loading finishes. Later plays reuse the cached sample
 * id. start must run before any play, and stop releases the pool.
 */
package com.jalvenex.gamelibrary;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.Log;

import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.model.FileSound;
import com.jalvenex.gamelibrary.model.ResourceSound;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class GameAudioManager implements SoundPool.OnLoadCompleteListener {

    private Context context;
    private File dir;

    /**
     * Remember which file names and resource ids are already loaded, each with its SoundPool
     * sample id; lookups are linear scans.
     */
    private ArrayList<FileSound> fileSounds;
    private ArrayList<ResourceSound> resourceSounds;
    private SoundPool soundPool;
    /**
     * Joined directly to the file name with no separator, so a base ending in "/" and the name
     * "a.ogg" give ".../a.ogg".
     */
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public GameAudioManager(Context context) {
        this.context = context;
        dir = new File(InfoHelper.getMainDirectory(context), "/sounds/");

        fileSounds = new ArrayList<>();
        resourceSounds = new ArrayList<>();

    }
    public void start(){
        // Up to 32 sounds can play at once on the music stream.
        soundPool = new SoundPool(32, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(this);
    }

    public void stop(){
        // The pool is released and nulled, so start must run again before the next play.
        soundPool.release();
        soundPool = null;
    }

    public void play (final String fileName) {

        File file = loadFile(fileName);
        if (file != null)
            play(file);
        else {
            // Copied now, so a later setUrl does not change a download already started.
            final String baseUrl = url;
            new AsyncTask<String, String, File>() {
                @Override
                protected File doInBackground(String... vars) {
                    try {
                        URL url = new URL(baseUrl + fileName);
                        File file = new File(dir, fileName);

                        // Creates the sounds folder on first download.
                        file.getParentFile().mkdirs();

                        Log.v("DOWNLOAD", url.toString());

                        URLConnection connection = url.openConnection();
                        // 2 second timeouts apply to this connection, whose stream is read below.
                        connection.setReadTimeout(2000);
                        connection.setConnectTimeout(2000);
                        connection.connect();

                        // download the file
                        InputStream input = new BufferedInputStream(connection.getInputStream());
                        OutputStream output = new FileOutputStream(file);
                        boolean complete = false;

                        try {
                            byte data[] = new byte[1024];
                            int count;
                            // Copies in 1024-byte chunks until read returns -1 at the end of the
                            // stream.
                            while ((count = input.read(data)) != -1) {
                                output.write(data, 0, count);
                            }

                            output.flush();
                            complete = true;
                        } finally {
                            output.close();
                            input.close();
                            // A broken download leaves no partial file to be played as the sound.
                            if (!complete) {
                                file.delete();
                            }
                        }
                        // Returns the file only if it exists after the copy; otherwise this is
                        // null.
                        return loadFile(fileName);
                    } catch (Exception e) {
                    }

                    // Any failure, whether a bad URL, a timeout or an I/O error, ends here with
                    // null.
                    return null;
                }

                @Override
                protected void onPostExecute(File result) {
                    // Runs on the UI thread; a null result raises an exception inside play(File),
                    // which catches it, so nothing plays.
                    play(result);
                    super.onPostExecute(result);
                }
            }.execute();
        }

    }

    private File loadFile(String fileName) {
        if (dir != null && fileName != null) {
            File file = new File(dir, fileName);

            if (file.exists())
                return file;
        }
        return null;
    }

    /**
     * Sounds are matched by bare file name, so two files with the same name in different folders
     * share one sample.
     */
    public void play (File file) {
        try {
            String fileName = file.getName();
            // check if it's loaded
            FileSound found = null;
            for (FileSound sound : fileSounds) {
                if (sound.getFilename().equals(fileName)) {
                    found = sound;
                    break;
                }
            }

            if (found != null) {
                // play
                soundPool.play(found.getSoundId(), 1, 1, 1, 0, 1f);
            } else {
                // load the sound and play when load is complete
                FileSound sound = new FileSound(fileName, soundPool.load(file.getAbsolutePath(), 1));
                fileSounds.add(sound);
            }
        } catch (Exception e) {}
    }

    /**
     * Resource sounds are cached by resource id in the same way, loaded through the context.
     */
    public void play (int resourceId) {
        // check if it's loaded
        ResourceSound found = null;
        for (ResourceSound sound : resourceSounds) {
            if (sound.getResourceId() == resourceId) {
                found = sound;
                break;
            }
        }

        if (found != null) {
            // play
            soundPool.play(found.getSoundId(), 1, 1, 1, 0, 1f);
        } else {
            // load the sound and play when load is complete
            ResourceSound sound = new ResourceSound(resourceId, soundPool.load(context, resourceId, 1));
            resourceSounds.add(sound);
        }
    }

    /**
     * Plays every sample as soon as it finishes loading, at full volume on both channels, priority
     * 1, no loop and normal rate.
     */
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        soundPool.play(sampleId, 1, 1, 1, 0, 1f);
    }

}
