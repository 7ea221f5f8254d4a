/*
 * Robolectric tests for the chat flow against the session's backend and the in-memory Firebase
 * tree. They cover opening a chat from the dashboard, sending and receiving, day grouping, seen
 * marks and presence lines. They also cover the FCM push sent to an offline friend, incoming
 * pushes and new tokens. Each test signs in the same employee and works on its own chat key.
 * Host.waitFor polls until asynchronous database or network effects appear. Helpers type and click
 * like a user and read the rows the list adapter renders.
 */
package dalrebex.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dalrebex.partner.Activities.ChatMessageActivity;
import dalrebex.partner.Activities.DescriptionActivity;
import dalrebex.partner.Activities.MainActivity;
import dalrebex.partner.Services.MyFirebaseMessagingService;
import dalrebex.partner.backend.Backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Static, so the counter keeps rising across the tests in one JVM: the first test gets job 700
     * and the next gets 701.
     */
    static int nextJob = 700;

    @Rule
    public final Host.Session session = new Host.Session();
    String job;
    String key;

    @Before
    public void setUp() {
        Host.signedIn(session.backend, "asha@partner.test");
        job = String.valueOf(nextJob++); // each test its own chat in the shared in-memory tree
        // The chat node key joins the employee id, customer id and job id with commas, matching
        // the extras chatScreen passes, for example "12,3001,700".
        key = "12,3001," + job;
    }


    /**
     * setup() takes the activity through create, start and resume. Returning the controller lets a
     * test drive later lifecycle steps.
     */
    private ActivityController<ChatMessageActivity> chatScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatMessageActivity.class)
                .putExtra("agentNumber", "919811110001").putExtra("customer_id", "3001").putExtra("emp_id", "12")
                .putExtra("jobid", job).putExtra("customer_name", "Meera Shah");
        return Robolectric.buildActivity(ChatMessageActivity.class, intent).setup();
    }

    private ChatMessageActivity chat() {
        return chatScreen().get();
    }

    private static void send(ChatMessageActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.msg_type)).setText(text);
        activity.findViewById(R.id.btn_chat_send).performClick();
    }

    /** What the chat list shows, row by row. */
    private static List<String> rows(ChatMessageActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder bound the way the list would bind it, so day
            // header rows such as "Today " appear among the messages.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            View row = holder.itemView;
            // A row is either a TextView itself or a layout whose first child holds the text.
            rows.add(((TextView) (row instanceof TextView ? row : ((ViewGroup) row).getChildAt(0))).getText().toString());
        }
        return rows;
    }

    private DatabaseReference customerWrites(String text, Object timestamp) {
        Map<String, Object> message = new HashMap<>();
        message.put("message", text);
        message.put("sender", "3001");
        // Either a millisecond value or ServerValue.TIMESTAMP, which the database replaces with
        // its own time.
        message.put("timestamp", timestamp);
        message.put("isSeen", false);
        // push() creates a new unique child key, and the returned reference lets a test edit or
        // read that exact message later.
        DatabaseReference written = FirebaseDatabase.getInstance().getReference().child("Chat").child(key).push();
        written.setValue(message);
        return written;
    }

    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        do {
            // Each call consumes one started intent, so intents for other screens are discarded on
            // the way; null means none is left.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    @Test
    public void theJobCardOpensTheDescriptionAndItsChatButtonTheChat() {
        MainActivity dashboard = Robolectric.setupActivity(MainActivity.class);
        // The backend's in-progress job is 501, so a chat opened from it writes under
        // Chat/12,3001,501.
        Host.waitFor("the job card", () -> DashboardTest.text(dashboard, R.id.job_id_txt).equals("Job id: 501"));
        dashboard.findViewById(R.id.inprogress_cell_layout).performClick();
        Intent toDescription = started(dashboard, DescriptionActivity.class);
        DescriptionActivity description = Robolectric.buildActivity(DescriptionActivity.class, toDescription).setup().get();
        assertEquals("Job id: 501", DashboardTest.text(description, R.id.job_id_txt));
        assertEquals("Meera Shah", DashboardTest.text(description, R.id.customer_name_txt));

        description.findViewById(R.id.chat_btn).performClick();
        // The chat screen is built from the exact intent that the description screen started.
        ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class, started(description, ChatMessageActivity.class)).setup().get();
        assertEquals("Meera Shah", DashboardTest.text(chat, R.id.agent_name_txt));
        send(chat, "On my way");
        Host.waitFor("the message", () -> Host.firebase("Chat/12,3001,501") != null);
        // Takes the only message under the chat, whatever key push() gave it.
        Map<?, ?> message = (Map<?, ?>) ((Map<?, ?>) Host.firebase("Chat/12,3001,501")).values().iterator().next();
        assertEquals("On my way", message.get("message"));
        assertEquals("12", message.get("sender"));
    }

    @Test
    public void aSentMessageShowsOnceAndTheCustomersIsMarkedSeen() {
        ChatMessageActivity activity = chat();
        // Surrounding spaces are expected to be trimmed before the text is stored and shown.
        send(activity, "  Hello Meera ");
        // The input box is emptied right after sending.
        assertEquals("", ((EditText) activity.findViewById(R.id.msg_type)).getText().toString());
        // Two rows are expected: the day header and the message itself.
        Host.waitFor("the sent message", () -> rows(activity).size() == 2);
        assertEquals("Today ", rows(activity).get(0));
        assertEquals("Hello Meera", rows(activity).get(1));
        Map<?, ?> stored = (Map<?, ?>) ((Map<?, ?>) Host.firebase("Chat/" + key)).values().iterator().next();
        // The stored timestamp must read back as a number, not a string or an unresolved server
        // value.
        assertTrue(stored.get("timestamp") instanceof Long);
        assertEquals(false, stored.get("isSeen"));

        customerWrites("See you soon", ServerValue.TIMESTAMP);
        Host.waitFor("the customer's message", () -> rows(activity).size() == 3);
        assertEquals("See you soon", rows(activity).get(2));
        // While the chat is open, the customer's message should flip to seen. Only the first
        // message from 3001 is checked.
        Host.waitFor("the seen mark", () -> {
            for (Object message : ((Map<?, ?>) Host.firebase("Chat/" + key)).values()) {
                if ("3001".equals(((Map<?, ?>) message).get("sender"))) {
                    return Boolean.TRUE.equals(((Map<?, ?>) message).get("isSeen"));
                }
            }
            return false;
        });
    }

    @Test
    public void messagesAreGroupedByDay() {
        long now = System.currentTimeMillis();
        // 24 × 60 × 60 × 1000 = 86,400,000 ms back places this message on the previous day, so a
        // Yesterday header should come first.
        customerWrites("Can you come tomorrow?", now - 24L * 60 * 60 * 1000);
        customerWrites("Please come at ten", now);
        ChatMessageActivity activity = chat();
        Host.waitFor("both messages", () -> rows(activity).size() == 4);
        // Each day's header comes before its messages, giving four rows for two days.
        assertEquals("[Yesterday , Can you come tomorrow?, Today , Please come at ten]", rows(activity).toString());
    }

    @Test
    public void aChangedMessageShowsItsNewText() {
        long now = System.currentTimeMillis();
        customerWrites("Can you come tomorrow?", now - 24L * 60 * 60 * 1000);
        DatabaseReference today = customerWrites("Please come at ten", now);
        ChatMessageActivity activity = chat();
        Host.waitFor("both messages", () -> rows(activity).size() == 4);
        // Editing the stored text in place should update index 3 without adding a row.
        today.child("message").setValue("Please come at eleven");
        Host.waitFor("the new text", () -> rows(activity).get(3).equals("Please come at eleven"));
        assertEquals("[Yesterday , Can you come tomorrow?, Today , Please come at eleven]", rows(activity).toString());
    }

    @Test
    public void aClosedChatMarksNothingSeen() {
        ActivityController<ChatMessageActivity> chat = chatScreen();
        chat.get().findViewById(R.id.back_btn).performClick();
        // The screen is destroyed before the customer writes, so no listener should be left to
        // mark the message seen.
        chat.pause().stop().destroy();
        DatabaseReference later = customerWrites("Are you there?", ServerValue.TIMESTAMP);
        // Running the main looper's pending tasks gives any leftover listener a chance to act
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(false, Host.firebase("Chat/" + key + "/" + later.getKey() + "/isSeen"));
    }

    @Test
    public void emptyTextToastsAndSendsNothing() {
        ChatMessageActivity activity = chat();
        send(activity, "   ");
        assertEquals("Please input some text...", ShadowToast.getTextOfLatestToast());
        // Nothing at all may be written under the chat key.
        assertNull(Host.firebase("Chat/" + key));
    }

    @Test
    public void theFriendsActiveAndLastSeenLines() {
        Host.prefs().edit().putString("GCMToken", "token-of-12").commit();
        ChatMessageActivity activity = chat();
        // Opening the chat marks the employee online in Users/12.
        assertEquals(true, ((Map<?, ?>) Host.firebase("Users/12")).get("isOnline"));
        DatabaseReference friend = FirebaseDatabase.getInstance().getReference().child("Users").child("3001");
        friend.child("isOnline").setValue(true);
        // A friend whose isOnline is true is shown as Active.
        Host.waitFor("Active", () -> DashboardTest.text(activity, R.id.agent_lastseen_txt).equals("Active"));

        long lastOnline = 1765000000000L;
        friend.child("lastOnlineTime").setValue(lastOnline);
        friend.child("isOnline").setValue(false);
        // The expected last-seen text uses this pattern with the default locale and time zone.
        String shown = new SimpleDateFormat("MMM dd yyyy, hh:mm a").format(new Date(lastOnline));
        Host.waitFor("last seen", () -> DashboardTest.text(activity, R.id.agent_lastseen_txt).equals(shown));

        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
        // Leaving through back finishes the screen and marks the employee offline.
        assertEquals(false, ((Map<?, ?>) Host.firebase("Users/12")).get("isOnline"));
    }

    @Test
    public void anOfflineFriendGetsAPushInFcmsFormat() {
        Host.prefs().edit().putString("phoneNumber", "919800000012").commit();
        // The friend's push token lives at NotificationToken/3001/token, and isOnline false marks
        // the friend offline, which calls for a push.
        FirebaseDatabase.getInstance().getReference().child("NotificationToken").child("3001").child("token").setValue("token-of-3001");
        FirebaseDatabase.getInstance().getReference().child("Users").child("3001").child("isOnline").setValue(false);
        ChatMessageActivity activity = chat();
        Host.waitFor("the friend's token", () -> Host.firebase("NotificationToken/3001/token") != null);
        // Flushes pending main-thread callbacks so the screen holds the token and presence before
        // the send.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        send(activity, "Running late");
        // The request list is copied before streaming, so iteration runs over a fixed snapshot
        // while the backend may still be adding requests.
        Host.waitFor("the push", () -> new ArrayList<>(session.backend.requests).stream().anyMatch(r -> r.path.equals("/fcm/send")));
        Backend.Request push = new ArrayList<>(session.backend.requests).stream().filter(r -> r.path.equals("/fcm/send")).findFirst().get();
        assertTrue(push.header("Content-Type").startsWith("application/json"));
        // FCM's legacy send endpoint takes the server key in the Authorization header in the form
        // key=....
        assertTrue(push.header("Authorization").startsWith("key="));
        JsonObject body = JsonParser.parseString(push.bodyText()).getAsJsonObject();
        assertEquals("token-of-3001", body.get("to").getAsString());
        assertEquals("Running late", body.getAsJsonObject("notification").get("body").getAsString());
        assertEquals("Asha Verma", body.getAsJsonObject("notification").get("title").getAsString());
        JsonObject data = body.getAsJsonObject("data");
        // The data keys are expected in snake_case for the name and phone number: user_name and
        // phone_number.
        assertEquals("12", data.get("user").getAsString());
        assertEquals("3001", data.get("friend").getAsString());
        assertEquals("Meera Shah", data.get("user_name").getAsString());
        assertEquals("919800000012", data.get("phone_number").getAsString());
        assertEquals(job, data.get("jobid").getAsString());
    }

    /**
     * Builds a RemoteMessage from a raw bundle with a notification title and body plus jobid, then
     * hands it straight to a freshly set-up messaging service.
     */
    private static void meeraPushes() {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Meera Shah");
        bundle.putString("gcm.n.body", "Are you coming?");
        bundle.putString("jobid", "501");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void aPushIsStoredNotifiedAndOpensThatCustomersChat() throws Exception {
        meeraPushes();
        // The service stored the push as JSON holding the notification's title and body.
        JSONObject stored = new JSONObject(Host.prefs().getString("notification_data", "{}"));
        assertEquals("Meera Shah", stored.getString("title"));
        assertEquals("Are you coming?", stored.getString("message"));
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // No screen was visible, so exactly one system notification was posted.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        MainActivity dashboard = Robolectric.setupActivity(MainActivity.class);
        Intent[] chat = new Intent[1];
        // The dashboard reads the stored push and starts the matching chat. The one-element array
        // lets the lambda hand the intent out.
        Host.waitFor("the chat opened", () -> (chat[0] = started(dashboard, ChatMessageActivity.class)) != null);
        assertEquals("3001", chat[0].getStringExtra("customer_id"));
        assertEquals("12", chat[0].getStringExtra("emp_id"));
        assertEquals("501", chat[0].getStringExtra("jobid"));
        assertEquals("Meera Shah", chat[0].getStringExtra("customer_name"));
        assertEquals("919811110001", chat[0].getStringExtra("agentNumber"));
        // Opening the chat consumes the stored push and clears the notification.
        assertFalse(Host.prefs().contains("notification_data"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aDashboardResumedAgainOpensOneChatForOnePush() {
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        View card = dashboard.get().findViewById(R.id.inprogress_cell_layout);
        Host.waitFor("the jobs", () -> card.getVisibility() == View.VISIBLE);
        // The dashboard is resumed twice before the push and once after it. Only one chat may
        // start, so later resumes must not reopen it.
        dashboard.pause().resume();
        Host.waitFor("the jobs again", () -> card.getVisibility() == View.VISIBLE);
        dashboard.pause();
        meeraPushes();
        dashboard.resume();
        Host.waitFor("the jobs a third time", () -> card.getVisibility() == View.VISIBLE);
        // The first search finds the chat and the second finds none, which shows it started
        // exactly once.
        assertNotNull(started(dashboard.get(), ChatMessageActivity.class));
        assertNull(started(dashboard.get(), ChatMessageActivity.class));
    }

    @Test
    public void aNewTokenReachesTheDashboard() {
        // A live dashboard receives the registrationComplete broadcast and copies the token into
        // GCMToken, while the service itself stores it as regId.
        Robolectric.setupActivity(MainActivity.class);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-new");
        Host.waitFor("the token", () -> "token-new".equals(Host.prefs().getString("GCMToken", null)));
        assertEquals("token-new", RuntimeEnvironment.getApplication().getSharedPreferences("partner_firebase", Context.MODE_PRIVATE).getString("regId", ""));
    }
}
