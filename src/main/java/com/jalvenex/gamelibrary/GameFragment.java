/*
 * Base fragment that binds its host activity to the configured GameService. It passes the service
 * to subclasses through abstract hooks and listens for client-state events between onStart and
 * onStop. Unlike GameDialogFragment, the service reference is static, so every GameFragment
 * instance and subclass shares one reference, which callers can read through the static
 * getGameService.
 */
package com.jalvenex.gamelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import com.jalvenex.gamelibrary.helper.InfoHelper;

public abstract class GameFragment extends Fragment implements ServiceConnection, GameService.OnGameClientStateListener {

    /**
     * Shared by all GameFragment instances: one fragment's onServiceDisconnected clears it for
     * every fragment, and any fragment's onStart may use a service that another fragment bound.
     */
    private static GameService gameService;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Class<? extends GameService> serviceClass = InfoHelper.getServiceClass(getActivity());
        // Each fragment makes its own binding through the activity context, even though the
        // service reference is shared.
        if (serviceClass != null)
            getActivity().bindService(new Intent(getActivity(), serviceClass), this, Context.BIND_AUTO_CREATE);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        // Uses whatever service the shared reference holds, which may come from another fragment's
        // binding, and resubscribes this fragment to its events.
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
        // Overwrites the shared reference for all fragments; the binder must be a
        // GameService.ServiceBinder.
        gameService = ((GameService.ServiceBinder) iBinder).getService();
        onGameServiceConnected(gameService);
        gameService.registerOnGameClientStateListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        gameService = null;
    }

    /**
     * Static, so code without a fragment instance can reach the shared service; it returns null
     * until some fragment has bound it.
     */
    public static GameService getGameService() {
        return gameService;
    }

}
