package com.jalvenex.gamelibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalvenex.gamelibrary.helper.InfoHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Downloads icons on first request, stores them under the app's images directory and keeps decoded
 * bitmaps in memory; callers get null until the listener reports the icon.
 */
public class IconManager {
    /**
     * Where to save the pictures
     */
    private File dir;

    /**
     * The application context
     */
    private Context context;

    /**
     * Cache of loaded images
     */
    private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

    /**
     * Listener notified when an icon has been loaded.
     */
    private OnIconReadyListener listener;

    /**
     * A default icon (android icon)
     */
    private Bitmap defaultIcon;

    /**
     * Instantiates a new icon manager.
     *
     * @param context the application context
     */
    public IconManager(Context context) {
        this.context = context;
        dir = new File(InfoHelper.getMainDirectory(context), "/images/");
    }

    /**
     * Loads the icon from url or from SD card
     *
     * @param fileName the file name (without extension)
     * @return the icon
     */
    public Bitmap loadIcon(String fileName) {
        Bitmap bitmap = null;
        if (images.containsKey(fileName)) {
            Bitmap image = images.get(fileName);
            if (image != null)
                bitmap = image;
        } else {
            // The placeholder goes in before the task starts, so repeated calls for the same name
            // before completion do not start duplicate downloads.
            images.put(fileName, null);
            String baseUrl = InfoHelper.getResourceUrl(context);

            new AsyncTask<String, String, Bitmap>() {
                @Override
                protected Bitmap doInBackground(String... params) {
                    boolean success = false;
                    Bitmap bitmap = null;
                    int tries = 0;
                    // Up to five attempts. Any exception, such as a timeout or an I/O error, falls
                    // through to the next attempt. After the fifth failure the result is null.
                    while (!success && tries < 5) {
                        tries++;
                        try {
                            String fileNameEx = fileName + ".png";

                            // A copy already on storage skips the network entirely and is returned
                            // on the first pass.
                            bitmap = loadBitmapFromSD(fileNameEx, context);
                            if (bitmap == null) {
                                // The request URL has no extension, but the file is saved with
                                // ".png" so the storage lookup above finds it next time.
                                URL url = new URL(baseUrl + fileName);
                                File file = new File(dir, fileNameEx);
                                file.getParentFile().mkdirs();
                                Log.v("DOWNLOAD", url.toString());
                                URLConnection connection = url.openConnection();
                                // Both timeouts are 2000 ms and apply to the stream read below, so
                                // one failed attempt is bounded by roughly 4 s before the retry.
                                connection.setReadTimeout(2000);
                                connection.setConnectTimeout(2000);
                                connection.connect();
                                InputStream input = new BufferedInputStream(connection.getInputStream());
                                OutputStream output = new FileOutputStream(file);

                                try {
                                    byte data[] = new byte[1024];
                                    int count;
                                    while ((count = input.read(data)) != -1) {
                                        output.write(data, 0, count);
                                    }

                                    output.flush();
                                    success = true;
                                } finally {
                                    output.close();
                                    input.close();
                                    // A download that breaks off leaves no partial file that
                                    // the storage lookup above would take for the icon.
                                    if (!success) {
                                        file.delete();
                                    }
                                }

                                // The bitmap is decoded again from the saved file, so the same
                                // density scaling applies as for cached icons.
                                bitmap = loadBitmapFromSD(fileNameEx, context);
                            }
                            return bitmap;
                        } catch (Exception e) {
                            // try again
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    // A null result is cached too, so a failed name is not retried while this
                    // manager lives.
                    images.put(fileName, bitmap);
                    // The listener is called without a null check, so setListener must be called
                    // before any load can complete.
                    listener.onIconReady(fileName, bitmap);
                    super.onPostExecute(bitmap);
                }
            }.execute();
        }

        return bitmap;
    }

    /**
     * Load default icon.
     *
     * @return the default icon
     */
    public Bitmap loadDefaultIcon() {
        if (defaultIcon == null)
            defaultIcon = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.ic_menu_delete);
        return defaultIcon;
    }

    /**
     * Load a bitmap from SD card or null, if doesn't exists
     *
     * @param fileName the file name (with extension)
     * @param context  application context
     * @return bitmap or null
     */
    public Bitmap loadBitmapFromSD(String fileName, Context context) {
        Bitmap bitmap = null;

        File file = loadFile(fileName);
        if (file != null) {
            Log.v("FILE", file.getAbsolutePath());
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();

            BitmapFactory.Options bitmapOpts = new BitmapFactory.Options();
            bitmapOpts.inScaled = true;
            // Files are treated as 160 dpi and scaled to the screen density. For example, a 48 px
            // icon decodes to 96 px on a 320 dpi device.
            bitmapOpts.inDensity = 160;

            bitmapOpts.inTargetDensity = metrics.densityDpi;

            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOpts);
        }

        return bitmap;
    }

    /**
     * Load file from SD card or null, if doesn't exists
     *
     * @param fileName the file name (with extension)
     * @return file or null
     */
    public File loadFile(String fileName) {
        File file = null;
        if (fileName != null) {
            file = new File(dir, fileName);
            if (!file.exists())
                file = null;
        }
        return file;
    }

    /**
     * Sets the on icon ready listener.
     *
     * @param listener the new on icon ready listener
     */
    public void setListener(OnIconReadyListener listener) {
        this.listener = listener;
    }

    /**
     * The listener interface for receiving onIconReady events.
     * It is registered with setListener and invoked when an
     * icon has been loaded.
     */
    public interface OnIconReadyListener {

        /**
         * On icon ready.
         *
         * @param fileName the file name
         * @param bitmap   the bitmap
         */
        public void onIconReady(String fileName, Bitmap bitmap);
    }
}
