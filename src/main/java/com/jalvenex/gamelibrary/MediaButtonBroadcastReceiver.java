package com.jalvenex.gamelibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives hardware media-button presses (a headset or Bluetooth trigger) and passes each press on
 * as the app's trigger broadcast.
 */
public class MediaButtonBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only key-down is forwarded, so a press and its release give one trigger. An intent
        // without a key event is ignored.
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            context.sendBroadcast(new Intent("com.jalvenex.gamelibrary.ACTION_MEDIA_BUTTON"));
        }
    }
}
