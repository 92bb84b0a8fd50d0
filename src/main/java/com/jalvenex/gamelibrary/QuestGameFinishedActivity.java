/*
 * Shows the route points of the finished quest as a list, one row per map object of the KML map in
 * the game service's state. The activity binds to the service class from InfoHelper in onCreate
 * and unbinds in onDestroy under the same check. onGameServiceConnected runs on connection and
 * again on each later start while bound. Each time, it registers as a listener and sets a fresh
 * LegAdapter on the list, and onStop unregisters. State updates change nothing here.
 */
package com.jalvenex.gamelibrary;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.kml.KmlMapObject;

import java.util.ArrayList;

public class QuestGameFinishedActivity extends Activity implements ServiceConnection, QuestGameService.OnQuestGameServiceListener {

    private final static boolean DEBUG = true;

    private QuestGameService gameService;

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //load the specific service_class
        Class<GameService> serviceClass = InfoHelper.getServiceClass(this);

        if (serviceClass != null) {
            // The bind is asynchronous, so the list stays empty until onServiceConnected gives it
            // an adapter.
            bindService(new Intent(this, serviceClass), this, Context.BIND_AUTO_CREATE);
        }

        //create the view
        setContentView(R.layout.activity_quest_gamefinished);

        // Looked up in onCreate. The connection callback arrives later on the main thread, so the
        // list view exists when the adapter is set.
        this.listView = (ListView) findViewById(R.id.listView);
    }

    @Override
    public void onDestroy() {
        //close connection to service, if onCreate made one
        if (InfoHelper.getServiceClass(this) != null) {
            unbindService(this);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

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
        onGameServiceConnected(this.gameService);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.gameService = null;
    }

    public QuestGameService getGameService() {
        return this.gameService;
    }

    public void onGameServiceConnected(QuestGameService service) {
        service.registerListener(this);

        // Reads the map objects of the current state's KML map; the adapter keeps a reference to
        // that same list.
        this.listView.setAdapter(new LegAdapter(service.getState().getKmlMap().getMapObjects()));
    }

    public void onGameServiceDisconnected(QuestGameService service) {
        service.unregisterListener(this);
    }

    @Override
    public void onUpdate(QuestGameState gameState) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, QuestSettingsActivity.class);
            startActivity(intent);
        }
        return true;
    }

    /**
     * Adapts the list of map objects to rows. As an inner class it uses the activity's inflater
     * service, and each item id is simply its row position.
     */
    public class LegAdapter extends BaseAdapter {

        public ArrayList<KmlMapObject> legs;

        public LegAdapter(ArrayList<KmlMapObject> legs) {
            this.legs = legs;
        }

        @Override
        public int getCount() {
            return legs.size();
        }

        @Override
        public Object getItem(int position) {
            return this.legs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list passes one and inflates layout_leg_list only
            // otherwise; the cast expects the row root to be a LinearLayout.
            LinearLayout view = (LinearLayout) convertView;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (LinearLayout) inflater.inflate(R.layout.layout_leg_list, parent, false);
            }

            KmlMapObject kmlMapObject = (KmlMapObject) getItem(position);

            TextView titleTextView = (TextView) view.findViewById(R.id.title);
            TextView infoTextView = (TextView) view.findViewById(R.id.info);

            titleTextView.setText(kmlMapObject.getTitle());
            // The second line of the row shows the map object's toString text.
            infoTextView.setText(kmlMapObject.toString());

            return view;
        }
    }
}
