package dalrebex.partner.NotificationUtils;

/**
 * FCM's reply to a send: how many messages were delivered and how many failed.
 */
public class FirebasePushNotificationResponse {

    private long multicastId;
    private int success;
    private int failure;
}
