/*
 * Shows map creation progress by reacting to client state events. A game state of -1 means
 * creation is still running and advances the bar, and a positive state fills it and shows a
 * completion text. Other states change nothing.
 */
package com.jalvenex.gamelibrary;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvenex.gamelibrary.connection.model.GbClientState;

/**
 * Map creation progress
 */
public class MapCreationFragment extends GameFragment {
    private int progress = 0;
    /**
     * UI changes are posted through this handler, so they run on the looper of the thread that
     * created the fragment, not on the thread that delivers the event.
     */
    private Handler handler = new Handler();
    private ProgressBar progressBar;
    private TextView creationText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_map_creation, container, false);
        progressBar = (ProgressBar)view.findViewById(R.id.mapCreationProgressBar);
        creationText = (TextView)view.findViewById(R.id.mapCreationTextView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onGameServiceConnected(GameService gameService) {

    }

    @Override
    public void onGameServiceDisconnected(GameService gameService) {

    }

    @Override
    public void onClientStateEvent(GbClientState clientState) {
        if (clientState.getGameState() == -1) {
            //creation in progress
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each in-progress event moves the bar on by 10.
                    progress += 10;
                    // After four such events the bar shows 40; the count keeps rising past 100,
                    // and the bar clamps it to its maximum.
                    progressBar.setProgress(progress);
                }
            });

        } else if (clientState.getGameState() > 0) {
            //creation completes
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Completion sets 100 directly, whatever the count had reached.
                    progressBar.setProgress(100);
                    creationText.setText("Map created");
                }
            });
        }

    }
}
