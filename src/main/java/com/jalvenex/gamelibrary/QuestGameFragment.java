/*
 * Base fragment that binds to the game service class from InfoHelper once its activity exists and
 * offers subclasses two hooks. onGameServiceConnected runs when the binding completes and again on
 * every later start while bound. onGameServiceDisconnected runs on each stop while bound. The
 * binding stays until onDestroy, which unbinds only when a service class was found.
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

public class QuestGameFragment extends Fragment implements ServiceConnection {

    private QuestGameService gameService;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //connect to the service
        Class<GameService> serviceClass = InfoHelper.getServiceClass(getActivity());

        if (serviceClass != null) {
            // Without a resolved service class no bind is made, gameService stays null and neither
            // hook ever runs.
            getActivity().bindService(new Intent(getActivity(), serviceClass), this, Context.BIND_AUTO_CREATE);
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        //close connection to service, if onActivityCreated made one
        if (InfoHelper.getServiceClass(getActivity()) != null) {
            getActivity().unbindService(this);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // On the first start the asynchronous bind has not completed, so onServiceConnected makes
        // the first hook call instead.
        if (this.gameService != null) {
            onGameServiceConnected(this.gameService);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.gameService != null) {
            onGameServiceDisconnected(this.gameService);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.gameService = ((QuestGameService.ServiceBinder) service).getService();
        //call the event
        onGameServiceConnected(this.gameService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the field is cleared; onGameServiceDisconnected is not called when the service
        // connection is lost.
        this.gameService = null;
    }

    public QuestGameService getGameService() {
        return this.gameService;
    }


    //hook for subclasses, called when the service is connected or the fragment starts
    public void onGameServiceConnected(QuestGameService gameService) { }

    //hook for subclasses, called when the fragment stops
    public void onGameServiceDisconnected(QuestGameService gameService) { }
}
