/*
 * Fetches the signed-in employee's jobs and lists them. The adapter is bound to an empty list
 * first. When NetworkRequest calls back with data and no error, that same list object is cleared
 * and refilled, then the adapter is notified, so no new adapter is needed. The employee id is the
 * "userID" preference saved at sign-in.
 */
package dalrebex.partner.Activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import dalrebex.partner.Adapters.JobsCustomListAdapter;
import dalrebex.partner.Models.MyJobsModel;
import dalrebex.partner.Networks.ErrorMessage;
import dalrebex.partner.Networks.NetworkRequest;
import dalrebex.partner.Networks.NetworkResponse;
import dalrebex.partner.R;
import dalrebex.partner.Utils.Utils;

import java.util.ArrayList;

/**
 * The employee's jobs, each with its status label.
 */
public class MyJobActivity extends Activity {

    ListView jobsList;
    /**
     * Shared by reference with the adapter, so it must be changed in place, never reassigned.
     */
    ArrayList<MyJobsModel.DataBean> myJobsArrdataBean = new ArrayList<>();
    JobsCustomListAdapter adapter;
    SharedPreferences pref;
    String prefName = "IVY_Employee";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_job);
        pref = getSharedPreferences(prefName, MODE_PRIVATE);

        jobsList = (ListView) findViewById(R.id.jobs_list);
        adapter = new JobsCustomListAdapter(this, myJobsArrdataBean);
        jobsList.setAdapter(adapter);

        // A missing "userID" sends an empty empid; the timeinmillis value keeps each URL distinct.
        String url = Utils.baseURL + "getempjodbdetail.php?empid=" + pref.getString("userID", "") + "&timeinmillis=" + System.currentTimeMillis();
        new NetworkRequest<MyJobsModel>().fetch(this, MyJobsModel.class, url, new NetworkResponse<MyJobsModel>() {
            @Override
            public void onResponse(MyJobsModel data, ErrorMessage errorMessage) {
                // On an error, null data or a null job list, the list stays as it was, which is
                // empty on first load.
                if (errorMessage == null && data != null && data.getData() != null) {
                    myJobsArrdataBean.clear();
                    myJobsArrdataBean.addAll(data.getData());
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
