/*
 * Shows the game's event messages in a list, with a button that calls GameMapActivity to change to
 * its map fragment. Messages arrive through onClientStateEvent on each client state update. Each
 * message with text that is not already in the adapter gets added, so repeated states do not
 * duplicate rows. Game service connect and disconnect callbacks are ignored. MessageAdapter builds
 * the rows in code, showing a time above the message text.
 */
package com.jalvenex.gamelibrary;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenex.gamelibrary.connection.model.GameMessage;
import com.jalvenex.gamelibrary.connection.model.GbClientState;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

public class EventFragment extends GameFragment {

	private ListView messageListView;
	private MessageAdapter messageListViewAdapter;
	private ImageButton buttonMap;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_chat, container, false);
		
		messageListView = (ListView) view.findViewById(R.id.message_list);
		messageListView.setItemsCanFocus(false);
		messageListView.setVerticalScrollBarEnabled(true);
		
		buttonMap = (ImageButton) view.findViewById(R.id.buttonMap);
		buttonMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GameMapActivity.ActivityInstance.changeFragment(GameMapActivity.mapFragment);
			}
		});
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is created once the activity exists and starts empty.
		messageListViewAdapter = new MessageAdapter(getActivity());
		messageListView.setAdapter(messageListViewAdapter);
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onGameServiceConnected(GameService service) {}
	@Override
	public void onGameServiceDisconnected(GameService unbindService) {}

	@Override
	public void onClientStateEvent(GbClientState clientState) {
		// update messages
		ArrayList<GameMessage> messages = clientState.getMessages();
		// A state without messages still triggers a refresh. The adapter is never cleared here, so
		// messages build up over the fragment's life.
		if (messages != null) {
			for (GameMessage m : messages) {
				// Duplicate detection relies on GameMessage equality, and messages with null text
				// are skipped. Because addMessage inserts at the front, later messages in the
				// incoming list appear above earlier ones.
				if (m.getText() != null && !messageListViewAdapter.contains(m)) {
					messageListViewAdapter.addMessage(m);
				}
			}
		}
		messageListViewAdapter.notifyDataSetChanged();
	}
	
	private class MessageAdapter extends BaseAdapter {

		private LinkedList<GameMessage> messages;
		private Context context;
		
		public MessageAdapter(Context context) {
			messages = new LinkedList<GameMessage>();
			this.context = context;
		}
		
		public boolean contains(GameMessage message) {
			return messages.contains(message);
		}
		
		@Override
		public int getCount() {
			return messages.size();
		}
		
		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void clear() {
			messages.clear();
		}
		
		public void addMessage(GameMessage message) {
			messages.addFirst(message);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is assumed to have the shape built below: an outer LinearLayout
			// holding a vertical LinearLayout, with the time at child 0 and the text at child 1.
			LinearLayout layout = (LinearLayout) convertView;
			LinearLayout innerLayout;
			TextView textDatetime;
			TextView textText;
			if (layout == null) {
				// message view doesn't exist yet
				layout = new LinearLayout(context);
				innerLayout = new LinearLayout(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				innerLayout.setLayoutParams(lp);
				innerLayout.setOrientation(LinearLayout.VERTICAL);
				
				// message time
				textDatetime = new TextView(context);
				textDatetime.setTextSize(20);
				innerLayout.addView(textDatetime);
				
				// message text
				textText = new TextView(context);
				textText.setTextSize(16);
				innerLayout.addView(textText);
				
				// add the inner layout to main layout
				layout.addView(innerLayout);
			} else {
				// message view already exists
				innerLayout = (LinearLayout) layout.getChildAt(0);
				textDatetime = (TextView) innerLayout.getChildAt(0);
				textText = (TextView) innerLayout.getChildAt(1);
			}
			
			// set message text
			GameMessage message = messages.get(position);
			textText.setText(message.getText());
			
			// set message time
			DateFormat dateFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			textDatetime.setText(dateFormat.format(new Date(message.getTimestamp() * 1000L)));
			return layout;
		}
		
	}
	
}
