/*
 * Shows the current map object's assignment text and a minutes:seconds countdown for it, fed by a
 * bound quest game service. The fragment binds to the service class that InfoHelper resolves once
 * its activity exists, and unbinds in onDestroy under the same check. On connection it registers
 * as a listener and fills in the assignment text once. After that, each onUpdate from the service
 * redraws only the countdown, and registration follows onStart and onStop.
 */
package com.jalvenex.gamelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.kml.KmlLeg;
import com.jalvenex.gamelibrary.util.kml.KmlMapObject;

import java.util.concurrent.TimeUnit;

public class QuestAssignmentFragment extends Fragment implements ServiceConnection, QuestGameService.OnQuestGameServiceListener {

    private final static boolean DEBUG = true;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. The bind is asynchronous, so
     * this is null on the first start and onStart skips registration; onServiceConnected registers
     * instead.
     */
    private QuestGameService gameService;

    private TextView timeTextView;
    private TextView assignmentTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quest_assignment, container, false);

        this.timeTextView = (TextView) view.findViewById(R.id.timeTextView);
        this.assignmentTextView = (TextView) view.findViewById(R.id.assignmentTextView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //connect to the service
        Class<GameService> serviceClass = InfoHelper.getServiceClass(getActivity());

        if (serviceClass != null) {
            // BIND_AUTO_CREATE creates the service if it is not running. With no service class
            // nothing is bound, which onDestroy mirrors by skipping unbindService.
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

        if (this.gameService != null) {
            this.gameService.registerListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.gameService != null) {
            this.gameService.unregisterListener(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.gameService = ((QuestGameService.ServiceBinder) service).getService();
        this.gameService.registerListener(this);

        KmlMapObject mapObject = this.gameService.getState().getCurrentLeg().getCurrentMapObject();

        if (mapObject != null) {
            // The assignment carries HTML-style <br> breaks, and turning them into newlines lets a
            // plain TextView show the line breaks.
            String assignment = mapObject.getAssignment().replace("<br>", "\n");
            this.assignmentTextView.setText(assignment);
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.gameService = null;
    }

    public QuestGameService getGameService() {
        return this.gameService;
    }

    @Override
    public void onUpdate(QuestGameState gameState) {
        KmlLeg currentLeg = gameState.getCurrentLeg();

        if (currentLeg != null) {
            KmlMapObject mapObject = currentLeg.getCurrentMapObject();
            if (mapObject != null) {
                // Remaining time in milliseconds: the assignment's allotted time minus how long
                // the game timer has run.
                long timeLeft = mapObject.getAssignmentTime()-gameState.getTimerDuration();
                // Shows whole minutes, then the seconds left over after those minutes; for example
                // 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, shown as "02:05".
                this.timeTextView.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(timeLeft),
                        TimeUnit.MILLISECONDS.toSeconds(timeLeft) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLeft))
                ));
            }
        }
    }
}
