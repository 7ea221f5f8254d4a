/*
 * Three value holders nest into one push body: the top level carries the receiver's token, a
 * NotificationBean with the title and text the system tray shows, and a DataBean with the chat's
 * ids. Every field is private and is set only through the constructors, with no getters.
 */
package dalrebex.partner.NotificationUtils;

/**
 * The body posted to FCM's send endpoint: the receiver's token, what the notification shows, and
 * the chat it belongs to.
 */
public class FirebasePushNotification {

    private String to;
    private NotificationBean notification;
    private DataBean data;

    /**
     * ChatTest expects the friend's stored push token in to.
     */
    public FirebasePushNotification(String to, NotificationBean notification, DataBean data) {
        this.to = to;
        this.notification = notification;
        this.data = data;
    }

    public static class NotificationBean {
        private String body;
        private String title;

        public NotificationBean(String body, String title) {
            this.body = body;
            this.title = title;
        }
    }

    public static class DataBean {
        private String user;
        private String friend;
        private String agentName;
        private String userName;
        private String phoneNumber;
        private String message;
        private String jobid;

        /**
         * ChatTest reads user and friend as the sender's and receiver's ids and jobid as the job
         * the chat belongs to.
         */
        public DataBean(String user, String friend, String agentName, String userName, String phoneNumber, String message, String jobid) {
            this.user = user;
            this.friend = friend;
            this.agentName = agentName;
            this.userName = userName;
            this.phoneNumber = phoneNumber;
            this.message = message;
            this.jobid = jobid;
        }
    }
}
