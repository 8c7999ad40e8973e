package com.melsarel.sofertaxiada;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import java.util.ArrayList;

/**
 * The app's start: shows the map, shows the "com.melsarel.MAP" broadcasts in a dialog and sends a
 * changed push token to the web service.
 */
public class Map extends Activity implements MyWebService {
    /**
     * Set by MyFirebaseMessagingService when the token changes, cleared once the server took it.
     */
    static boolean tokenChanged = false;

    private final BroadcastReceiver mapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new MyDialog.Builder(Map.this)
                    .setTitle(R.string.app_name)
                    .setMessage(intent.getStringExtra("mesaj"))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .create().show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AndroidGraphicFactory.createInstance(getApplication());
        setContentView(new MyMapView(this));
        registerReceiver(mapReceiver, new IntentFilter("com.melsarel.MAP"));
        // starts the 2 s alarm with the app, as the boot broadcast does
        sendBroadcast(new Intent(this, MyScheduleReceiver.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tokenChanged) {
            SharedPreferences prefs = getSharedPreferences("USER", Context.MODE_PRIVATE);
            MyOKHttpClient myClient = new MyOKHttpClient(prefs.getString("server", ""), this, this);
            myClient.nameValuePairs = new ArrayList<>();
            myClient.nameValuePairs.add(new Pair<>("action", "update_token"));
            myClient.nameValuePairs.add(new Pair<>("fbcmID", prefs.getString("fbcmID", "0")));
            myClient.webGet("update_token");
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mapReceiver);
        super.onDestroy();
    }

    @Override
    public void MyPostExecute(String[] result) {
        runOnUiThread(new MyRunOnUiThread(result[1]) {
            @Override
            public void run() {
                // on "error" the token stays marked, so the next resume sends it again
                if (!result[1].equalsIgnoreCase("error")) {
                    tokenChanged = false;
                }
            }
        });
    }
}
