/*
 * Starts turn-by-turn navigation to a fixed coordinate. It shows a chooser with a Google Maps
 * navigation intent as the main target and a Waze intent as an extra option, each restricted to
 * its app package.
 */
package com.melsarel.sofertaxiada;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MyNavigation {
    private Activity myActivity;
    private double myLat, myLong;

    MyNavigation(double newLat, double newLong, Activity newActivity) {
        myLat = newLat;
        myLong = newLong;
        myActivity = newActivity;
    }

    public void run() {
        // The coordinates are concatenated in Double's string form, for example "44.43, 26.1",
        // with a comma and a space between them.
        String url = "waze://?ll=" + myLat + ", " + myLong + "&navigate=yes";
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.waze");

        String googleMapsUrl = "google.navigation:q=" + myLat + "," + myLong;
        Intent googleMapsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(googleMapsUrl));
        googleMapsIntent.setPackage("com.google.android.apps.maps");

        Intent chooserIntent = Intent.createChooser(googleMapsIntent, "Alegeti Navigatorul");
        // EXTRA_INITIAL_INTENTS adds Waze to the chooser list next to the main Google Maps target.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        myActivity.startActivity(chooserIntent);
    }
}
