/*
 * Base dialog fragment that binds its host activity to the configured GameService. It hands the
 * service to subclasses through the two abstract hooks and receives client-state events only
 * between onStart and onStop. Each dialog keeps its own service reference.
 */
package com.jalvenex.gamelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;

import com.jalvenex.gamelibrary.helper.InfoHelper;

public abstract class GameDialogFragment extends DialogFragment implements ServiceConnection, GameService.OnGameClientStateListener {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null until the bind
     * completes.
     */
    private GameService gameService;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Binds through the activity, so the activity context owns the binding and must still be
        // attached when onDestroy unbinds.
        Class<? extends GameService> serviceClass = InfoHelper.getServiceClass(getActivity());
        if (serviceClass != null)
            getActivity().bindService(new Intent(getActivity(), serviceClass), this, Context.BIND_AUTO_CREATE);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Unbinds only what onActivityCreated bound; without a service class nothing was.
        if (InfoHelper.getServiceClass(getActivity()) != null)
            getActivity().unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reattaches to a service bound during an earlier start, since onServiceConnected does not
        // fire again for the same binding.
        if (gameService != null) {
            onGameServiceConnected(gameService);
            gameService.registerOnGameClientStateListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gameService != null) {
            onGameServiceDisconnected(gameService);
            gameService.unregisterOnGameClientStateListener(this);
        }
    }

    public abstract void onGameServiceConnected(GameService gameService);
    public abstract void onGameServiceDisconnected(GameService gameService);

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Requires the service to return a GameService.ServiceBinder; the hook runs before the
        // listener is registered.
        gameService = ((GameService.ServiceBinder) iBinder).getService();
        onGameServiceConnected(gameService);
        gameService.registerOnGameClientStateListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the reference is dropped; no hook runs and the listener stays registered.
        gameService = null;
    }

    public GameService getGameService() {
        return gameService;
    }

}
