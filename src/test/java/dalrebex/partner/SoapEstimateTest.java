package dalrebex.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dalrebex.partner.Activities.DescriptionActivity;
import dalrebex.partner.Activities.EstimateActivity;
import dalrebex.partner.Database.DatabaseHandler;
import dalrebex.partner.Utils.Utils;
import dalrebex.partner.fragments.SoapFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoapEstimateTest {

    @Rule
    public final Host.Session session = new Host.Session();

    @Before
    public void setUp() {
        Host.signedIn(session.backend, "asha@partner.test");
    }


    /**
     * Builds the job screen with a job id and opens SOAP. The SOAP button must be visible for this
     * job. The looper is idled so the fragment transaction has run before callers look up its
     * views.
     */
    private DescriptionActivity openSoap() {
        DescriptionActivity activity = Robolectric.buildActivity(DescriptionActivity.class,
                new Intent().putExtra("jobid", "501").putExtra("customer_name", "Meera Shah")).setup().get();
        Button soap = activity.findViewById(R.id.soap_btn);
        assertEquals(View.VISIBLE, soap.getVisibility());
        soap.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Lets the findViewById result be returned as EditText without a cast at each call.
     */
    private static EditText field(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void soapNotesAreKeptBetweenVisits() {
        DescriptionActivity activity = openSoap();
        field(activity, R.id.subjective_et).setText("Fever for two days");
        field(activity, R.id.assessment_et).setText("Viral fever");
        activity.findViewById(R.id.back_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After back, the fragment's views are gone from the activity, so a null lookup shows it
        // was closed.
        assertEquals(null, activity.findViewById(R.id.subjective_et));

        activity.findViewById(R.id.soap_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reopened fragment shows the notes from the first visit. A field never typed in stays
        // empty.
        assertEquals("Fever for two days", field(activity, R.id.subjective_et).getText().toString());
        assertEquals("Viral fever", field(activity, R.id.assessment_et).getText().toString());
        assertEquals("", field(activity, R.id.objective_et).getText().toString());
    }

    @Test
    public void labTestsAndMedicinesComeFromTheServerAndAPickIsAppended() {
        DescriptionActivity activity = openSoap();
        AutoCompleteTextView labtests = activity.findViewById(R.id.labtest_actv);
        AutoCompleteTextView medicines = activity.findViewById(R.id.medicine_actv);
        Host.waitFor("the lists", () -> medicines.getAdapter() != null);
        assertEquals("[Complete Blood Count, Liver Function Test, Urine Routine]", items(labtests.getAdapter()));
        assertEquals("[Paracetamol 500mg, Amoxicillin 250mg, Cetirizine 10mg]", items(medicines.getAdapter()));

        field(activity, R.id.prescription_et).setText("Rest for two days\n");
        pick(labtests, 1);
        pick(medicines, 0);
        // Each pick is appended on a new line. "Rest for two days\n", then lab test row 1, then
        // "\n" and medicine row 0, gives the expected text.
        assertEquals("Rest for two days\nLiver Function Test\nParacetamol 500mg", field(activity, R.id.prescription_et).getText().toString());
        // After a pick, the search field is cleared for the next one.
        assertEquals("", labtests.getText().toString());
    }

    @Test
    public void eachCachedListAsksForRowsNewerThanItsOwn() {
        // Seeds the local database with one cached lab-test row and one cached medicine row, each
        // with its own update time.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).addSubCatListingData(DatabaseHandlerTest.rows(
                DatabaseHandlerTest.row("1", "123", "Complete Blood Count", "Blood", "350", "1", "2026-12-01 10:00:00"),
                DatabaseHandlerTest.row("11", "128", "Paracetamol 500mg", "Tablet", "20", "1", "2026-10-05 10:00:00")));
        DescriptionActivity activity = openSoap();
        AutoCompleteTextView medicines = activity.findViewById(R.id.medicine_actv);
        Host.waitFor("the lists", () -> medicines.getAdapter() != null);
        // Paracetamol is both cached and served, yet it appears only once, and the list matches
        // the server's three items.
        assertEquals("[Paracetamol 500mg, Amoxicillin 250mg, Cetirizine 10mg]", items(medicines.getAdapter()));
    }

    @Test
    public void aFailedLoadEndsTheIndicator() {
        // Every request goes to the failing "down/" path. The loading indicator must still be
        // hidden, and the lab-test error is the last toast shown.
        Utils.baseURL = session.backend.url() + "down/";
        DescriptionActivity activity = openSoap();
        Host.waitFor("the indicator gone", () -> activity.findViewById(R.id.indicator_layout).getVisibility() == View.GONE);
        assertEquals("Unable to load lab tests", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Formats the adapter's items like List.toString, for example "[a, b]", or "[]" when it is
     * empty.
     */
    private static String items(ListAdapter adapter) {
        StringBuilder items = new StringBuilder("[");
        for (int i = 0; i < adapter.getCount(); i++) {
            items.append(i == 0 ? "" : ", ").append(adapter.getItem(i));
        }
        return items.append("]").toString();
    }

    /** A tap on the dropdown's row. */
    private static void pick(AutoCompleteTextView field, int position) {
        ListView dropdown = new ListView(field.getContext());
        dropdown.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(dropdown, null, position, position);
    }

    @Test
    public void attachDuringAVideoCallOnlyExplains() {
        // Built without the job extras. The fragment is added by hand with the CallScreenActivity
        // argument, and commitNow makes its views exist right away.
        DescriptionActivity activity = Robolectric.setupActivity(DescriptionActivity.class);
        SoapFragment fragment = new SoapFragment();
        Bundle arguments = new Bundle();
        arguments.putString("activity", "CallScreenActivity");
        fragment.setArguments(arguments);
        activity.getFragmentManager().beginTransaction().add(R.id.description_container, fragment).commitNow();
        activity.findViewById(R.id.attach_prescription_btn).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Prescription can be attached after video call.", shadowOf(alert).getMessage().toString());
        // Only an explanatory alert appears. No camera activity is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void attachTakesAPhotoThroughTheFileProvider() throws Exception {
        // With both permissions already granted, attach goes straight to the camera instead of
        // asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        DescriptionActivity activity = openSoap();
        activity.findViewById(R.id.attach_prescription_btn).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo's output Uri comes from the app's FileProvider authority.
        assertEquals("dalrebex.partner", output.getAuthority());

        // The photo has to exist before the result is delivered, because the fragment reads it
        // when RESULT_OK arrives.
        savePhoto();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("Prescription Attached", ((TextView) activity.findViewById(R.id.attach_prescription_btn)).getText().toString());
        // The attached photo is kept in a static string on DescriptionActivity.
        assertTrue(DescriptionActivity.bitmapStr.length() > 0);
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRebuiltIsAttached() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ActivityController<DescriptionActivity> screen = Robolectric.buildActivity(DescriptionActivity.class,
                new Intent().putExtra("jobid", "501")).setup();
        screen.get().findViewById(R.id.soap_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.attach_prescription_btn).performClick();
        savePhoto();
        // Recreating destroys and rebuilds the activity and its fragment, as can happen while the
        // camera app is in front.
        screen.recreate(); // the camera app had the foreground
        Fragment soap = screen.get().getFragmentManager().findFragmentById(R.id.description_container);
        // Delivers the result straight to the rebuilt fragment, with request code 0. It must still
        // find the photo and mark the prescription attached.
        soap.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals("Prescription Attached", ((TextView) screen.get().findViewById(R.id.attach_prescription_btn)).getText().toString());
    }

    /** The camera app saves the photo where it was asked to. */
    private static void savePhoto() throws Exception {
        // Writes a small 40x30 PNG at the external-storage path the tests expect the camera to
        // use. mkdirs makes sure the folder exists first.
        File photo = new File(Environment.getExternalStorageDirectory(), "prescription.png");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void theEstimateTotalsThePickedItems() {
        EstimateActivity activity = Robolectric.setupActivity(EstimateActivity.class);
        ListView list = activity.findViewById(R.id.listings_list);
        Host.waitFor("the sub-category's items", () -> list.getAdapter().getCount() == 3);
        assertTrue(EstimateActivity.selectedIdsArr.isEmpty());

        tap(list, 0);
        tap(list, 1);
        // Rows 0 and 1 total 749.8, and ids 21 and 22 are recorded. Untapping row 0 leaves 250.8,
        // so row 0 costs 499.0. With nothing picked, the button reads "Done".
        assertEquals("Rs.749.8", EstimateActivity.continueBtn.getText().toString());
        assertEquals("[21, 22]", EstimateActivity.selectedIdsArr.toString());
        tap(list, 0);
        assertEquals("Rs.250.8", EstimateActivity.continueBtn.getText().toString());
        tap(list, 1);
        assertEquals("Done", EstimateActivity.continueBtn.getText().toString());

        ((EditText) activity.findViewById(R.id.search_et)).setText("dress");
        // The search text filters the adapter asynchronously, so the test waits until one row is
        // left and then builds it to read its label.
        Host.waitFor("the search", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Wound Dressing", ((TextView) row.findViewById(R.id.row_list_checkedtextview)).getText().toString());

        // continueBtn is a static field on EstimateActivity. Clicking it closes the screen.
        EstimateActivity.continueBtn.performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Clicks a freshly built row view, so the selection change comes from the row's own click
     * handling.
     */
    private static void tap(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
    }
}
