/*
 * Handles the two Firebase messaging callbacks. A refreshed registration token is saved and then
 * announced inside the process. Each incoming push becomes a stored JSON record first, then a
 * local broadcast, then a system notification when needed. ChatTest shows MainActivity later
 * reading notification_data to open the matching chat.
 */
package dalrebex.partner.Services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dalrebex.partner.Activities.MainActivity;
import dalrebex.partner.AppController;
import dalrebex.partner.NotificationUtils.NotificationUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the FCM token (prefs partner_firebase/regId, then "registrationComplete") and takes chat
 * pushes: stores them as notification_data, tells the open screens ("pushNotification"), and
 * notifies when no screen is visible.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // apply() writes in the background, so the broadcast carries the token itself and
        // receivers need not read the preference.
        getSharedPreferences("partner_firebase", MODE_PRIVATE).edit().putString("regId", token).apply();
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Data-only pushes name the sender in agent_name. A notification payload, when present,
        // overrides both the title and the text.
        String title = data.get("agent_name");
        String message = data.get("message");
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }
        try {
            // The JSON copies every data key, such as jobid, and then title and message are
            // overwritten with the chosen values.
            JSONObject notificationData = new JSONObject(data);
            notificationData.put("title", title);
            notificationData.put("message", message);
            // commit() writes synchronously, so notification_data is already saved when the
            // broadcast or the notification can lead a screen to read it.
            getSharedPreferences("IVY_Employee", MODE_PRIVATE).edit().putString("notification_data", notificationData.toString()).commit();
        } catch (JSONException e) {
            // A JSON failure skips only the storing; the broadcast and the notification still go
            // out.
            e.printStackTrace();
        }

        Intent pushNotification = new Intent("pushNotification");
        pushNotification.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

        if (!AppController.isActivityVisible()) {
            new NotificationUtils(getApplicationContext()).showNotificationMessage(title, message, new Intent(this, MainActivity.class));
        }
    }
}
