/*
 * Lists the priced items of one sub-category from the local database and narrows them as the user
 * types into the search field. The sub-category id is the "subatID" preference written at sign-in.
 * When the database has no rows for it, a server fetch writes them on a background task. The list
 * is rebuilt from the database each time a "ListingsDataDownloaded" local broadcast arrives
 * between onCreate and onDestroy.
 */
package dalrebex.partner.Activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dalrebex.partner.Adapters.MultiSelectListAdapter;
import dalrebex.partner.AppController;
import dalrebex.partner.Database.DatabaseHandler;
import dalrebex.partner.Models.SubCatListingDataModel;
import dalrebex.partner.R;
import dalrebex.partner.Utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An estimate: the priced items of the employee's sub-category to pick from, with the running
 * total on the continue button and a search by name.
 */
public class EstimateActivity extends Activity {

    public static Button continueBtn;
    /**
     * Static, so the picks can be read through the class after this screen closes; onCreate
     * replaces it, so each new estimate starts empty.
     */
    public static ArrayList<String> selectedIdsArr = new ArrayList<>();

    EditText searchEt;
    ListView listingsList;
    MultiSelectListAdapter adapter;
    DatabaseHandler db;
    SharedPreferences pref;
    String prefName = "IVY_Employee";
    String subcatId;
    BroadcastReceiver listingsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estimate);
        pref = getSharedPreferences(prefName, MODE_PRIVATE);
        db = new DatabaseHandler(this);
        // A missing preference gives "", which is used as-is in the database lookups and the
        // download URL.
        subcatId = pref.getString("subatID", "");
        selectedIdsArr = new ArrayList<>();

        continueBtn = (Button) findViewById(R.id.continue_btn);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Continue only closes the screen; the picks stay in the static selectedIdsArr.
                finish();
            }
        });
        listingsList = (ListView) findViewById(R.id.listings_list);
        searchEt = (EditText) findViewById(R.id.search_et);
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the adapter field at each edit, so after loadListings swaps adapters, the
                // newest one is filtered. The filter text is not applied to a new adapter until
                // the next edit.
                adapter.getFilter().filter(s.toString());
            }
        });

        // Runs before any keystroke can reach afterTextChanged, which needs adapter to be
        // non-null.
        loadListings();
        listingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadListings();
            }
        };
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(listingsReceiver, new IntentFilter("ListingsDataDownloaded"));
        // A server fetch happens only when the check returns 0; otherwise the rows already loaded
        // from the database are all that is shown.
        if (db.checkIfSubcatDataExists(subcatId) == 0) {
            downloadListings();
        }
    }

    private void loadListings() {
        // Each call builds a new adapter from every stored row for subcatId, with "" as the second
        // query argument, an empty list and 0. The old adapter is simply dropped.
        adapter = new MultiSelectListAdapter(this, db.getAllSubCatListingData(subcatId, ""), new ArrayList<SubCatListingDataModel>(), 0);
        listingsList.setAdapter(adapter);
    }

    private void downloadListings() {
        // The timeinmillis value makes every URL different; together with setShouldCache(false),
        // the reply comes from the network each time.
        String url = Utils.baseURL + "getsubcategorytestsdata.php?subcatid=" + subcatId + "&timestamp=2010&start=0&end=35000" + "&timeinmillis=" + System.currentTimeMillis();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Gson maps each element of "data" to a SubCatListingDataModel. A
                            // reply without "data" throws a JSONException, which is only printed,
                            // so the database stays as it was.
                            final ArrayList<SubCatListingDataModel> subCatListingDataArr = new Gson().fromJson(response.getJSONArray("data").toString(),
                                    new TypeToken<ArrayList<SubCatListingDataModel>>() {}.getType());
                            // The insert runs off the main thread. The list is not reloaded here;
                            // it refreshes only when the broadcast comes.
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    db.addSubCatListingData(subCatListingDataArr);
                                    return null;
                                }
                            }.execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Failures are ignored, and the list keeps whatever the database gave, which is empty
            // when this fetch was needed.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        jsonObjReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req");
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no later broadcast calls loadListings on a
        // destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(listingsReceiver);
        super.onDestroy();
    }
}
