/*
 * Turns each received broadcast into one onTriggerPressed call on the listener given at
 * construction. The intent is not read, so the filter the receiver is registered with decides
 * which broadcasts count.
 */
package com.jalvenex.gamelibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the app's trigger broadcast, com.jalvenex.gamelibrary.ACTION_MEDIA_BUTTON, and tells
 * its listener.
 */
public class TriggerBroadcastReceiver extends BroadcastReceiver
{
    private OnTriggerPressedListener listener;

    public TriggerBroadcastReceiver(OnTriggerPressedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        listener.onTriggerPressed();
    }

    public interface OnTriggerPressedListener
    {
        public void onTriggerPressed();
    }
}
