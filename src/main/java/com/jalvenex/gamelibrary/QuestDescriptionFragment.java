/*
 * Shows the current route point of the quest: its title, elapsed game time, the description for
 * the leg state, a route deviation warning and a start button. The fragment binds to the service
 * class from InfoHelper, registers as a listener on connection and on each start, and unregisters
 * on stop. Every onUpdate redraws all views and keeps the state in lastState. The start button
 * works on that stored state: it marks the game started and calls onUpdate itself, so the timer
 * appears and the button hides without waiting for the service.
 */
package com.jalvenex.gamelibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.kml.KmlLeg;
import com.jalvenex.gamelibrary.util.kml.KmlMapObject;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class QuestDescriptionFragment extends Fragment implements ServiceConnection, QuestGameService.OnQuestGameServiceListener {

    private final static boolean DEBUG = false;

    private QuestGameService gameService;

    private TextView infoTextView;
    private TextView timeTextView;
    private TextView routeDeviationTextView;
    private TextView descriptionTextView;
    private Button startButtonView;
    /**
     * Most recent state passed to onUpdate. It is null until the first update and is reset to null
     * whenever the view is recreated, so the button never acts on a state from an earlier view.
     */
    private QuestGameState lastState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	lastState = null;
        View v = inflater.inflate(R.layout.fragment_quest_info, container, false);

        this.infoTextView = (TextView) v.findViewById(R.id.infoTextView);
        this.timeTextView = (TextView) v.findViewById(R.id.txtTijd);

        this.startButtonView = (Button) v.findViewById(R.id.btnStartGame);
        this.startButtonView.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		// Before any update has arrived there is no state to start, so a click does
        		// nothing.
        		if (lastState != null) {
        			lastState.setGameStarted(true);
        			// Redraws at once, so the elapsed time appears and the started branch of
        			// onUpdate hides the button.
        			onUpdate(lastState);
        		}
        	}
        });

        this.descriptionTextView = (TextView) v.findViewById(R.id.descriptionTextView);
        this.routeDeviationTextView = (TextView) v.findViewById(R.id.routeDeviationTextView);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //connect to the service
        Class<GameService> serviceClass = InfoHelper.getServiceClass(getActivity());

        if (serviceClass != null) {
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
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.gameService = null;
    }

    public QuestGameService getGameService() {
        return this.gameService;
    }

    /**
     * Splits a millisecond duration into hours, minutes and seconds, each taken from what is left
     * after the larger units are removed. For example 3725000 ms gives 1 hour, the remaining
     * 125000 ms give 2 minutes, then 5000 ms give 5 seconds, formatted as "01:02:05". Hours are
     * not capped, so 100 hours prints three digits.
     */
    private String formatInterval(long duration) {
        long hr = TimeUnit.MILLISECONDS.toHours(duration);
        long min = TimeUnit.MILLISECONDS.toMinutes(duration - TimeUnit.HOURS.toMillis(hr));
        long sec = TimeUnit.MILLISECONDS.toSeconds(duration - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min));
        long ms = TimeUnit.MILLISECONDS.toMillis(duration - TimeUnit.HOURS.toMillis(hr) - TimeUnit.MINUTES.toMillis(min) - TimeUnit.SECONDS.toMillis(sec));
        return (String.format("%02d:%02d:%02d", hr, min, sec));
    }

    //here we gather the state data and display the current quest in the textviews
    public void onUpdate(QuestGameState gameState) {
    	// Stored before any checks, so the start button can act on the latest state even when it
    	// has no current leg or map object.
    	lastState = gameState;
        KmlLeg currentLeg = gameState.getCurrentLeg();

        if (currentLeg != null) {
        	KmlMapObject mapObject = currentLeg.getCurrentMapObject();
        	if (mapObject != null) {
	            this.infoTextView.setText("Huidig routepunt: " + mapObject.getTitle());
            	// Elapsed wall-clock time since the game's start time, both in milliseconds.
            	Long duration = new Date().getTime() - gameState.getStartTime();
	            // Before the game is started the time view keeps whatever text it already had.
	            if (gameState.getGameStarted()) {
            		this.timeTextView.setText("Verstreken tijd : " + formatInterval(duration));
            	}
	            // The description-after state shows the text meant for after the route point;
	            // every other state shows the normal description.
	            if (gameState.getLegState() == QuestGameState.STATE_DESCRIPTION_AFTER)
	            {
					this.descriptionTextView.setText(mapObject.getDescriptionAfter());
	            }
	            else {
					this.descriptionTextView.setText(mapObject.getDescription());
	            }
	
	            if (gameState.isDeviated()) {
	            	// The minimum deviation is cut to whole meters for the warning text.
	            	int deviation = (int)gameState.getMinDeviation();
	                this.routeDeviationTextView.setText("Let op! Je bent te ver (" + Integer.toString(deviation) + " meter) van de route afgeweken. Ga terug en probeer de route weer te vinden.");
	                this.routeDeviationTextView.setTextColor(Color.RED);
	                this.routeDeviationTextView.setBackgroundColor(Color.LTGRAY);
	            } else {
	                this.routeDeviationTextView.setText("");
	                // Background 0 is fully transparent, which removes the gray warning box.
	                this.routeDeviationTextView.setBackgroundColor(0);
	            }
	            // The button stays hidden once a state is marked started, and shows again for any
	            // state that is not.
	            if (gameState.getGameStarted()) {
	            	this.startButtonView.setVisibility(View.GONE);
	            }
	            else {
	            	this.startButtonView.setVisibility(View.VISIBLE);
	            }
        	}
        }
    }
}
