/*
 * Receives Firebase Cloud Messaging traffic. It keeps the stored push token in the "USER"
 * preferences in sync, and it turns data messages into local broadcasts. For each data message,
 * the "message" field chooses one or more broadcast actions. mySendBroadcast repeats that field as
 * the "mesaj" extra, and for check_other it also adds "tot_cmd". Notification payloads are only
 * logged.
 */
package com.melsarel.sofertaxiada;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Static, so other code in the process can read the latest token value seen here.
     */
    static String refreshedToken;

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // "0" is the default used when no token has been stored yet.
        refreshedToken = getSharedPreferences("USER", Context.MODE_PRIVATE).getString("fbcmID", "0");
        // only replace a token that was already stored and differs from the new one
        if (refreshedToken != null && !refreshedToken.equalsIgnoreCase("0") && !refreshedToken.equalsIgnoreCase(token)) {
            // When the stored value is "0", the new token is not written here and Map.tokenChanged
            // stays unchanged.
            refreshedToken = token;
            SharedPreferences.Editor prefEditor = getSharedPreferences("USER", Context.MODE_PRIVATE).edit();
            prefEditor.putString("fbcmID", refreshedToken);
            prefEditor.apply();
            // Raises a static flag on Map after the stored token has been replaced.
            Map.tokenChanged = true;
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Any parse failure or missing "message" key is logged, and no broadcast is sent for
            // this message.
            JSONObject remoteJSon = new JSONObject(remoteMessage.getData().toString());
            String remoteString = remoteJSon.getString("message");
            // The checks are separate ifs on a single value, so at most one branch matches, and
            // matching ignores case.
            if (remoteString.equalsIgnoreCase("new_command")) {
                mySendBroadcast("com.melsarel.MAP", remoteJSon);
            }
            if (remoteString.equalsIgnoreCase("new_stcommand")) {
                mySendBroadcast("com.melsarel.MAP", remoteJSon);
            }
            if (remoteString.equalsIgnoreCase("new_SOScommand")) {
                mySendBroadcast("com.melsarel.MAP", remoteJSon);
            }
            // Both chat-style message kinds go to two receivers, MAP and SHOWCOMMAND.
            if (remoteString.equalsIgnoreCase("new_message")) {
                mySendBroadcast("com.melsarel.MAP", remoteJSon);
                mySendBroadcast("com.melsarel.SHOWCOMMAND", remoteJSon);
            }
            if (remoteString.equalsIgnoreCase("new_client_message")) {
                mySendBroadcast("com.melsarel.MAP", remoteJSon);
                mySendBroadcast("com.melsarel.SHOWCOMMAND", remoteJSon);
            }
            if (remoteString.equalsIgnoreCase("check_request41")) {
                mySendBroadcast("com.melsarel.SHOWWAITING", remoteJSon);
            }
            // check_other and check_request4 share the SHOWREQUEST action; only check_other also
            // carries tot_cmd.
            if (remoteString.equalsIgnoreCase("check_other") || remoteString.equalsIgnoreCase("check_request4")) {
                mySendBroadcast("com.melsarel.SHOWREQUEST", remoteJSon);
            }
        } catch (Exception e) {
            Log.d("melsarel", "eroare Firebase: " + e.getMessage());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {

            Log.d("melsarel", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Builds an implicit broadcast with the given action and copies the payload fields into
     * extras.
     */
    private void mySendBroadcast(String myAction, JSONObject myJSON) {
        try {
            Intent mInt = new Intent();
            mInt.setAction(myAction);
            String remoteString = myJSON.getString("message");

            mInt.putExtra("mesaj", remoteString);
            if (remoteString.equalsIgnoreCase("check_other")) {
                // A check_other payload without tot_cmd throws here, so that broadcast is dropped
                // and the error is logged.
                mInt.putExtra("tot_cmd", myJSON.getString("tot_cmd"));
            }

            sendBroadcast(mInt);
        } catch (Exception e) {
            Log.d("melsarel", "eroare Firebase: " + e.getMessage());
        }
    }
}
