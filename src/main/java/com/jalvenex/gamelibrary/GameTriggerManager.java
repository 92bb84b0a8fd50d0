/*
 * Turns media button presses into a game trigger. start claims media button events for
 * MediaButtonBroadcastReceiver and registers a receiver for the
 * com.jalvenex.gamelibrary.ACTION_MEDIA_BUTTON broadcast, and presses it reports are forwarded to
 * the listener's onTrigger. stop undoes both registrations and must come after a start, because it
 * uses the objects start created.
 */
package com.jalvenex.gamelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;

public class GameTriggerManager implements TriggerBroadcastReceiver.OnTriggerPressedListener
{
    private Context context;
    private AudioManager audioManager;
    private TriggerBroadcastReceiver triggerBroadcastReceiver;
    private ComponentName mediaButtonBroadcastReceiver;
    private GameTriggerManagerListener listener;
    
    public GameTriggerManager(Context context)
    {
        this.context = context;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }
    
    public void start(GameTriggerManagerListener listener)
    {
        this.listener = listener;
        // register media button broadcast receiver
        mediaButtonBroadcastReceiver = new ComponentName(context.getPackageName(), MediaButtonBroadcastReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonBroadcastReceiver);
        triggerBroadcastReceiver = new TriggerBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter("com.jalvenex.gamelibrary.ACTION_MEDIA_BUTTON");
        context.registerReceiver(triggerBroadcastReceiver, filter);
    }
    
    public void stop()
    {
        // unregister media button broadcast receiver
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonBroadcastReceiver);
        mediaButtonBroadcastReceiver = null;
        context.unregisterReceiver(triggerBroadcastReceiver);
        triggerBroadcastReceiver = null;
    }
    
    @Override
    public void onTriggerPressed() {
        // Covers a listener passed to start as null; in that case presses are dropped.
        if (listener != null) {
            listener.onTrigger();
        }
    }
    
    public interface GameTriggerManagerListener
    {
        public void onTrigger();
    }
}
