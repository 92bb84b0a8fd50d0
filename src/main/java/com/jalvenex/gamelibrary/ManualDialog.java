/*
 * Shows a non-cancelable dialog with a web view that loads a game information page and is closed
 * by its close button. The page address comes from the app manifest meta-data, with the device and
 * game ids from GameService appended as query parameters. Loading is posted to a Handler, so it
 * runs after the constructor has returned and the content view is set.
 */
package com.jalvenex.gamelibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ManualDialog extends Dialog {
    boolean running = true;
    private MediaPlayer mediaPlayer;
    private ProgressBar mProgress;
    private int mProgressStatus = 0;
    /**
     * Created when the dialog is constructed, so posted work runs on that thread's looper.
     */
    private Handler mHandler = new Handler();

    private Context ctx;

    double playerx;
    double playery;
    double objectx;
    double objecty;
    private int values;

    public ManualDialog(Context context) {
        super(context);
        ctx = context;

        // Back press and outside taps do not close it.
        setCancelable(false);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manualpopup);

        final TextView myText = (TextView) findViewById(R.id.manual_label);

        Button btnClose = (Button) findViewById(R.id.button_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // The WebView is set up on the UI thread, the only one it may be used from.
        mHandler.post(new Runnable() {


            @Override
            public void run() {
                WebView wv = (WebView) findViewById(R.id.wvManual);
                WebSettings webSettings = wv.getSettings();
                webSettings.setJavaScriptEnabled(true);

                try {
                    PackageManager pm = ctx.getPackageManager();
                    ApplicationInfo ai = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                    // Any failure here, including an app without meta-data, is caught and logged,
                    // and the web view is left without a page.
                    String gameInfoUrl = ai.metaData.getString("com.jalvenex.gamelibrary.GAMEINFO_URL");

                    // The ids are appended as a new query string starting with a question mark, so
                    // the configured address should carry no query of its own.
                    gameInfoUrl += "?deviceid=" + GameService.deviceId + "&gameid=" + GameService.gameId ;

                    wv.loadUrl(gameInfoUrl);


                } catch (Exception ex) {
                    Log.e("ManualDialog", "Manual not loaded", ex);
                }
            }
        });

    }

    public void closeDialog(View v) {
        dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch dismisses the dialog only once running is false; while it is true, touches are
        // handled normally.
        if (this.running == false) {
            dismiss();
        }
        return super.onTouchEvent(event);
    }
}
