/*
 * Robolectric tests for the parts around the Map activity. They cover MyDialog's builder and its
 * back handling, how MyFirebaseMessagingService turns push data into broadcasts and stores a new
 * token, and MyMapView's drag flag. They also cover the navigation chooser, MyOKHttpClient's form
 * POST with its error result, and the boot alarm that starts the service. MapTest also uses the
 * static helpers webService, closedPort and idleUntil to run a recording HTTP endpoint, get a port
 * with no listener, and pump the main looper while it waits on a reply.
 */
package com.melsarel.sofertaxiada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dialogShowsWhatIsSetAndButtonRunsListenerThenDismisses() {
        Map map = Robolectric.buildActivity(Map.class).setup().get();
        List<String> seen = new ArrayList<>();
        // Every optional part is set, so all six views are expected to be visible, and the
        // negative button gets text but a null listener.
        MyDialog.Builder builder = new MyDialog.Builder(map).setTitle("Comanda").setMessage("Str. Lunga 3")
                .setRating(3).showProgress(true)
                .setPositiveButton("Da", (dialog, which) ->
                        seen.add(which + " " + ((MyDialog) dialog).isShowing() + " " + ((MyDialog) dialog).getRating()))
                .setNegativeButton("Nu", null);
        MyDialog dialog = builder.create();
        dialog.show();
        for (int id : new int[]{R.id.title, R.id.message, R.id.ratingBar, R.id.progress, R.id.positiveButton, R.id.negativeButton}) {
            assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        }
        assertEquals(3, dialog.getRating());
        dialog.setMessage("Str. Scurta 4");
        assertEquals("Str. Scurta 4", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        dialog.findViewById(R.id.negativeButton).performClick(); // text but no listener: stays open
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.positiveButton).performClick();
        // BUTTON_POSITIVE is -1, so the listener records "-1 true 3": it runs while the dialog is
        // still showing, and dismissal comes after it.
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE + " true 3"), seen);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void bareDialogHidesItsPartsAndBackClosesItUnlessDisabled() {
        Map map = Robolectric.buildActivity(Map.class).setup().get();
        // With no title, rating, progress or buttons set, those five views are expected to be
        // hidden, and setBackAction(false) makes back do nothing.
        MyDialog.Builder builder = new MyDialog.Builder(map).setMessage("Asteptati").setBackAction(false);
        MyDialog locked = builder.create();
        locked.show();
        for (int id : new int[]{R.id.title, R.id.ratingBar, R.id.progress, R.id.positiveButton, R.id.negativeButton}) {
            assertEquals(View.GONE, locked.findViewById(id).getVisibility());
        }
        locked.onBackPressed();
        assertTrue(locked.isShowing());

        // create() sets back handling to enabled again; it then closes even a non-cancelable dialog
        MyDialog next = builder.create();
        next.show();
        next.onBackPressed();
        assertFalse(next.isShowing());
    }

    /**
     * Feeds one push message, built from alternating key and value arguments, to a fresh service.
     * It returns each broadcast sent as "action mesaj", plus " tot_cmd" when that extra is
     * present. An odd argument count throws at keysAndValues[i + 1].
     */
    private List<String> broadcastsFor(String... keysAndValues) {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        RemoteMessage.Builder message = new RemoteMessage.Builder("sofer@fcm");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Clearing first drops broadcasts from earlier calls in the same test, so only this
        // message's broadcasts are returned.
        shadowOf(app).clearBroadcastIntents();
        service.onMessageReceived(message.build());
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent.add(intent.getAction() + " " + intent.getStringExtra("mesaj")
                    + (intent.hasExtra("tot_cmd") ? " " + intent.getStringExtra("tot_cmd") : ""));
        }
        return sent;
    }

    @Test
    public void pushMessagesAreForwardedByTheirMessageValue() {
        // new_message goes to both MAP and SHOWCOMMAND, and check_request41 goes to SHOWWAITING.
        // Upper-case CHECK_REQUEST4 goes to SHOWREQUEST. check_other goes to SHOWREQUEST only when
        // tot_cmd is given. Data without a message key sends nothing.
        assertEquals(Arrays.asList("com.melsarel.MAP new_message", "com.melsarel.SHOWCOMMAND new_message"),
                broadcastsFor("message", "new_message"));
        assertEquals(Arrays.asList("com.melsarel.SHOWWAITING check_request41"), broadcastsFor("message", "check_request41"));
        assertEquals(Arrays.asList("com.melsarel.SHOWREQUEST CHECK_REQUEST4"), broadcastsFor("message", "CHECK_REQUEST4"));
        assertEquals(Arrays.asList("com.melsarel.SHOWREQUEST check_other 7"),
                broadcastsFor("message", "check_other", "tot_cmd", "7"));
        assertEquals(Arrays.asList(), broadcastsFor("message", "check_other"));
        assertEquals(Arrays.asList(), broadcastsFor("tot_cmd", "7"));
    }

    @Test
    public void newTokenReplacesOnlyAStoredOne() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        android.content.SharedPreferences prefs = app.getSharedPreferences("USER", Context.MODE_PRIVATE);
        Map.tokenChanged = false;
        // With no fbcmID stored, the new token is expected to be neither saved nor flagged;
        // replacing a stored value, below, is what sets the flag.
        service.onNewToken("first");
        assertFalse(prefs.contains("fbcmID"));
        assertFalse(Map.tokenChanged);

        prefs.edit().putString("fbcmID", "old").commit();
        service.onNewToken("new");
        assertEquals("new", prefs.getString("fbcmID", null));
        assertTrue(Map.tokenChanged);
    }

    /**
     * Sends each action at x 100 and y 100 + action * 20: DOWN (0) lands at y 100, UP (1) at 120
     * and MOVE (2) at 140, so even the tap shifts 20 px between down and up.
     */
    private static void touch(MyMapView view, int... actions) {
        for (int action : actions) {
            long now = SystemClock.uptimeMillis();
            view.onTouchEvent(MotionEvent.obtain(now, now, action, 100, 100 + action * 20, 0));
        }
    }

    @Test
    public void dragTurnsMapMoveOffButTapDoesNot() {
        // The view is built here without the activity, so the graphic factory that Map.onCreate
        // sets up must be created first.
        AndroidGraphicFactory.createInstance(app);
        MyMapView view = new MyMapView(app);
        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertTrue(MyMapView.mapMoveEnabled);
        // The tap leaves mapMoveEnabled true despite its 20 px shift; the sequence with a MOVE
        // event is expected to turn it off.
        touch(view, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        assertFalse(MyMapView.mapMoveEnabled);
    }

    @Test
    public void navigationOffersGoogleMapsAndWaze() {
        Map map = Robolectric.buildActivity(Map.class).setup().get();
        // The coordinates are expected in the Google Maps intent as "q=44.43,26.1" and in the Waze
        // initial intent with a space after the comma, exactly as in these strings.
        new MyNavigation(44.43, 26.1, map).run();
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent maps = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("google.navigation:q=44.43,26.1", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("waze://?ll=44.43, 26.1&navigate=yes", ((Intent) extra[0]).getDataString());
        assertEquals("com.waze", ((Intent) extra[0]).getPackage());
    }

    /** A local web service that keeps each request body and answers "ok". */
    static HttpServer webService(List<String> bodies) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back with
        // getAddress().getPort(); a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length 2 is the byte count of the "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Binds a free ephemeral port and closes it at once, returning a port number with no listener,
     * so a request there is expected to fail.
     */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Idles the main looper, where Volley delivers, until done says so. */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls for at most 20000 ms and then returns without failing, so on a timeout the
        // caller's next assertion or get(0) is what fails.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Sends the login form through MyOKHttpClient to url, with a list's add as the MyWebService
     * callback, and returns the first result array that arrives.
     */
    private String[] post(String url) throws InterruptedException {
        List<String[]> answers = new ArrayList<>();
        MyOKHttpClient client = new MyOKHttpClient(url, answers::add, app);
        client.nameValuePairs = Arrays.asList(new Pair<>("action", "login"), new Pair<>("nume", "Ion Pop"));
        client.webGet("login");
        idleUntil(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void webGetPostsFieldsAndHandsBackBodyOrError() throws Exception {
        List<String> bodies = new ArrayList<>();
        HttpServer server = webService(bodies);
        try {
            // This URL has no scheme, yet the request is expected to reach the server; the result
            // pairs the tag passed to webGet with the response body.
            assertArrayEquals(new String[]{"login", "ok"}, post("localhost:" + server.getAddress().getPort() + "/ws"));
        } finally {
            server.stop(0);
        }
        assertTrue(bodies.get(0).contains("action=login&"));
        // The space in the value is expected to be encoded as a plus, and both checked fields end
        // with an ampersand.
        assertTrue(bodies.get(0).contains("nume=Ion+Pop&"));
        // A refused connection is expected to come back as the tag with "error" in place of a
        // body.
        assertArrayEquals(new String[]{"login", "error"}, post("http://localhost:" + closedPort() + "/ws"));
    }

    @Test
    public void scheduleSetsA2sAlarmThatStartsTheService() throws Exception {
        // A boot broadcast is expected to schedule exactly one repeating alarm every 2000 ms.
        new MyScheduleReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(2000, alarms.get(0).getIntervalMs());

        // Sending the alarm's PendingIntent and then idling the looper is expected to end with
        // MyFirebaseMessagingService being started.
        alarms.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MyFirebaseMessagingService.class.getName(), started.getComponent().getClassName());
    }
}
