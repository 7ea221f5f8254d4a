/*
 * Collects four free-text notes (subjective, objective, assessment, prescription), restoring them
 * from shared preferences and saving them there again, so a draft survives leaving the screen. On
 * view creation it starts a chained sync. A GET for the listing rows of subcategory 123 is parsed
 * and stored in the local database off the main thread. A GET for subcategory 128 follows, and
 * only after both are stored are their names bound to the lab test and medicine autocomplete
 * fields and the loading indicator hidden. Picking a suggestion appends it as a new line to the
 * prescription note. Unless the "activity" argument is CallScreenActivity, the attach button asks
 * for storage and camera access and launches the camera, which writes to a fixed file through a
 * FileProvider URI kept in imageUri; the result is decoded, turned upright by its EXIF
 * orientation, JPEG-compressed and Base64-encoded into DescriptionActivity.bitmapStr.
 */
package dalrebex.partner.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dalrebex.partner.Activities.DescriptionActivity;
import dalrebex.partner.AppController;
import dalrebex.partner.Database.DatabaseHandler;
import dalrebex.partner.Models.SubCatListingDataModel;
import dalrebex.partner.R;
import dalrebex.partner.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SoapFragment extends Fragment {
    View view;
    /**
     * The four note fields; their text is mirrored in pref under the keys "subjective",
     * "objective", "assessment" and "prescription".
     */
    EditText subjectEt,objectiveEt,assessmentEt,prescriptionEt;
    /**
     * Suggestion fields; each picked item is appended to prescriptionEt and the field is then
     * cleared.
     */
    AutoCompleteTextView labtestActv,medicineActv;
    /**
     * Filled in the lab test load's onPostExecute and read only when the medicine load binds the
     * adapters, which the chaining guarantees happens afterwards.
     */
    ArrayList<String> labtestsArr = new ArrayList<>();
    ArrayList<String> medicineArr = new ArrayList<>();
    Button continueBtn;
    ImageView backBtn;
    DatabaseHandler db;
    ImageView animImg;
    ImageView bottomAnimImg;
    /**
     * Drives the loading indicator; it is started once per load cycle in
     * getLabTestsSubCatListingData and stopped on each path that ends the cycle.
     */
    AnimationDrawable frameAnimation;
    AnimationDrawable bottomFrameAnimation;
    RelativeLayout indicatorLayout;
    SharedPreferences pref;
    String prefName = "IVY_Employee";
    /**
     * Value of the "activity" argument; when it equals CallScreenActivity (case ignored), photo
     * capture is blocked by a dialog.
     */
    String activity = "";
    Button attachPrescriptionBtn;
    /**
     * Request codes sent with permission requests and compared in onRequestPermissionsResult; only
     * 14 and 25 have their own branches there.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 14;
    private final int WRITE_EXTERNAL_PERMISSION_CODE = 25;
    private static final int MY_CAMERA_REQUEST_CODE = 100;
    /**
     * Content URI the camera writes the photo to; it is set just before each launch and read back
     * in onActivityResult.
     */
    Uri imageUri;

    public SoapFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera may outlive this fragment, so where it writes the photo is kept.
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when no capture has been started, so onCreate then restores null.
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // ADJUST_RESIZE shrinks the window while the keyboard is up, so the lower fields stay
        // reachable; STATE_HIDDEN keeps the keyboard closed on entry.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // MODE_PRIVATE: only this app reads these saved values.
        pref = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        view = inflater.inflate(R.layout.fragment_soap, container, false);
        // Arguments are required: getString is called on the bundle without a null check, and the
        // attach handler calls a method on the value it returns.
        Bundle bundle = getArguments();
        activity = bundle.getString("activity");
        subjectEt = (EditText)view.findViewById(R.id.subjective_et);
        objectiveEt = (EditText)view.findViewById(R.id.objective_et);
        assessmentEt = (EditText)view.findViewById(R.id.assessment_et);
        prescriptionEt = (EditText)view.findViewById(R.id.prescription_et);
        labtestActv = (AutoCompleteTextView)view.findViewById(R.id.labtest_actv);
        medicineActv = (AutoCompleteTextView)view.findViewById(R.id.medicine_actv);
        continueBtn = (Button)view.findViewById(R.id.continue_btn);
        attachPrescriptionBtn = (Button)view.findViewById(R.id.attach_prescription_btn);
        backBtn = (ImageView)view.findViewById(R.id.back_btn);
        animImg = (ImageView)view.findViewById(R.id.anim_img);
        animImg.setBackgroundResource(R.drawable.custom_progress_dialog_animation);
        // The drawable is read back from the background, so frameAnimation is the very instance
        // being drawn.
        frameAnimation = (AnimationDrawable) animImg.getBackground();
        indicatorLayout = (RelativeLayout)view.findViewById(R.id.indicator_layout);
        // Stays hidden until a load starts.
        indicatorLayout.setVisibility(View.GONE);

        db = new DatabaseHandler(getActivity());

        // Each contains check leaves the layout's own text in place when no draft was saved for
        // that key.
        if(pref.contains("subjective")){
            subjectEt.setText(pref.getString("subjective",""));
        }
        if(pref.contains("objective")){
            objectiveEt.setText(pref.getString("objective",""));
        }
        if(pref.contains("assessment")){
            assessmentEt.setText(pref.getString("assessment",""));
        }
        if(pref.contains("prescription")){
            prescriptionEt.setText(pref.getString("prescription",""));
        }

        Activity fragActivity = getActivity();
        // The first load for 123 uses the fixed timestamp=2010. Later loads send the largest
        // stored timestamp of 123, so only the server's newer rows come back.
        int result = db.checkIfSubcatDataExists("123");
        if(result==0) {
            // start=0&end=35000 bounds the requested range; timeinmillis differs on every call, so
            // no two request URLs are identical.
            String url = Utils.baseURL + "getsubcategorytestsdata.php?subcatid=123&timestamp=2010&start=0&end=35000"+"&timeinmillis="+System.currentTimeMillis();
            getLabTestsSubCatListingData(url,fragActivity);

        } else {
            String url = null;
            String maxTimeStamp = null;
            try {
                // The stored timestamp is encoded because it is placed in the query string; if
                // encoding throws, no load runs and the indicator, never shown, stays hidden.
                maxTimeStamp = URLEncoder.encode(db.getSubCatListingMaxTimeStamp("123"), "utf-8");
                url = Utils.baseURL + "getsubcategorytestsdata.php?subcatid=123&timestamp=" + maxTimeStamp + "&start=0&end=35000"+"&timeinmillis="+System.currentTimeMillis();
                getLabTestsSubCatListingData(url,fragActivity);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

       // Appends the picked lab test on a new line. Existing text is trimmed first, so "CBC\n\n"
       // plus "Lipid" becomes "CBC\nLipid"; text of only spaces passes the length check but trims
       // to "", giving "\nLipid".
       labtestActv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(prescriptionEt.getText().toString().length()!=0){
                    String text = prescriptionEt.getText().toString().trim();
                    prescriptionEt.setText(text+"\n"+(String) adapterView.getItemAtPosition(i));
                    // Puts the cursor after the appended item, so typing continues at the end.
                    prescriptionEt.setSelection(prescriptionEt.getText().toString().length());
                    prescriptionEt.requestFocus();
                } else {
                    prescriptionEt.setText((String) adapterView.getItemAtPosition(i));
                    prescriptionEt.setSelection(prescriptionEt.getText().toString().length());
                    prescriptionEt.requestFocus();
                }

                // Clears the query so the next search starts empty; suggestions reappear after two
                // typed characters.
                labtestActv.setText("");
            }
        });

        // Same append-as-new-line rule as the lab test field, but for medicines.
        medicineActv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(prescriptionEt.getText().toString().length()!=0){
                    String text = prescriptionEt.getText().toString().trim();
                    prescriptionEt.setText(text+"\n"+(String) adapterView.getItemAtPosition(i));
                    prescriptionEt.setSelection(prescriptionEt.getText().toString().length());
                    prescriptionEt.requestFocus();
                } else {
                    prescriptionEt.setText((String) adapterView.getItemAtPosition(i));
                    prescriptionEt.setSelection(prescriptionEt.getText().toString().length());
                    prescriptionEt.requestFocus();
                }

                medicineActv.setText("");
            }
        });
        // Saves each non-empty note, then leaves. A field the user emptied keeps its older saved
        // value: with "fever" saved and the field cleared, pref still holds "fever" and restores
        // it next time.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!subjectEt.getText().toString().isEmpty()){
                    // commit writes synchronously, once for each non-empty field.
                    pref.edit().putString("subjective",subjectEt.getText().toString()).commit();
                }
                if(!objectiveEt.getText().toString().isEmpty()){
                    pref.edit().putString("objective",objectiveEt.getText().toString()).commit();
                }
                if(!assessmentEt.getText().toString().isEmpty()){
                    pref.edit().putString("assessment",assessmentEt.getText().toString()).commit();
                }
                if(!prescriptionEt.getText().toString().isEmpty()){
                    pref.edit().putString("prescription",prescriptionEt.getText().toString()).commit();
                }
                // Returns to the previous entry on the activity's fragment back stack.
                getActivity().getFragmentManager().popBackStack();
            }
        });

        attachPrescriptionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(activity.equalsIgnoreCase("CallScreenActivity")){
                    showAlertDialog();
                } else {

                    // From API 23 both storage and camera must be granted. Storage is requested
                    // first, and only once it is held is camera asked for, one permission per tap.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (isExternalStorageAllowed() && isCameraAllowed()) {
                            // A fixed path, so each capture overwrites the previous photo.
                            String path = Environment.getExternalStorageDirectory() + "/prescription.png";
                            File file = new File(path);
                            // The authority "dalrebex.partner" must match a FileProvider declared
                            // in the manifest whose paths cover this file, or getUriForFile
                            // throws.
                            imageUri = FileProvider.getUriForFile(getActivity(), "dalrebex.partner", file);
                            Intent myIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // With EXTRA_OUTPUT the camera writes the full-size image to the URI
                            // instead of returning a thumbnail, so onActivityResult reads imageUri
                            // rather than the result intent.
                            myIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // Request code 0 is the one onActivityResult checks for.
                            startActivityForResult(myIntent, 0);
                        } else {
                            if (!isExternalStorageAllowed()) {
                                requestExternalStoragePermission();
                            } else {
                                requestCameraPermission();
                            }
                        }
                    } else {
                        // Below API 23 permissions are granted at install time, so the capture
                        // starts directly.
                        String path = Environment.getExternalStorageDirectory() + "/prescription.png";
                        File file = new File(path);
                        imageUri = FileProvider.getUriForFile(getActivity(), "dalrebex.partner", file);
                        Intent myIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        myIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(myIntent, 0);
                    }
                }
            }
        });
        // Same save-and-leave steps as the back button.
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!subjectEt.getText().toString().isEmpty()){
                    pref.edit().putString("subjective",subjectEt.getText().toString()).commit();
                }
                if(!objectiveEt.getText().toString().isEmpty()){
                    pref.edit().putString("objective",objectiveEt.getText().toString()).commit();
                }
                if(!assessmentEt.getText().toString().isEmpty()){
                    pref.edit().putString("assessment",assessmentEt.getText().toString()).commit();
                }
                if(!prescriptionEt.getText().toString().isEmpty()){
                    pref.edit().putString("prescription",prescriptionEt.getText().toString()).commit();
                }
                getActivity().getFragmentManager().popBackStack();
            }
        });

        return view;
    }

    /**
     * Not cancelable, so only the Ok button closes it.
     */
    public void showAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Prescription can be attached after video call.")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.setTitle("Video call in progress..");
        alert.show();
    }

    /**
     * Shows the indicator, fetches rows for subcategory 123, stores them in the background, reads
     * back every stored 123 name and then starts the medicine load. The context is used for toasts
     * here and for the adapters later.
     */
    public void getLabTestsSubCatListingData(String url, final Context context) {
        // The indicator shown here is hidden after the medicine list has been bound in
        // getMedicineSubCatListingData, or when a load fails.
        indicatorLayout.setVisibility(View.VISIBLE);
        frameAnimation.start();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // A TypeToken keeps the generic element type that Gson needs;
                            // ArrayList.class alone would lose SubCatListingDataModel.
                            TypeToken<ArrayList<SubCatListingDataModel>> token=new TypeToken<ArrayList<SubCatListingDataModel>>(){};
                            // The response must hold a "data" array. If it does not, a
                            // JSONException is caught below, the indicator is hidden and the
                            // medicine load is never started.
                            final ArrayList<SubCatListingDataModel> subCatListingDataArr = new Gson().fromJson(response.getJSONArray("data").toString(),token.getType());
                            // Storing runs on a worker thread; onPostExecute runs on the main
                            // thread, so it may touch views and start the next request.
                            new AsyncTask<ArrayList<SubCatListingDataModel>, Void, Void>() {

                                @Override
                                protected Void doInBackground(ArrayList<SubCatListingDataModel>... params) {
                                    Log.e("in doInBackground", "true");
                                    Log.e("subCatListingDataArr.size()", "" + subCatListingDataArr.size());
                                    // The rows come from the captured final list, since execute()
                                    // is called with no arguments.
                                    db.addSubCatListingData(subCatListingDataArr);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Read after the insert, so the list holds both the new rows
                                    // and those stored earlier.
                                    labtestsArr = db.getAllSubcatDataName("123");

                                    // The medicine load starts only after the lab test rows are
                                    // stored, so both adapters are bound in a single step.
                                    int result = db.checkIfSubcatDataExists("128");
                                    String url = null;
                                    if (result == 0) {
                                        url = Utils.baseURL + "getsubcategorytestsdata.php?subcatid=128&timestamp=2010&start=0&end=35000"+"&timeinmillis="+System.currentTimeMillis();
                                        getMedicineSubCatListingData(url, context);
                                    } else {
                                        String maxTimeStamp = null;
                                        try {
                                            // The newest stored medicine row, so lab test rows
                                            // stored just before do not hide newer medicines.
                                            maxTimeStamp = URLEncoder.encode(db.getSubCatListingMaxTimeStamp("128"), "utf-8");
                                            url = Utils.baseURL + "getsubcategorytestsdata.php?subcatid=128&timestamp=" + maxTimeStamp + "&start=0&end=35000"+"&timeinmillis="+System.currentTimeMillis();
                                            getMedicineSubCatListingData(url, context);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                            }.execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A parse failure ends the cycle; the medicine request is not sent.
                            indicatorLayout.setVisibility(View.GONE);
                            frameAnimation.stop();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure ends the cycle with a toast, and the adapters, bound only on
                // the medicine success path, are not set.
                indicatorLayout.setVisibility(View.GONE);
                frameAnimation.stop();
                Toast.makeText(context, "Unable to load lab tests", Toast.LENGTH_LONG).show();
            }
        });

        // Adding request to request queue
        jsonObjReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonObjReq,"json_obj_req");
    }

    /**
     * Does not show the indicator itself; the lab test load has already shown it. On success it
     * stores rows for 128, then binds both suggestion lists and hides the indicator.
     */
    public void getMedicineSubCatListingData(String url, final Context context) {

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            TypeToken<ArrayList<SubCatListingDataModel>> token=new TypeToken<ArrayList<SubCatListingDataModel>>(){};
                            final ArrayList<SubCatListingDataModel> subCatListingDataArr = new Gson().fromJson(response.getJSONArray("data").toString(),token.getType());
                            new AsyncTask<ArrayList<SubCatListingDataModel>, Void, Void>() {

                                @Override
                                protected Void doInBackground(ArrayList<SubCatListingDataModel>... params) {
                                    Log.e("in doInBackground", "true");
                                    Log.e("subCatListingDataArr.size()", "" + subCatListingDataArr.size());
                                    db.addSubCatListingData(subCatListingDataArr);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    // Read after the insert, like the lab test names.
                                    medicineArr = db.getAllSubcatDataName("128");

                                    // The list is copied to an array, so later changes to
                                    // labtestsArr do not reach the adapter.
                                    String[] labtestsStringArray = new String[labtestsArr.size()];
                                    labtestsStringArray = labtestsArr.toArray(labtestsStringArray);
                                    ArrayAdapter labtestsAdapter
                                            = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item,
                                            labtestsStringArray);
                                    // Suggestions appear once at least two characters are typed.
                                    labtestActv.setThreshold(2);
                                    labtestActv.setAdapter(labtestsAdapter);
                                    labtestActv.setTextColor(Color.WHITE);

                                    String[] medicineStringArray = new String[medicineArr.size()];
                                    medicineStringArray = medicineArr.toArray(medicineStringArray);
                                    ArrayAdapter medicineAdapter
                                            = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item,
                                            medicineStringArray);
                                    medicineActv.setThreshold(2);
                                    medicineActv.setAdapter(medicineAdapter);
                                    medicineActv.setTextColor(Color.WHITE);

                                    // Hidden only here on success, after both adapters are in
                                    // place.
                                    indicatorLayout.setVisibility(View.GONE);
                                    frameAnimation.stop();
                                }

                            }.execute();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            indicatorLayout.setVisibility(View.GONE);
                            frameAnimation.stop();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                indicatorLayout.setVisibility(View.GONE);
                frameAnimation.stop();
                Toast.makeText(context, "Unable to load medicines", Toast.LENGTH_LONG).show();
            }
        });

        // Adding request to request queue
        jsonObjReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonObjReq,"json_obj_req");
    }

    /**
     * POSTs mainObj's JSON text as the form field "arrJobImages". On success it hides the
     * indicator and pops the back stack; on failure it hides the indicator and shows a toast. It
     * never shows the indicator itself.
     */
    private void uploadImagesArr(String url, final JSONObject mainObj) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("uploadImagesArr response", response);
                        indicatorLayout.setVisibility(View.GONE);
                        frameAnimation.stop();
                        getActivity().getFragmentManager().popBackStack();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        indicatorLayout.setVisibility(View.GONE);
                        frameAnimation.stop();
                        Toast.makeText(getActivity(),"Unable to upload image. Please try again",Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Creating parameters
                Map<String, String> params = new Hashtable<String, String>();


                // Hashtable rejects null values; toString on a JSONObject returns a string, so the
                // put succeeds.
                params.put("arrJobImages", mainObj.toString());

                //returning parameters
                return params;
            }
        };

        // A zero timeout is passed to the connection, which HttpURLConnection treats as no time
        // limit, and the backoff multiplier keeps it at zero on the retry.
        stringRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        0,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        // A new queue is created for each call, separate from the AppController queue the loads
        // use.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        requestQueue.add(stringRequest);
    }

    /**
     * True only when the permission is granted.
     */
    private boolean isExternalStorageAllowed(){
        int result = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    private void requestExternalStoragePermission(){
        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Asks through the hosting activity with code 25; the code 25 branch below handles that
        // result when it reaches this method.
        ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},WRITE_EXTERNAL_PERMISSION_CODE);
    }

    private boolean isCameraAllowed(){
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        if(result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    private void requestCameraPermission(){
        ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA);
        // Asks with code 100, which has no branch of its own below and so goes to the default
        // case.
        ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.CAMERA},MY_CAMERA_REQUEST_CODE);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // READ_PHONE_STATE is seeded as granted, so it only counts as denied when it is
            // actually returned. For example, permissions=[CAMERA] with grants=[DENIED] leaves it
            // granted, and no toast appears.
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for READ_PHONE_STATE Permission
                if (perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(), "Some Permission is Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case WRITE_EXTERNAL_PERMISSION_CODE:{
                // An empty result array, as from a cancelled dialog, counts as a denial and shows
                // the toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Storage is granted now, but camera may still be missing; in that case it
                        // is requested next.
                        if (isExternalStorageAllowed() && isCameraAllowed()) {
                            String path = Environment.getExternalStorageDirectory() + "/prescription.png";
                            File file = new File(path);
                            imageUri = FileProvider.getUriForFile(getActivity(), "dalrebex.partner", file);
                            Intent myIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            myIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(myIntent, 0);
                        } else {
                            if (!isExternalStorageAllowed()) {
                                requestExternalStoragePermission();
                            } else {
                                requestCameraPermission();
                            }
                        }
                    } else {
                        String path = Environment.getExternalStorageDirectory() + "/prescription.png";
                        File file = new File(path);
                        imageUri = FileProvider.getUriForFile(getActivity(), "dalrebex.partner", file);
                        Intent myIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        myIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                        myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivityForResult(myIntent, 0);
                    }
                }else{
                    Toast.makeText(getActivity(),"You denied the permission.",Toast.LENGTH_LONG).show();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Reads back the file the camera wrote through imageUri. decodeStream returns
                    // null for data it cannot decode, and then nothing is attached and the label
                    // stays as it was.
                    Bitmap bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(imageUri));
                    if(bitmap!=null){
                        // ExifInterface needs a file system path, and a FileProvider content URI's
                        // path is not one. The known absolute file path is used instead, on every
                        // version.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                            // bitmapStr is a static field, so the encoded photo outlives this
                            // fragment for other screens to read.
                            DescriptionActivity.bitmapStr = getStringImage(getRotatedBitmap(Environment.getExternalStorageDirectory() + "/prescription.png",bitmap));
                        } else {
                            DescriptionActivity.bitmapStr = getStringImage(getRotatedBitmap(Environment.getExternalStorageDirectory() + "/prescription.png",bitmap));
                        }
                        // The changed label is the only on-screen sign that a photo was attached.
                        attachPrescriptionBtn.setText("Prescription Attached");
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the EXIF orientation from the file at photoPath and rotates by 90, 180 or 270 degrees
     * to match. Normal, undefined, mirrored and transposed orientations return the input
     * unchanged. The result is null if the file cannot be read.
     */
    public static Bitmap getRotatedBitmap(String photoPath, Bitmap bitmap) {
        ExifInterface ei = null;
        Bitmap rotatedBitmap = null;
        try {
            ei = new ExifInterface(photoPath );

            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            switch(orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotatedBitmap = rotateImage(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotatedBitmap = rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotatedBitmap = rotateImage(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    rotatedBitmap = bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotatedBitmap;

    }

    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        // createBitmap applies the rotation and shifts the result into view, so width and height
        // swap for 90 and 270: 4000x3000 at 90 becomes 3000x4000. filter=true smooths the
        // resampled pixels.
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Compresses to JPEG at quality 50 and Base64-encodes it with DEFAULT flags, which insert a
     * newline after every 76 output characters. For example, 300,000 JPEG bytes become 400,000
     * characters plus those newlines.
     */
    public String getStringImage(Bitmap bmp){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        String encodedImage = null;
        byte[] imageBytes = baos.toByteArray();
        try {
            // Asks for a collection before the string is built, since the encoded text is about
            // four thirds the size of the bytes.
            System.gc();
            encodedImage = android.util.Base64.encodeToString(imageBytes, android.util.Base64.DEFAULT);

        }catch (Exception e){
            e.printStackTrace();
        }
        catch (OutOfMemoryError e){

            // After an OutOfMemoryError, it compresses again at the same quality and encodes once
            // more; an error on this second attempt is not caught.
            baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG,50, baos);
            imageBytes = baos.toByteArray();
            encodedImage = android.util.Base64.encodeToString(imageBytes, android.util.Base64.DEFAULT);
        }


        return encodedImage;
    }

}
