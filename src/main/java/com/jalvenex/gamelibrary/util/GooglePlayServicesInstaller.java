/*
 * Downloads one of two APK files on a background thread and hands the saved file to the system
 * package installer through a view intent. The constructor fixes which file and which local name
 * are used. doInBackground stores the file in a jalvenex folder on external storage. onPostExecute
 * runs on the main thread and either launches the installer or reports failure to the listener.
 * Any download exception is only logged and becomes a null result.
 */
package com.jalvenex.gamelibrary.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.net.URL;

public class GooglePlayServicesInstaller extends AsyncTask<Void, Void, File> {

    private static final String GOOGLE_PLAY_SERVICES_URL = "https://downloads.example/Google.Play.Services.4.0.34.apk";
    private static final String GOOGLE_PLAY_STORE_URL = "https://downloads.example/Google_Play_Store_3_10_10.apk";

    private String fileUrl = "";
    private String fileName = "";
    
    private GooglePlayServicesInstallerListener listener;
    private Context context;

    /**
     * A serviceType of 0 selects the services APK; every other value, including negatives, selects
     * the store APK.
     */
    public GooglePlayServicesInstaller(GooglePlayServicesInstallerListener listener, Context context, int serviceType) {
        super();
        
        if (serviceType == 0) {
            fileUrl = GOOGLE_PLAY_SERVICES_URL;
            fileName = "/GooglePlayServices.apk";
        } else {
            fileUrl = GOOGLE_PLAY_STORE_URL;
            fileName = "/GooglePlay.apk";
        }
        
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected File doInBackground(Void... params) {
        File f = null;
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), "/jalvenex");
            f = Downloader.downloadFile(new URL(fileUrl), new File(folder, fileName));
        } catch (Exception e) {
            Log.d("GooglePlayServicesInstaller", "Error", e);
        }
        return f;
    }

    @Override
    protected void onPostExecute(File f) {
        // A null file means the download threw; with no listener, that failure is silent.
        if (f != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
            context.startActivity(intent);
        } else {
            if (listener != null) {
                listener.onInstallFailed();
            }
        }
    }

    public static interface GooglePlayServicesInstallerListener {
        public void onInstallFailed();
    }

}
