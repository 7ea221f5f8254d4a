/*
 * Shows one job from the string extras of the intent that opened this screen, and branches from it
 * to three places. The chat button copies each CHAT_EXTRAS key from that same intent onto a
 * ChatMessageActivity intent. The SOAP button stacks a SoapFragment into description_container.
 * The estimate button opens EstimateActivity with no extras. Permission results are passed on to
 * whatever fragment sits in that container.
 */
package dalrebex.partner.Activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dalrebex.partner.R;
import dalrebex.partner.fragments.SoapFragment;

/**
 * One job, from the extras its card passes: chat with the customer, SOAP notes (doctors only) and
 * an estimate.
 */
public class DescriptionActivity extends Activity {

    /**
     * The prescription photo, Base64 JPEG, once SoapFragment has attached one.
     */
    public static String bitmapStr = "";

    /**
     * Keys copied from the job intent to the chat screen; a key the job intent lacks goes on as a
     * null extra.
     */
    static final String[] CHAT_EXTRAS = {"agentNumber", "customer_id", "emp_id", "jobid", "customer_name"};

    SharedPreferences pref;
    String prefName = "IVY_Employee";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_description);
        pref = getSharedPreferences(prefName, MODE_PRIVATE);
        // Final so the click listeners below can still read its extras at click time. The text
        // views read its extras directly, and Paid shows "yes" only when paymentPaid is exactly
        // "1", so a missing extra reads "no".
        final Intent job = getIntent();

        ((TextView) findViewById(R.id.job_id_txt)).setText("Job id: " + job.getStringExtra("jobid"));
        ((TextView) findViewById(R.id.customer_name_txt)).setText(job.getStringExtra("customer_name"));
        ((TextView) findViewById(R.id.job_status_txt)).setText("Status: " + job.getStringExtra("jobStatus")
                + "   Quote: " + job.getStringExtra("quoteStatus")
                + "   Paid: " + ("1".equals(job.getStringExtra("paymentPaid")) ? "yes" : "no"));

        findViewById(R.id.chat_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DescriptionActivity.this, ChatMessageActivity.class);
                for (String extra : CHAT_EXTRAS) {
                    intent.putExtra(extra, job.getStringExtra(extra));
                }
                startActivity(intent);
            }
        });

        Button soapBtn = (Button) findViewById(R.id.soap_btn);
        // A missing "isdoctor" preference reads as "" and leaves the button as the layout sets it;
        // the click listener below is attached either way.
        if (pref.getString("isdoctor", "").equals("1")) {
            soapBtn.setVisibility(View.VISIBLE);
        }
        soapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoapFragment soapFragment = new SoapFragment();
                Bundle bundle = new Bundle();
                // Tells the fragment which activity hosts it.
                bundle.putString("activity", "DescriptionActivity");
                soapFragment.setArguments(bundle);
                // addToBackStack(null) makes Back remove the fragment and return to the job view
                // instead of finishing the activity.
                getFragmentManager().beginTransaction().add(R.id.description_container, soapFragment).addToBackStack(null).commit();
            }
        });

        findViewById(R.id.estimate_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DescriptionActivity.this, EstimateActivity.class));
            }
        });
    }

    /**
     * SoapFragment asks for storage and camera through this activity, so the answer goes on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the fragment now in description_container gets the result; with no fragment there,
        // the result stops at the superclass.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.description_container);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
