/*
 * Tests NetworkRequest's fetch, post, sendPostNotification and uploadImage, plus
 * ServiceHandler.makeServiceCall, against the backend that the Host.Session rule starts. Each
 * NetworkRequest call passes its outcome to answered, which stores the data and error pair in
 * result. The test then runs the main looper with Host.waitFor until result is set. Finally it
 * inspects the bound reply, the latest toast, or the last request the backend recorded.
 */
package dalrebex.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dalrebex.partner.Networks.ErrorMessage;
import dalrebex.partner.Networks.NetworkRequest;
import dalrebex.partner.NotificationUtils.FirebasePushNotification;
import dalrebex.partner.Services.ServiceHandler;
import dalrebex.partner.Utils.Utils;
import dalrebex.partner.backend.Backend;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    /** A reply shape with camel-case names, bound from the server's underscore keys. */
    static class Jobs {
        /**
         * The reply's type is compared as the string "1".
         */
        String type;
        /**
         * Filled from the reply's data array, whose job_title and contact_number keys bind to the
         * camel-case fields.
         */
        List<Job> data;
    }

    static class Job {
        String jobTitle;
        String contactNumber;
    }

    /**
     * Binds a push-send reply; multicastId comes from an underscore key.
     */
    static class Counts {
        long multicastId;
        int success;
        int failure;
    }

    @Rule
    public final Host.Session session = new Host.Session();
    Application app;
    /**
     * This stays null until the callback runs; then element 0 holds the data and element 1 the
     * ErrorMessage.
     */
    Object[] result;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        result = null;
    }


    private <T> void answered(T data, ErrorMessage error) {
        // The method is generic so one method reference can serve requests of any reply type.
        result = new Object[]{data, error};
    }

    private Backend.Request lastRequest() {
        // Takes a snapshot of the log and returns its newest entry; the log must not be empty.
        List<Backend.Request> requests = new ArrayList<>(session.backend.requests);
        return requests.get(requests.size() - 1);
    }

    private FirebasePushNotification push() {
        // A push to token-1; the data part is sent with underscore keys such as agent_name and
        // phone_number.
        return new FirebasePushNotification("token-1", new FirebasePushNotification.NotificationBean("Hello", "Asha Verma"),
                new FirebasePushNotification.DataBean("12", "3001", "Asha Verma", "Meera Shah", "919800000012", "Hello", "501"));
    }

    @Test
    public void fetchBindsTheReplyWithUnderscoreNames() {
        new NetworkRequest<Jobs>().fetch(app, Jobs.class, Utils.baseURL + "getempjodbdetail.php?empid=15", this::answered);
        Host.waitFor("the reply", () -> result != null);
        Jobs jobs = (Jobs) result[0];
        assertNull(result[1]);
        assertEquals("1", jobs.type);
        assertEquals(3, jobs.data.size());
        assertEquals("Plumbing", jobs.data.get(0).jobTitle);
        assertEquals("919811110006", jobs.data.get(0).contactNumber);
    }

    @Test
    public void anErrorReplyReachesTheCallbackAndAToast() {
        new NetworkRequest<Jobs>().fetch(app, Jobs.class, Utils.baseURL + "nosuch.php", this::answered);
        Host.waitFor("the error", () -> result != null);
        assertNull(result[0]);
        // The error's message and the toast both name the unknown path.
        assertEquals("Unknown endpoint /ivyservices/nosuch.php", ((ErrorMessage) result[1]).getMessage());
        assertEquals("Unknown endpoint /ivyservices/nosuch.php", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyCallGoesOnTheAppsQueueAndTakesAnHtmlErrorPageAsAnError() {
        String page = Utils.webview_baseURL + "admin_1/employeesjobs/?email=nobody@partner.test"; // 404, in HTML
        BitmapDrawable image = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        List<Runnable> calls = Arrays.asList(
                () -> new NetworkRequest<Jobs>().fetch(app, Jobs.class, page, this::answered),
                () -> new NetworkRequest<Counts>().post(app, Counts.class, push(), page, this::answered),
                () -> new NetworkRequest<Counts>().sendPostNotification(app, Counts.class, push(), page, this::answered),
                () -> new NetworkRequest<Counts>().uploadImage(app, Counts.class, image, page, this::answered));
        // -1 marks the count as not taken yet, and it is filled after the first call.
        long threads = -1;
        for (Runnable call : calls) {
            result = null;
            call.run();
            Host.waitFor("the error", () -> result != null);
            assertNull(result[0]);
            // An HTML 404 page comes back as a Volley ClientError, not as parsed data.
            assertEquals("com.android.volley.ClientError", ((ErrorMessage) result[1]).getMessage());
            threads = threads == -1 ? Host.volleyThreads() : threads; // the app's queue runs from the first call on
        }
        // The thread count stays the same across all four kinds of call.
        assertEquals(threads, Host.volleyThreads());
    }

    @Test
    public void aServerThatNeverAnswersTimesTheCallOutWithAMessage() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) { // takes connections, answers none
            new NetworkRequest<Jobs>().fetch(app, Jobs.class, "http://127.0.0.1:" + silent.getLocalPort() + "/", this::answered);
            Host.waitFor("the time-out", 20000, () -> result != null); // Volley gives up after 2.5 s and a 5 s retry
            assertEquals("com.android.volley.TimeoutError", ((ErrorMessage) result[1]).getMessage());
            assertEquals("com.android.volley.TimeoutError", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void postSendsTheObjectAsJsonWithUnderscoreKeys() {
        new NetworkRequest<Counts>().post(app, Counts.class, push(), Utils.fcmSendURL, this::answered);
        Host.waitFor("the reply", () -> result != null);
        Counts counts = (Counts) result[0];
        assertEquals(1, counts.success);
        assertTrue(counts.multicastId > 0);
        // The recorded body is parsed back to check its keys.
        JsonObject body = JsonParser.parseString(lastRequest().bodyText()).getAsJsonObject();
        assertEquals("token-1", body.get("to").getAsString());
        assertEquals("Asha Verma", body.getAsJsonObject("data").get("agent_name").getAsString());
        assertEquals("919800000012", body.getAsJsonObject("data").get("phone_number").getAsString());
    }

    @Test
    public void sendPostNotificationSendsJsonWithTheAuthorizationKey() {
        new NetworkRequest<Counts>().sendPostNotification(app, Counts.class, push(), Utils.fcmSendURL, this::answered);
        Host.waitFor("the reply", () -> result != null);
        assertEquals(0, ((Counts) result[0]).failure);
        // This variant sends the body as JSON together with the Authorization header.
        assertTrue(lastRequest().header("Content-Type").startsWith("application/json"));
        assertEquals("key=<FCM_SERVER_KEY>", lastRequest().header("Authorization"));
    }

    @Test
    public void uploadImageSendsOneJpegFilePart() {
        BitmapDrawable image = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        new NetworkRequest<Counts>().uploadImage(app, Counts.class, image, Utils.baseURL + "upload.php", this::answered);
        Host.waitFor("the reply", () -> result != null);
        Backend.Request upload = lastRequest();
        // The multipart boundary follows directly after "boundary=", with no space.
        assertTrue(upload.header("Content-Type").startsWith("multipart/form-data;boundary="));
        // ISO-8859-1 maps each byte to one character, so the JPEG bytes survive for the pattern
        // match.
        String body = new String(upload.body, java.nio.charset.StandardCharsets.ISO_8859_1);
        // Exactly one part, named file, with a numeric .jpeg filename and type image/jpeg,
        // followed by the closing boundary.
        assertTrue(body, body.matches("(?s)--\\S+\r\nContent-Disposition: form-data; name=\"file\"; filename=\"\\d+\\.jpeg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n.+\r\n--\\S+--\r\n"));
    }

    @Test
    public void makeServiceCallReturnsTheBodyOrNull() throws Exception {
        String body = new ServiceHandler().makeServiceCall(Utils.baseURL + "getempstatus.php?emp_id=15", ServiceHandler.GET);
        assertEquals("Online", JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data").get(0)
                .getAsJsonObject().get("online_status").getAsString());
        int closedPort;
        // Binding port 0 and closing the socket leaves a free port, so the connection is refused
        // and the call returns null.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertNull(new ServiceHandler().makeServiceCall("http://127.0.0.1:" + closedPort + "/", ServiceHandler.GET));
    }
}
