/*
 * Robolectric tests that drive the Map activity through its lifecycle. On launch it must show a
 * MyMapView and leave a 2000 ms alarm. Pushed messages must appear as a dismissible dialog on the
 * map. A changed push token must be resent on every resume until a local web service answers. The
 * token test uses PartsTest's refused port, recording server and polling wait, and it resets the
 * static Map.tokenChanged first because that flag outlives any one activity.
 */
package com.melsarel.sofertaxiada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /** The README's start command: launches the app as the launcher does. */
    @Test
    public void launchShowsTheMapAndSetsThe2sAlarm() {
        // setup() runs create, start and resume, so onCreate has already sent the broadcast that
        // schedules the alarm.
        Map map = Robolectric.buildActivity(Map.class).setup().get();
        // Idling the main looper delivers that broadcast, so the alarm exists before it is read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        View content = ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof MyMapView);
        long interval = shadowOf((AlarmManager) map.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().get(0).getIntervalMs();
        assertEquals(2000, interval);
        System.out.println("Map came up: content " + content.getClass().getSimpleName() + ", alarm every " + interval + " ms");
    }

    @Test
    public void pushedCommandsAndMessagesShowADialogOnTheMap() {
        Map map = Robolectric.buildActivity(Map.class).setup().get();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Each pushed value is expected to reach the map's receiver, which shows that text under
        // the app-name title.
        for (String message : new String[]{"new_command", "new_message"}) {
            service.onMessageReceived(new RemoteMessage.Builder("sofer@fcm").addData("message", message).build());
            shadowOf(Looper.getMainLooper()).idle();
            MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(map.getString(R.string.app_name), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
            assertEquals(message, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
            dialog.findViewById(R.id.positiveButton).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void changedTokenIsSentOnResumeUntilTheServerTakesIt() throws Exception {
        // The flag is static and survives between activities, so it is cleared before the activity
        // starts.
        Map.tokenChanged = false;
        ActivityController<Map> controller = Robolectric.buildActivity(Map.class).setup();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("USER", Context.MODE_PRIVATE);
        // A stored fbcmID is needed for onNewToken to replace it and set the flag, and the server
        // points at a port with no listener, so the first send fails.
        prefs.edit().putString("fbcmID", "old")
                .putString("server", "http://localhost:" + PartsTest.closedPort() + "/ws").commit();
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("new");

        // setup() already ran onResume while the flag was false, so a pause and resume is needed
        // to trigger the send.
        controller.pause().resume();
        PartsTest.idleUntil(() -> ShadowLog.getLogsForTag("melsarel").stream()
                .anyMatch(log -> log.msg.startsWith("Eroare update_token")));
        assertTrue(Map.tokenChanged);

        List<String> bodies = new ArrayList<>();
        // Second round: the same resume now reaches a recording server on a fresh port, gets an
        // answer and clears the flag.
        HttpServer server = PartsTest.webService(bodies);
        try {
            prefs.edit().putString("server", "http://localhost:" + server.getAddress().getPort() + "/ws").commit();
            controller.pause().resume();
            PartsTest.idleUntil(() -> !Map.tokenChanged);
        } finally {
            server.stop(0);
        }
        assertFalse(Map.tokenChanged);
        // Both checked fields end with an ampersand, and the sent token is the new one that
        // onNewToken wrote.
        assertTrue(bodies.get(0).contains("action=update_token&"));
        assertTrue(bodies.get(0).contains("fbcmID=new&"));
    }
}
