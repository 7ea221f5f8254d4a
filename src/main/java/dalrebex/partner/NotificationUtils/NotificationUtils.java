/*
 * Builds one chat notification and posts it, wrapping the caller's Intent in a PendingIntent so
 * that a tap opens that screen. clearNotifications removes what this app has posted. On Android O
 * and later, the high-importance chat channel is created before each post, because notifications
 * there must name an existing channel.
 */
package dalrebex.partner.NotificationUtils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Shows a chat push in the notification area, opening the given screen when tapped.
 */
public class NotificationUtils {

    /**
     * Every chat notification uses this one id, so a new push replaces the previous notification
     * instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 100;
    private static final String CHANNEL_ID = "partner_chat";

    private final Context mContext;

    public NotificationUtils(Context context) {
        mContext = context;
    }

    public void showNotificationMessage(String title, String message, Intent intent) {
        // NEW_TASK is needed to start an activity from a non-activity context such as the
        // messaging service. CLEAR_TOP drops screens that sit above an existing instance of the
        // target.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this target and
        // refreshes its extras on each call. FLAG_IMMUTABLE exists only from M on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, flags);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does no harm, so this can run on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Chat", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
