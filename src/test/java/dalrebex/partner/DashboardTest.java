/*
 * Drives MainActivity, MyJobActivity, MyBidsActivity, TestNavActivity and LocationUpdateService
 * under Robolectric, against the backend that the Host.Session rule starts before each test and
 * stops after it. Each test first stores a seeded employee in the shared preferences with
 * Host.signedIn, then builds an activity or service. Host.waitFor then runs the main looper until
 * the asynchronous replies have filled the views. Assertions read the views, the preferences, the
 * backend's request log and employee records, and the Firebase node Location/<id>.
 */
package dalrebex.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import dalrebex.partner.Activities.MainActivity;
import dalrebex.partner.Activities.MyBidsActivity;
import dalrebex.partner.Activities.MyJobActivity;
import dalrebex.partner.Activities.TestNavActivity;
import dalrebex.partner.Services.LocationUpdateService;
import dalrebex.partner.Services.ServiceHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner supplies an application, a main looper and shadows, so activities and
 * services run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * This gives each test a fresh backend; tests read seeded employees and the request log
     * through session.backend.
     */
    @Rule
    public final Host.Session session = new Host.Session();



    /**
     * Signs the employee in, builds and resumes MainActivity, and returns it only once the
     * balance, completed-jobs and date texts are non-empty.
     */
    private MainActivity dashboard(String email) {
        Host.signedIn(session.backend, email);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // All three texts are awaited so that the assertions that follow never read a view before
        // the reply that fills it has been handled.
        Host.waitFor("the dashboard's figures", () -> text(activity, R.id.balance_txt).length() > 0
                && text(activity, R.id.completed_jobs_txt).length() > 0 && text(activity, R.id.date_txt).length() > 0);
        return activity;
    }

    /**
     * Casts the view to TextView, so an id must name a TextView or a subclass; status_layout is
     * read this way too.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Uses employee 15, whose newest job was declined.
     */
    @Test
    public void dashboardShowsTheEmployeesFiguresAndLatestJob() {
        MainActivity activity = dashboard("ravi@partner.test");
        assertEquals("Ravi Kumar", text(activity, R.id.emp_name_txt));
        assertEquals("1500", text(activity, R.id.earnings_txt));
        assertEquals("1", text(activity, R.id.completed_jobs_txt));
        assertEquals("1", text(activity, R.id.rejected_jobs_txt));
        assertEquals("320", text(activity, R.id.balance_txt));
        // The category name is filled after the figures, so it has its own wait.
        Host.waitFor("the category", () -> text(activity, R.id.one_job_one_name).length() > 0);
        assertEquals("Plumbing", text(activity, R.id.one_job_one_name));
        assertEquals(4.0f, ((RatingBar) activity.findViewById(R.id.one_job_one_rating)).getRating(), 0);
        // the newest job was declined, so the card shows the next upcoming one, with its date
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inprogress_cell_layout).getVisibility());
        // Job 455 is shown, not the newest job.
        assertEquals("Job id: 455", text(activity, R.id.job_id_txt));
        assertEquals("Plumbing", text(activity, R.id.job_sub_cat_txt));
        assertEquals("08 Dec 2026 - 02:00 PM", text(activity, R.id.date_txt));
        ImageView photo = activity.findViewById(R.id.profile_pic);
        // Each pass idles the main looper and advances its clock by 200 ms, so a hand-over posted
        // with a delay does run. The width of 64 ties the drawable to the image the backend
        // serves.
        Host.waitFor("the photo", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // Picasso hands it over after a delay
            return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 64;
        });
        // The request log is copied first, so the stream runs over a snapshot while the server
        // thread may still be adding entries.
        assertTrue(new ArrayList<>(session.backend.requests).stream().anyMatch(r -> r.path.equals("/images/ravi.png")));
    }

    @Test
    public void completedAndDeclinedJobsAreCountedByJobStatus() {
        // Employee 12 has two completed jobs and one declined job, so the counters read 2 and 1
        // and the card shows job 501.
        MainActivity activity = dashboard("asha@partner.test");
        assertEquals("2100", text(activity, R.id.earnings_txt));
        assertEquals("2", text(activity, R.id.completed_jobs_txt));
        assertEquals("1", text(activity, R.id.rejected_jobs_txt));
        assertEquals("Job id: 501", text(activity, R.id.job_id_txt));
        assertEquals("10 Dec 2026 - 09:30 AM", text(activity, R.id.date_txt));
        // The dashboard also writes jobs_preceded to the preferences, and for this employee it is
        // "1".
        assertEquals("1", Host.prefs().getString("jobs_preceded", ""));
    }

    @Test
    public void theStatusButtonGoesOnlineAndOfflineWithTheLocationService() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and an enabled GPS provider are set before the activity is built. The GPS
        // alert test, which does neither, gets the dialog instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity activity = dashboard("asha@partner.test");
        assertEquals("Go Online", text(activity, R.id.status_layout));
        shadowOf(app).clearStartedServices(); // the bound SinchService
        // One click takes the status from Offline to Online. It starts LocationUpdateService and
        // sends the new status to the server.
        activity.findViewById(R.id.status_layout).performClick();
        // This is the click's service, because the services started earlier were cleared just
        // above.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationUpdateService.class.getName(), started.getComponent().getClassName());
        Host.waitFor("online", () -> text(activity, R.id.offline_status_txt).equals("Online"));
        assertEquals("Go Offline", text(activity, R.id.status_layout));
        // The server's record and the preferences must both show the new status.
        assertEquals("Online", session.backend.employee("id", "12").get("online_status").getAsString());
        assertEquals("Online", Host.prefs().getString("status", ""));
        // Robolectric only records a started service, so the test builds it from the captured
        // intent and runs onStartCommand itself.
        Robolectric.buildService(LocationUpdateService.class, started).create().startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(28.61);
        location.setLongitude(77.21);
        shadowOf(locationManager).simulateLocation(location);
        // The service writes the position as "latitude,longitude", here 28.61 and 77.21 giving
        // "28.61,77.21".
        Host.waitFor("the location", () -> "28.61,77.21".equals(((Map<?, ?>) Host.firebase("Location/12")).get("currentLoc")));
        assertEquals("ONLINE", ((Map<?, ?>) Host.firebase("Location/12")).get("empStatus"));

        // The queue of stopped services is drained, so the next getNextStoppedService call returns
        // the stop that the second click causes.
        while (shadowOf(app).getNextStoppedService() != null) {
            // the stops asked for while the employee was offline
        }
        activity.findViewById(R.id.status_layout).performClick();
        assertEquals(LocationUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // One read feeds both assertions. It shows the last location kept and only empStatus
        // changed to OFFLINE.
        Map<?, ?> written = (Map<?, ?>) Host.firebase("Location/12"); // as the click left it
        assertEquals("28.61,77.21", written.get("currentLoc"));
        assertEquals("OFFLINE", written.get("empStatus"));
    }

    @Test
    public void aStatusChangeTheServerRefusesKeepsTheStatusAndTheButton() {
        MainActivity activity = dashboard("asha@partner.test");
        // The email is changed after the dashboard has loaded, so the status request names an
        // employee the server rejects.
        Host.prefs().edit().putString("email", "asha.v@partner.test").commit(); // not known to the server
        activity.findViewById(R.id.status_layout).performClick();
        Host.waitFor("the refusal", () -> "Unable to update your status".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.status_layout).getVisibility());
        // After the refusal, the progress animation is hidden and the button is visible again,
        // with its Offline label.
        assertEquals(View.GONE, activity.findViewById(R.id.status_anim_img).getVisibility());
        assertEquals("Go Online", text(activity, R.id.status_layout));
        assertEquals("Offline", text(activity, R.id.offline_status_txt));
        assertEquals("Offline", Host.prefs().getString("status", ""));
        assertEquals("Offline", session.backend.employee("id", "12").get("online_status").getAsString());
    }

    @Test
    public void theDashboardKeepsToTheAppsRequestQueue() {
        Host.signedIn(session.backend, "asha@partner.test");
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<MainActivity> dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        Host.waitFor("the balance", () -> text(dashboard.get(), R.id.balance_txt).length() > 0);
        // This is the NetworkDispatcher thread count after the first load; a new request queue
        // would add threads.
        long threads = Host.volleyThreads();
        for (int i = 0; i < 3; i++) {
            dashboard.pause().resume();
        }
        // One poll comes from setup and one from each of the three resumes, which makes 4.
        Host.waitFor("the status answers", () -> statusPolls() == 4);
        // The thread count is unchanged, so every poll went through the existing queue.
        assertEquals(threads, Host.volleyThreads());
    }

    @Test
    public void theStatusPollPicksUpAServerSideChange() {
        MainActivity activity = dashboard("asha@partner.test");
        // Waiting for the first poll makes the record change below come after it.
        Host.waitFor("the first status answer", () -> statusPolls() == 1);
        session.backend.employee("id", "12").addProperty("online_status", "Online");
        // Advancing the main looper's clock three minutes lets the periodic poll fire and pick up
        // the changed record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Host.waitFor("online", () -> text(activity, R.id.offline_status_txt).equals("Online"));
        // The test uses at least two, because three minutes may hold more than one further poll.
        assertTrue(statusPolls() >= 2);
        assertEquals("Go Offline", text(activity, R.id.status_layout));
        assertEquals("Online", Host.prefs().getString("status", ""));
    }

    private long statusPolls() {
        // Counts the recorded requests whose path ends in getempstatus.php, from a snapshot of the
        // log.
        return new ArrayList<>(session.backend.requests).stream().filter(r -> r.path.endsWith("getempstatus.php")).count();
    }

    @Test
    public void locationServiceWritesTheCurrentLocation() {
        Host.signedIn(session.backend, "ravi@partner.test");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The service runs alone, with no activity, for employee 15.
        Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(12.97);
        location.setLongitude(77.59);
        location.setSpeed(3.5f);
        shadowOf(locationManager).simulateLocation(location);

        Host.waitFor("the location", () -> "12.97,77.59".equals(((Map<?, ?>) Host.firebase("Location/15")).get("currentLoc")));
        Map<?, ?> node = (Map<?, ?>) Host.firebase("Location/15");
        // Firebase returns the float 3.5f as the Double 3.5, which is exact in both types.
        assertEquals(3.5, node.get("speed"));
        assertEquals("ONLINE", node.get("empStatus"));
        // The timestamp must have the form yyyy-MM-dd HH:mm:ss.
        assertTrue(((String) node.get("timestamp")).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void withNoLocationProviderTheGpsAlertShows() {
        Host.signedIn(session.backend, "ravi@partner.test");
        // No permission and no enabled provider, so the dialog appears during setup.
        Robolectric.setupActivity(MainActivity.class);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("GPS is not enabled. Do you want to go to settings menu?",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // The static flag is reset by Host.start before each test, so it being true comes from
        // this activity.
        assertTrue(MainActivity.gpsAlertVisible);
    }

    @Test
    public void myJobsListsTheJobsWithTheirStatus() {
        Host.signedIn(session.backend, "asha@partner.test");
        MyJobActivity activity = Robolectric.setupActivity(MyJobActivity.class);
        ListView list = activity.findViewById(R.id.jobs_list);
        // The adapter fills asynchronously; four rows arrive, ordered from job 501 down to 460.
        Host.waitFor("the jobs", () -> list.getAdapter().getCount() == 4);
        String[] labels = {"In Progress", "COMPLETED", "Cancelled", "Not Paid"};
        String[] ids = {"501", "488", "472", "460"};
        for (int i = 0; i < 4; i++) {
            // A null convertView makes the adapter inflate a fresh row each time.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(labels[i], ((TextView) row.findViewById(R.id.job_status_txt)).getText().toString());
            assertEquals("Job id: " + ids[i], ((TextView) row.findViewById(R.id.job_id_txt)).getText().toString());
        }
        View first = list.getAdapter().getView(0, null, list);
        // material_txt on the first row holds the customer's name.
        assertEquals("Meera Shah", ((TextView) first.findViewById(R.id.material_txt)).getText().toString());
        assertEquals("10 Dec 2026 - 09:30 AM", ((TextView) first.findViewById(R.id.date_txt)).getText().toString());
    }

    @Test
    public void aRecycledRowOfAJobThatMatchesNoRuleShowsNoLabel() {
        Host.signedIn(session.backend, "ravi@partner.test");
        ListView list = Robolectric.setupActivity(MyJobActivity.class).findViewById(R.id.jobs_list);
        Host.waitFor("the jobs", () -> list.getAdapter().getCount() == 3);
        // Row 1 holds an In Progress job and is bound first.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("In Progress", ((TextView) row.findViewById(R.id.job_status_txt)).getText().toString());
        // job 470 is APPROVED but declined
        assertEquals("", ((TextView) list.getAdapter().getView(0, row, list).findViewById(R.id.job_status_txt)).getText().toString());
    }

    @Test
    public void bidsOpensTheEmployeesBidsPage() {
        MainActivity dashboard = dashboard("asha@partner.test");
        dashboard.findViewById(R.id.bids_btn).performClick();
        // Other activity starts may come first in the queue, so the loop skips them until it
        // reaches MyBidsActivity.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(MyBidsActivity.class.getName())) {
            intent = shadowOf(dashboard).getNextStartedActivity();
        }
        // The page URL adds the employee's email to the bids path, with "@" encoded as %40.
        String url = session.backend.url() + "admin_1/employeesjobs/?email=asha%40partner.test";
        assertEquals(url, intent.getStringExtra("bid_url"));
        MyBidsActivity bids = Robolectric.buildActivity(MyBidsActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((android.webkit.WebView) bids.findViewById(R.id.bids_webview)).getLastLoadedUrl());
        // The page is fetched directly to check that the server serves this employee's bids.
        String page = new ServiceHandler().makeServiceCall(url, ServiceHandler.GET);
        assertTrue(page, page.contains("Bids of Asha Verma") && page.contains("Consultation at home"));
    }

    @Test
    public void theMenuShowsTheCategoriesTheDashboardSaved() {
        MainActivity dashboard = dashboard("asha@partner.test");
        // number_jobs appears in the preferences once the dashboard has saved the categories,
        // which the menu reads.
        Host.waitFor("the categories", () -> Host.prefs().contains("number_jobs"));
        dashboard.findViewById(R.id.menu_btn).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(TestNavActivity.class.getName())) {
            intent = shadowOf(dashboard).getNextStartedActivity();
        }
        TestNavActivity menu = Robolectric.buildActivity(TestNavActivity.class, intent).setup().get();
        assertEquals("Asha Verma", text(menu, R.id.nav_name_txt));
        LinearLayout categories = menu.findViewById(R.id.nav_categories);
        // Four children make two categories, each a name TextView followed by its RatingBar.
        assertEquals(4, categories.getChildCount());
        assertEquals("General Physician", ((TextView) categories.getChildAt(0)).getText().toString());
        assertEquals(4.5f, ((RatingBar) categories.getChildAt(1)).getRating(), 0);
        assertEquals("Home Visit", ((TextView) categories.getChildAt(2)).getText().toString());
        assertEquals(3.5f, ((RatingBar) categories.getChildAt(3)).getRating(), 0);
    }
}
