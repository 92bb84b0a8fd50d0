/*
 * Dialog that lists each player's name and score from the game service's client state.
 * onCreateDialog builds the view and keeps the ListView. When the service connects, an adapter is
 * filled with the player list, and each client state event swaps in the current list and refreshes
 * the rows. Custom fonts are applied where possible, and a failure leaves the default font.
 */
package com.jalvenex.gamelibrary;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.PlayerInfo;

import java.util.ArrayList;

public class ScoresDialogFragment extends GameDialogFragment
{
	private ListView scoresListView;
	private ScoresAdapter scoresAdapter;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Uses a custom style and layout; the close button below dismisses the dialog.
		final Dialog dialog = new Dialog(getActivity(),R.style.dialogStyle);
		dialog.setContentView(R.layout.dialog_scores);
		dialog.setTitle("Scores");
		
		// The font is applied to both the layout's own title and the system title view; a missing
		// view or asset is ignored so the dialog still opens.
		try
		{
			TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialogTitle);
			dialogTitle.setTypeface(Typeface.createFromAsset(dialog.getContext().getAssets(), "cfont.ttf"));
		}
		catch(Exception e)
		{
			//ignore
		}
		
		try
		{
			TextView textView = (TextView)dialog.findViewById(android.R.id.title);
			textView.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "cfont.ttf"));
		}
		catch(Exception e)
		{
			//ignore
		}

		// Kept for onGameServiceConnected, which sets the adapter once the service connects.
		scoresListView = (ListView) dialog.findViewById(R.id.listView);
		
		Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});
		
		return dialog;
	}
	
	public static ScoresDialogFragment getInstance()
	{
		return new ScoresDialogFragment();
	}

	@Override
	public void onGameServiceConnected(GameService gameService) 
	{
		// A new adapter with the current player list is made on each connection.
		scoresAdapter = new ScoresAdapter();
		scoresAdapter.setPlayerInfos(gameService.getClientState().getPlayerInfos());

		scoresListView.setAdapter(scoresAdapter);
	}

	@Override
	public void onGameServiceDisconnected(GameService gameService) {}

	/**
	 * Expects onGameServiceConnected to have run first, because scoresAdapter is created there.
	 */
	@Override
	public void onClientStateEvent(GbClientState clientState) 
	{
		// The list is replaced and the ListView told, so changed scores and players show.
		scoresAdapter.setPlayerInfos(getGameService().getClientState().getPlayerInfos());
		scoresAdapter.notifyDataSetChanged();
	}
	
	public class ScoresAdapter extends BaseAdapter
	{
		private ArrayList<PlayerInfo> playerInfos;
		
		public void setPlayerInfos(ArrayList<PlayerInfo> playerInfos)
		{
			this.playerInfos = playerInfos;
		}
		
		@Override
		public int getCount() 
		{
			// Expects setPlayerInfos to have been called, since the list is read directly.
			return playerInfos.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return playerInfos.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			// Positions serve as ids, so a row's id changes when the list order changes.
			return position;
		}

		@Override
        public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Reuses the recycled row when one is given and inflates a new one otherwise; the text
			// views are looked up on every call.
			RelativeLayout playerEntry = (RelativeLayout)convertView;
			if(playerEntry == null) 
			{
				playerEntry = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.dialog_scores_item, parent, false);
			}
            
            TextView nameTextView = (TextView)playerEntry.findViewById(R.id.nameTextView);
            TextView scoreTextView = (TextView)playerEntry.findViewById(R.id.scoreTextView);
            
			PlayerInfo player = (PlayerInfo)getItem(position);
			nameTextView.setText(player.getName());	
			scoreTextView.setText(Integer.toString(player.getScore()));
                   
            return playerEntry;
        }
	}
}
