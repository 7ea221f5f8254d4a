/*
 * Runs the employee home screen: it shows the online or offline state, job figures, balance and
 * the latest upcoming job, and lets the employee switch between online and offline. State is kept
 * in the SharedPreferences file named by prefName, which server replies update and later screens
 * read. LocationUpdateService is started while the employee is online and stopped while offline.
 * Server data arrives through Volley requests on the AppController queue and through AsyncTasks
 * that call ServiceHandler, and each reply is applied on the main thread. A three-minute
 * CountDownTimer polls the server status while the screen is resumed, and the Sinch user is
 * registered once the base class reports the Sinch service connected.
 */
package dalrebex.partner.Activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.PushTokenRegistrationCallback;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.UserController;
import com.sinch.android.rtc.UserRegistrationCallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import dalrebex.partner.AppController;
import dalrebex.partner.GPSTracker;
import dalrebex.partner.Models.MyJobsModel;
import dalrebex.partner.NotificationUtils.NotificationUtils;
import dalrebex.partner.R;
import dalrebex.partner.Services.LocationUpdateService;
import dalrebex.partner.Services.ServiceHandler;
import dalrebex.partner.Services.SinchService;
import dalrebex.partner.Utils.Utils;
import dalrebex.partner.videocall.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three Sinch callback interfaces so that it can pass itself as the listener for
 * client start, push-token registration and user registration.
 */
public class MainActivity extends BaseActivity implements SinchService.StartFailedListener, PushTokenRegistrationCallback, UserRegistrationCallback {

    /**
     * Static, so one value is shared by every MainActivity instance; each of the five
     * settings-prompt sites in this class shows gpsTracker's alert only while it is false, and
     * this class only reads it.
     */
    public static boolean gpsAlertVisible = false;

    SharedPreferences.Editor editor;
    /**
     * Name of the preferences file opened in onCreate; it holds the login details, status, job
     * counts and cached job names that this screen reads and writes.
     */
    String prefName = "IVY_Employee";
    SharedPreferences pref;
    ImageView statusAnimImg, menuBtn;
    TextView statusLayout;
    AnimationDrawable frameAnimation;
    /**
     * Created in onCreate with a three-minute span. It is started in onResume and after every
     * status reply or error, and cancelled in onPause. When it finishes it fetches the server
     * status again, which forms a polling loop that runs only while the screen is resumed.
     */
    CountDownTimer statusTimer;
    /**
     * Shared between the status writers and UpdateEmployeeStatus: the task reads this field when
     * it runs, so the URL must be assigned before execute() is called.
     */
    String statusURL = "";
    /**
     * Holds the status the employee had before the latest tap on the status button ("Online" or
     * "Offline"), not the requested one. showStatusButton and the polling reply in
     * GetEmployeeStatus read it. It is empty until the first tap.
     */
    String status = "";
    TextView empNameTxt, oneJobOneNameTxt;
    RatingBar oneJobOneRB;
    TextView signOutBtn;
    ConstraintLayout myJobsBtn, bidsBtn;
    String employeeJobsURL = "";
    String balanceURL = "";
    String empSubcategoryURL = "";
    String employeeStatusURL = "";


    TextView jobEarningTxt, balanceTxt, jobRejectedTxt, jobCompletedTxt;
    CircleImageView emp_pic;
    TextView offlineStatusTxt;
    ProgressDialog pb;
    ProgressBar earningPB, balancePB, completedPB, rejectedPB;

    /**
     * Parallel lists with one entry per job, filled by GetEmployeeJobs: index i of each list
     * belongs to the same job. They are replaced with new empty lists before each fetch.
     */
    ArrayList<String> earningArr;
    ArrayList<String> employeeStatus;
    ArrayList<String> jobStatus;
    ArrayList<String> quoteStatus;
    /**
     * Parallel lists of subcategory names and ratings. GetEmployeeSubCategories appends to them
     * and nothing clears them, so setJobs sees every entry received since onCreate.
     */
    ArrayList<String> jobNames = new ArrayList<>();
    ArrayList<String> jobRatings = new ArrayList<>();
    GPSTracker gpsTracker;
    /**
     * When true, a successful UpdateEmployeeStatus reply opens SignInActivity and finishes this
     * screen instead of updating the status views, and a failed reply shows the sign-out message.
     */
    boolean signOut = false;
    TextView textView3, textView2, textView22, textView4;
    /**
     * All jobs from the latest getFirstTimeAllJobs reply. ParseAllJobsJSONMain clears it on the
     * main thread in onPreExecute and refills it on its worker thread.
     */
    ArrayList<MyJobsModel.DataBean> myJobsArrdataBean = new ArrayList<>();
    /**
     * Kept in a field because Picasso holds its Target only weakly, so a local target could be
     * collected before the profile picture arrives. The null check below creates it only once.
     */
    Target loadtarget;
    //IN PROGRESS LAYOUT
    ConstraintLayout latestJobLayout;
    TextView jobStatusTxt;
    TextView jobSubCatTxt;
    TextView jobIdTxt;
    TextView dateTxt;
    /**
     * The subset of myJobsArrdataBean chosen by filterJob; its first entry drives the in-progress
     * cell and that cell's click handler.
     */
    ArrayList<MyJobsModel.DataBean> filterList = new ArrayList<>();
    Typeface helvetica25Face, helvetica35Face, helvetica65Face;
    String username;
    private SinchService.SinchServiceInterface mSinchServiceInterface;

    /**
     * Set in loginSinchClient and read in onCredentialsRequired, so registration has to start from
     * loginSinchClient for the signature to carry the user id.
     */
    private String mUserId;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Sequence number sent with each credential signature. It starts at 1 and rises by one after
     * every onCredentialsRequired call, so each signature covers a new value.
     */
    private long mSigningSequence = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        pref = getSharedPreferences(prefName, MODE_PRIVATE);

        // The three typefaces must exist before initIds and the view setup below, because those
        // steps apply them to the text views.
        helvetica25Face = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-UltLt.otf");
        helvetica35Face = Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-lt-std-35-thin.otf");
        helvetica65Face = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");

        gpsTracker = new GPSTracker(MainActivity.this);


        // Binds the in-progress job cell. It must run before the latestJobLayout click listener is
        // attached further down, or that call would reach a null field.
        initIds();
        earningPB = (ProgressBar) findViewById(R.id.earnings_pb);
        balancePB = (ProgressBar) findViewById(R.id.balance_pb);
        completedPB = (ProgressBar) findViewById(R.id.completed_pb);
        rejectedPB = (ProgressBar) findViewById(R.id.rejected_pb);
        emp_pic = (CircleImageView) findViewById(R.id.profile_pic);
        empNameTxt = (TextView) findViewById(R.id.emp_name_txt);
        empNameTxt.setText(pref.getString("name", ""));
        empNameTxt.setTypeface(helvetica65Face);
        oneJobOneNameTxt = (TextView) findViewById(R.id.one_job_one_name);
        oneJobOneNameTxt.setTypeface(helvetica35Face);
        oneJobOneRB = (RatingBar) findViewById(R.id.one_job_one_rating);
        // The rating bar stays hidden until setJobs finds exactly one subcategory.
        oneJobOneRB.setVisibility(View.GONE);
        statusAnimImg = (ImageView) findViewById(R.id.status_anim_img);
        statusAnimImg.setBackgroundResource(R.drawable.custom_progress_dialog_animation);
        // The frames come from the background drawable set on the line above. frameAnimation is
        // started during a status change and stopped when the reply arrives or the change is
        // abandoned.
        frameAnimation = (AnimationDrawable) statusAnimImg.getBackground();
        statusAnimImg.setVisibility(View.GONE);
        statusLayout = (TextView) findViewById(R.id.status_layout);
        offlineStatusTxt = (TextView) findViewById(R.id.offline_status_txt);
        jobEarningTxt = (TextView) findViewById(R.id.earnings_txt);
        jobEarningTxt.setTypeface(helvetica35Face);
        balanceTxt = (TextView) findViewById(R.id.balance_txt);
        balanceTxt.setTypeface(helvetica35Face);
        jobRejectedTxt = (TextView) findViewById(R.id.rejected_jobs_txt);
        jobRejectedTxt.setTypeface(helvetica35Face);
        jobCompletedTxt = (TextView) findViewById(R.id.completed_jobs_txt);
        jobCompletedTxt.setTypeface(helvetica35Face);
        textView2 = (TextView) findViewById(R.id.textView2);
        textView2.setTypeface(helvetica25Face);
        textView3 = (TextView) findViewById(R.id.textView3);
        textView3.setTypeface(helvetica25Face);
        textView4 = (TextView) findViewById(R.id.textView4);
        textView4.setTypeface(helvetica25Face);
        textView22 = (TextView) findViewById(R.id.textView22);
        textView22.setTypeface(helvetica25Face);

        myJobsBtn = (ConstraintLayout) findViewById(R.id.my_jobs_btn);
        bidsBtn = (ConstraintLayout) findViewById(R.id.bids_btn);
        // Stored user id, or an empty string when none is stored; loginSinchClient uses it as the
        // Sinch user id.
        username = pref.getString("userID", "");

        // Restores the last known status from preferences, ignoring case. If the stored value is
        // neither online nor offline, for example empty on first run, the views keep their layout
        // defaults and the location service is left as it is.
        if (pref.getString("status", "").equalsIgnoreCase("offline")) {
            statusLayout.setText("Go Online");
            statusLayout.setTextColor(getResources().getColor(R.color.online_color));
            offlineStatusTxt.setText("Offline");
            offlineStatusTxt.setTextColor(getResources().getColor(R.color.offline_color));
            emp_pic.setBorderColor(getResources().getColor(R.color.offline_color));
            // Offline means no location updates, so the service is stopped even if it was not
            // running, which Android allows.
            Intent service = new Intent(this, LocationUpdateService.class);
            stopService(service);
        }
        if (pref.getString("status", "").equalsIgnoreCase("online")) {
            statusLayout.setText("Go Offline");
            statusLayout.setTextColor(getResources().getColor(R.color.offline_color));
            offlineStatusTxt.setText("Online");
            offlineStatusTxt.setTextColor(getResources().getColor(R.color.online_color));
            emp_pic.setBorderColor(getResources().getColor(R.color.online_color));
            if (gpsTracker.canGetLocation()) {
                // From Android O a start from the background must use startForegroundService;
                // earlier versions use a plain startService.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Intent myIntent = new Intent(this, LocationUpdateService.class);
                    startForegroundService(myIntent);
                } else {
                    startService(new Intent(this, LocationUpdateService.class));
                }
            } else {
                // Without location access the service is not started, and the settings prompt
                // appears instead unless gpsAlertVisible is already true.
                if (!gpsAlertVisible)
                    gpsTracker.showSettingsAlert();
            }
        }
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button text encodes the current state: "Go Offline" means the employee is
                // online now, so this branch takes them offline, and any other text takes the
                // other branch.
                if (statusLayout.getText().toString().equalsIgnoreCase("Go Offline")) {
                    // status keeps the old value, Online, so that showStatusButton can bring back
                    // the Go Offline button if the change fails. The label and preferences still
                    // show Online and are switched only after the server agrees.
                    status = "Online";
                    statusLayout.setVisibility(View.GONE);
                    statusLayout.setTextColor(getResources().getColor(R.color.online_color));
                    offlineStatusTxt.setText("" + status);
                    offlineStatusTxt.setTextColor(getResources().getColor(R.color.online_color));
                    statusAnimImg.setVisibility(View.VISIBLE);
                    frameAnimation.start();
                    emp_pic.setBorderColor(getResources().getColor(R.color.online_color));
                    editor = pref.edit();
                    editor.putString("status", status);
                    editor.apply();
                    // The static status is set before UpdateLocationArr runs, so that call sees
                    // OFFLINE; the service is stopped only afterwards.
                    LocationUpdateService.empStatus = "OFFLINE";
                    LocationUpdateService.UpdateLocationArr();
                    stopService(new Intent(MainActivity.this, LocationUpdateService.class));
                    // The email is URI-encoded so that characters such as + or @ survive in the
                    // query, and the time parameter makes each URL distinct.
                    statusURL = Utils.baseURL + "updateemployeestatus.php?email=" + Uri.encode(pref.getString("email", "")) + "&status=offline&timeinmillis=" + System.currentTimeMillis();
                    // Without a network the change is dropped at once: the button comes back for
                    // the old status and the connection dialog is shown.
                    if (haveNetworkConnection()) {
                        new UpdateEmployeeStatus().execute();
                    } else {
                        showStatusButton();
                        showNoConnectionDialog();
                    }
                } else {
                    status = "Offline";
                    // Clearing the text matters because UpdateEmployeeStatus picks its branch from
                    // this text. Only "Go Offline" leads to its offline branch, so the empty text
                    // leads to the online one.
                    statusLayout.setText("");
                    statusLayout.setTextColor(getResources().getColor(R.color.offline_color));
                    offlineStatusTxt.setTextColor(getResources().getColor(R.color.offline_color));
                    offlineStatusTxt.setText("" + status);
                    emp_pic.setBorderColor(getResources().getColor(R.color.offline_color));
                    editor = pref.edit();
                    editor.putString("status", status);
                    editor.apply();
                    LocationUpdateService.empStatus = "ONLINE";
                    statusLayout.setVisibility(View.GONE);
                    statusAnimImg.setVisibility(View.VISIBLE);
                    frameAnimation.start();
                    if (gpsTracker.canGetLocation()) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            Intent myIntent = new Intent(MainActivity.this, LocationUpdateService.class);
                            startForegroundService(myIntent);
                        } else {
                            startService(new Intent(MainActivity.this, LocationUpdateService.class));
                        }
                    } else {
                        if (!gpsAlertVisible) {
                            gpsTracker.showSettingsAlert();
                        }
                    }

                    statusURL = Utils.baseURL + "updateemployeestatus.php?email=" + Uri.encode(pref.getString("email", "")) + "&status=online&timeinmillis=" + System.currentTimeMillis();
                    if (haveNetworkConnection()) {
                        new UpdateEmployeeStatus().execute();
                    } else {
                        showStatusButton();
                        showNoConnectionDialog();
                    }
                }
            }
        });

        // The profile picture and subcategories are requested only when a network is connected.
        // Otherwise only the dialog appears, and neither request is made for this onCreate.
        if (haveNetworkConnection()) {
            if (loadtarget == null) {
                loadtarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Picasso calls this on the main thread with the downloaded image.
                        handleLoadedBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };

                // An empty stored path skips the download and leaves the default image in place.
                if (!pref.getString("imageURL", "").equals("")) {
                    Picasso.get().load(Utils.imageBaseURL + pref.getString("imageURL", "")).into(loadtarget);
                }
            }

            // The URL is kept in a field because the error listener re-sends the same request from
            // it.
            empSubcategoryURL = Utils.baseURL + "getemployeesubcategories.php?emp_id=" + pref.getString("userID", "") + "&timeinmillis=" + System.currentTimeMillis();
            GetEmployeeSubCategories(empSubcategoryURL);
        } else {
            showNoConnectionDialog();
        }

        myJobsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, MyJobActivity.class);
                startActivity(intent);
            }
        });

        bidsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = pref.getString("email", "");
                String url = Utils.webview_baseURL + "admin_1/employeesjobs/?email=" + Uri.encode(email);
                Log.e("bid_url", url);

                Intent intent = new Intent(MainActivity.this, MyBidsActivity.class);
                intent.putExtra("bid_url", url);
                startActivity(intent);
            }
        });

        menuBtn = (ImageView) findViewById(R.id.menu_btn);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TestNavActivity.class);
                startActivity(intent);

            }
        });

        // Registered in onResume and unregistered in onPause, so it receives broadcasts only while
        // the screen is in front. On "registrationComplete" it subscribes to the "global" topic
        // and copies the stored Firebase token into this screen's preferences.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // registration complete
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    displayFirebaseRegId();
                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");
                }
            }
        };
        // Runs before the login URL is built at the end of onCreate, so that request sends the
        // token stored here under GCMToken.
        displayFirebaseRegId();
        // 3 * 60 * 1000 = 180000 ms in total, with a tick every 1000 ms. onTick does nothing, so
        // only onFinish matters.
        statusTimer = new CountDownTimer(3 * 60 * 1000, 1 * 1000) {
            @Override
            public void onFinish() {

                // The poll runs if any WiFi or mobile network is connected, or if
                // Utils.getNetworkClass reports WIFI, 3G or 4G. Otherwise nothing restarts the
                // timer until the next onResume.
                if (haveNetworkConnection() || Utils.getNetworkClass(MainActivity.this).equalsIgnoreCase("WIFI") || Utils.getNetworkClass(MainActivity.this).equalsIgnoreCase("3G") || Utils.getNetworkClass(MainActivity.this).equalsIgnoreCase("4G")) {
                    employeeStatusURL = Utils.baseURL + "getempstatus.php?emp_id=" + pref.getString("userID", "") + "&timeinmillis=" + System.currentTimeMillis();
                    GetEmployeeStatus(employeeStatusURL);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        };

        // The cell is made visible only by setLatestInProgressJob, and only when filterList has a
        // first entry, which is the job this handler opens.
        latestJobLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The job id is stored in preferences before DescriptionActivity starts, in
                // addition to the jobid extra.
                pref.edit().putString("jobID", String.valueOf(filterList.get(0).getJobid())).apply();
                Intent intent = new Intent(MainActivity.this, DescriptionActivity.class);
                intent.putExtra("Activity", "MyJobsActivity");
                intent.putExtra("jobStatus", filterList.get(0).getJobstatus());
                intent.putExtra("quoteStatus", filterList.get(0).getQuotestatus().toString());
                intent.putExtra("agentNumber", filterList.get(0).getContact_number());
                intent.putExtra("customer_id", filterList.get(0).getUid());
                intent.putExtra("emp_id", filterList.get(0).getEmpid());
                intent.putExtra("jobid", filterList.get(0).getJobid());
                intent.putExtra("customer_name", filterList.get(0).getTitle());
                intent.putExtra("paymentPaid", filterList.get(0).getPaymentpaid());
                startActivity(intent);
            }
        });

        Timer t = new Timer();
        t.schedule(new TimerTask() {

            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            }
        }, 10000);


        try {
            // Each value is URL-encoded as UTF-8, a charset every Java platform must support. The
            // device id sent is the Firebase token that displayFirebaseRegId stored above.
            String loginURL = Utils.baseURL + "getemployeedata.php?email=" + URLEncoder.encode(pref.getString("email", ""), "utf-8") +
                    "&password=" + URLEncoder.encode(pref.getString("passwrd", ""), "utf-8") +
                    "&deviceid=" + URLEncoder.encode(pref.getString("GCMToken", ""), "utf-8") +
                    "&deviceType=" + "ANDROID" + "&timeinmillis=" + System.currentTimeMillis();
            SignIn(loginURL);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onServiceConnected() {
        // The base class calls this once the Sinch service is bound. The start listener is set
        // first so that onStarted and onStartFailed reach this activity before the client can be
        // started.
        getSinchServiceInterface().setStartListener(this);
        loginSinchClient();
    }

    @Override
    public void onStartFailed(SinchError error) {
        Toast.makeText(this, error.toString(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStarted() {
        // commit writes synchronously, so SinchReg is on disk when this returns.
        pref.edit().putString("SinchReg", "true").commit();
    }

    private void openPlaceCallActivity() {
    }

    private void startClientAndOpenPlaceCallActivity() {
        // Starts the Sinch client only if it is not already running. It is reached from
        // tokenRegistered once push-token registration succeeds.
        if (!getSinchServiceInterface().isStarted()) {
            getSinchServiceInterface().startClient();
        }
    }

    private void loginSinchClient() {
        Log.e("username", username);
        // username comes from getString with an empty default, so an empty id still passes this
        // check.
        if (username != null) {
            getSinchServiceInterface().setUsername(username);
            mUserId = username;
            UserController uc = Sinch.getUserControllerBuilder()
                    .context(getApplicationContext())
                    .applicationKey("YOUR_SINCH_APPLICATION_KEY")
                    .userId(mUserId)
                    .environmentHost("clientapi.sinch.com")
                    .build();
            // This activity serves as both callbacks, for user registration and for push-token
            // registration, and the controller asks for credentials through onCredentialsRequired.
            uc.registerUser(this, this);
        }
    }

    @Override
    public void onUserRegistered() {

    }

    //            Register push notifications
    @Override
    public void tokenRegistered() {
        // Successful push-token registration is the step that leads to starting the Sinch client.
        startClientAndOpenPlaceCallActivity();
    }

    @Override
    public void tokenRegistrationFailed(SinchError sinchError) {
        Toast.makeText(this, "Push token registration failed - incoming calls can't be received!", Toast.LENGTH_LONG).show();
    }

    //          UserRegistrationCallback and Credentials Requirements
    @Override
    public void onUserRegistrationFailed(SinchError sinchError) {
        Toast.makeText(this, "Registration failed!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCredentialsRequired(ClientRegistration clientRegistration) {
        // Builds a signing string from the user id, the application key constant, the current
        // sequence number and the secret constant. It hashes the string with SHA-1 and
        // Base64-encodes the 20-byte digest, and trim removes the line break that Base64.DEFAULT
        // appends.
        String timestamp = mUserId + "YOUR_SINCH_APPLICATION_KEY" + mSigningSequence + "YOUR_SINCH_APPLICATION_SECRET";
        String signedTimestamp;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] mac = digest.digest(timestamp.getBytes("UTF-8"));
            signedTimestamp = Base64.encodeToString(mac, Base64.DEFAULT).trim();
        } catch (Exception e) {
            // Any failure, such as a missing SHA-1 or UTF-8 provider, is rethrown unchecked using
            // the caught exception's message and cause, and registration does not continue.
            throw new RuntimeException(e.getMessage(), e.getCause());
        }
        // The sequence passed is the value used in the signature. The post-increment raises it
        // only afterwards, so the first request signs 1, the next 2, and so on.
        clientRegistration.register(signedTimestamp, mSigningSequence++);
    }

    private void displayFirebaseRegId() {
        // Reads a separate preferences file. The local pref shadows the field, so this.pref names
        // the screen's own file. If regId is missing, null is written, which SharedPreferences
        // treats as removing GCMToken.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("partner_firebase", MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        Log.e("MainActivity", "Firebase reg id: " + regId);
        this.pref.edit().putString("GCMToken", regId).apply();
    }

    private void GetEmployeeSubCategories(String url) {

        // On type "1" the data array is read into jobNames and jobRatings; any other type leaves
        // them unchanged and shows nothing.
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    String type = "";

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            type = response.getString("type");

                            if (type.equals("1")) {
                                JSONArray jsonArray = response.getJSONArray("data");
                                // An empty array only shows a toast. setJobs is not called, so job
                                // names stored by earlier runs stay in preferences.
                                if (jsonArray.length() == 0) {
                                    Toast.makeText(MainActivity.this, "Employee categories not found", Toast.LENGTH_LONG).show();

                                } else {
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        jobNames.add(jsonObject.getString("job_title"));
                                        jobRatings.add(jsonObject.getString("rating"));

                                        // setJobs runs once, after the last element is appended,
                                        // so it sees the full list. If an element fails to parse,
                                        // the loop stops at the catch and setJobs is never called.
                                        if (i == jsonArray.length() - 1) setJobs();

                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error queues the same request again at once, with no count or delay,
                // so it repeats until a response is delivered.
                GetEmployeeSubCategories(empSubcategoryURL);
            }
        });

        jsonReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonReq, "json_obj_req");
    }

    private void GetEmployeeBalance(String url) {

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    String type = "";

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("GetEmployeeBalance response", response.toString());

                        try {
                            type = response.getString("type");

                            if (type.equals("1")) {
                                // The balance string is shown as received. jobsAssigned is read
                                // and discarded, so a reply without that key goes to the catch and
                                // shows 0 instead.
                                String balance = response.getString("data");
                                response.getString("jobsAssigned");
                                balancePB.setVisibility(View.GONE);
                                balanceTxt.setText(balance);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            balancePB.setVisibility(View.GONE);
                            balanceTxt.setText("0");
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors resend the request from balanceURL, which onResume sets before the first
                // call.
                GetEmployeeBalance(balanceURL);
            }
        });

        jsonReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonReq, "json_obj_req");
    }

    private void SignIn(String url) {

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    String type = "";

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // isdoctor and subcatid are copied from the first data object into
                            // preferences only on type "1", with subcatid stored under the key
                            // subatID. A missing key stops at the catch, after any value already
                            // committed, and request errors are ignored.
                            if (response.getString("type").equalsIgnoreCase("1")) {

                                pref.edit().putString("isdoctor", response.getJSONArray("data").getJSONObject(0).getString("isdoctor")).commit();
                                pref.edit().putString("subatID", response.getJSONArray("data").getJSONObject(0).getString("subcatid")).commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        jsonReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonReq, "json_obj_req");
    }

    /**
     * Stores the subcategory names and ratings in preferences under keys that include the count,
     * for one, two or three entries; any other count stores nothing. Only the one-entry case also
     * updates this screen.
     */
    public void setJobs() {
        if (jobNames.size() == 1) {
            oneJobOneNameTxt.setText(jobNames.get(0));
            // The stored rating string must parse as a float; nothing in this method catches a
            // NumberFormatException.
            oneJobOneRB.setRating(Float.parseFloat(jobRatings.get(0)));
            oneJobOneRB.setVisibility(View.VISIBLE);
            editor = pref.edit();
            editor.putString("number_jobs", "1");
            editor.putString("one_job_one_name", jobNames.get(0));
            editor.putString("one_job_one_rating", jobRatings.get(0));
            editor.apply();
        }
        if (jobNames.size() == 2) {
            editor = pref.edit();
            editor.putString("number_jobs", "2");
            editor.putString("two_job_one_name", jobNames.get(0));
            editor.putString("two_job_one_rating", jobRatings.get(0));
            editor.putString("two_job_two_name", jobNames.get(1));
            editor.putString("two_job_two_rating", jobRatings.get(1));
            editor.apply();
        }
        if (jobNames.size() == 3) {
            editor = pref.edit();
            editor.putString("number_jobs", "3");
            editor.putString("three_job_one_name", jobNames.get(0));
            editor.putString("three_job_one_rating", jobRatings.get(0));
            editor.putString("three_job_two_name", jobNames.get(1));
            editor.putString("three_job_two_rating", jobRatings.get(1));
            editor.putString("three_job_three_name", jobNames.get(2));
            editor.putString("three_job_three_rating", jobRatings.get(2));
            editor.apply();
        }
    }

    /**
     * Crops the loaded picture so that it fills the circular view.
     */
    public void handleLoadedBitmap(Bitmap bitmap) {
        emp_pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
        emp_pic.setImageBitmap(bitmap);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // signOut is reset to "false" each time the screen returns; UpdateEmployeeStatus sets it
        // to "true" only after a successful sign-out.
        pref.edit().putString("signOut", "false").apply();
        // The cell is hidden on each resume, and only setLatestInProgressJob shows it again after
        // the job list reply.
        latestJobLayout.setVisibility(View.GONE);
        gpsTracker = new GPSTracker(MainActivity.this);
        if (!gpsTracker.canGetLocation()) {
            if (!gpsAlertVisible)
                gpsTracker.showSettingsAlert();
        }

        if (haveNetworkConnection()) {
            // The same jobs URL feeds two requests: GetEmployeeJobs counts jobs for the totals,
            // and getFirstTimeAllJobs parses full job records for the in-progress cell.
            employeeJobsURL = Utils.baseURL + "getempjodbdetail.php?empid=" + pref.getString("userID", "") + "&timeinmillis=" + System.currentTimeMillis();
            new GetEmployeeJobs().execute();

            balanceURL = Utils.baseURL + "getemployeebalance.php?empid=" + pref.getString("userID", "") + "&timeinmillis=" + System.currentTimeMillis();
            GetEmployeeBalance(balanceURL);

            employeeStatusURL = Utils.baseURL + "getempstatus.php?emp_id=" + pref.getString("userID", "") + "&timeinmillis=" + System.currentTimeMillis();
            GetEmployeeStatus(employeeStatusURL);

            getFirstTimeAllJobs(employeeJobsURL);

        } else {
            showNoConnectionDialog();
        }

        // Started whether or not a network is present; after three minutes onFinish checks the
        // network again.
        statusTimer.start();
        // The same receiver is registered for two actions, and the single unregister in onPause
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // clear the notification area when the app is opened
        NotificationUtils.clearNotifications(getApplicationContext());
        AppController.activityResumed();
    }

    /**
     * Fetches the server's online status and brings the views, preferences, location service and,
     * when offline, the Firebase location record into line with it. A reply with a type other than
     * "1" instead compares preferences with the status field and re-sends the stored status.
     */
    private void GetEmployeeStatus(String url) {
        Log.e("GetEmployeeStatus url", url);
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    String type = "";

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("GetEmployeeStatus response", response.toString());
                        // Restarting here keeps the three-minute polling loop going after every
                        // reply, whatever the reply holds.
                        statusTimer.start();

                        try {
                            type = response.getString("type");

                            if (type.equals("1")) {

                                String onlineStatus = response.getJSONArray("data").getJSONObject(0).getString("online_status");
                                Log.e("previous status", pref.getString("status", ""));
                                Log.e("current status", onlineStatus);

                                // The server value overrides the stored one, and the stored status
                                // is overwritten with the server's text in whatever case it was
                                // sent.
                                if (onlineStatus.equalsIgnoreCase("online")) {
                                    statusLayout.setText("Go Offline");
                                    statusLayout.setTextColor(getResources().getColor(R.color.offline_color));
                                    offlineStatusTxt.setTextColor(getResources().getColor(R.color.online_color));
                                    offlineStatusTxt.setText("Online");
                                    emp_pic.setBorderColor(getResources().getColor(R.color.online_color));
                                    LocationUpdateService.empStatus = "ONLINE";
                                    if (gpsTracker.canGetLocation()) {
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                            Intent myIntent = new Intent(MainActivity.this, LocationUpdateService.class);
                                            startForegroundService(myIntent);
                                        } else {
                                            startService(new Intent(MainActivity.this, LocationUpdateService.class));
                                        }
                                    } else {
                                        if (!gpsAlertVisible)
                                            gpsTracker.showSettingsAlert();

                                    }
                                    editor = pref.edit();
                                    editor.putString("status", onlineStatus);
                                    editor.apply();
                                } else if (onlineStatus.equalsIgnoreCase("offline")) {
                                    statusLayout.setText("Go Online");
                                    statusLayout.setTextColor(getResources().getColor(R.color.online_color));
                                    offlineStatusTxt.setTextColor(getResources().getColor(R.color.offline_color));
                                    offlineStatusTxt.setText("Offline");
                                    emp_pic.setBorderColor(getResources().getColor(R.color.offline_color));
                                    stopService(new Intent(MainActivity.this, LocationUpdateService.class));
                                    editor = pref.edit();
                                    editor.putString("status", onlineStatus);
                                    editor.apply();

                                    // Marks the employee offline in the realtime database at
                                    // Location/<userID>, with the last known position as
                                    // "lat,lon", speed 0 and a local timestamp.
                                    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Location").child(pref.getString("userID", ""));

                                    databaseReference.child("currentLoc").setValue("" + gpsTracker.getLatitude() + "," + gpsTracker.getLongitude());
                                    databaseReference.child("speed").setValue(0);
                                    databaseReference.child("empStatus").setValue("OFFLINE");
                                    databaseReference.child("timestamp").setValue(getCurrentTimeStamp());

                                }
                            } else {
                                // The stored status and the status field are compared. If they
                                // disagree, the stored status is sent to the server again and the
                                // status field is then written into preferences. If they agree, or
                                // status is empty, nothing happens.
                                if (pref.getString("status", "").equalsIgnoreCase("online") && status.equalsIgnoreCase("offline")) {
                                    statusLayout.setText("Go Offline");
                                    statusLayout.setTextColor(getResources().getColor(R.color.offline_color));
                                    offlineStatusTxt.setTextColor(getResources().getColor(R.color.online_color));
                                    emp_pic.setBorderColor(getResources().getColor(R.color.online_color));
                                    statusURL = Utils.baseURL + "updateemployeestatus.php?email=" + Uri.encode(pref.getString("email", "")) + "&status=" + pref.getString("status", "");
                                    LocationUpdateService.empStatus = "ONLINE";
                                    if (haveNetworkConnection()) {
                                        new UpdateEmployeeStatus().execute();
                                    } else {
                                        showNoConnectionDialog();
                                    }
                                    if (gpsTracker.canGetLocation()) {
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                            Intent myIntent = new Intent(MainActivity.this, LocationUpdateService.class);
                                            startForegroundService(myIntent);
                                        } else {
                                            startService(new Intent(MainActivity.this, LocationUpdateService.class));
                                        }
                                    } else {
                                        if (!gpsAlertVisible)
                                            gpsTracker.showSettingsAlert();

                                    }
                                    editor = pref.edit();
                                    editor.putString("status", status);
                                    editor.apply();
                                } else if (pref.getString("status", "").equalsIgnoreCase("offline") && status.equalsIgnoreCase("online")) {
                                    statusLayout.setText("Go Online");
                                    statusLayout.setTextColor(getResources().getColor(R.color.online_color));
                                    offlineStatusTxt.setTextColor(getResources().getColor(R.color.offline_color));
                                    emp_pic.setBorderColor(getResources().getColor(R.color.offline_color));
                                    statusURL = Utils.baseURL + "updateemployeestatus.php?email=" + Uri.encode(pref.getString("email", "")) + "&status=" + pref.getString("status", "");
                                    LocationUpdateService.empStatus = "OFFLINE";
                                    if (haveNetworkConnection()) {
                                        new UpdateEmployeeStatus().execute();
                                    } else {
                                        showNoConnectionDialog();
                                    }
                                    stopService(new Intent(MainActivity.this, LocationUpdateService.class));

                                    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Location").child(pref.getString("userID", ""));

                                    databaseReference.child("currentLoc").setValue("" + gpsTracker.getLatitude() + "," + gpsTracker.getLongitude());
                                    databaseReference.child("speed").setValue(0);
                                    databaseReference.child("empStatus").setValue("OFFLINE");
                                    databaseReference.child("timestamp").setValue(getCurrentTimeStamp());


                                    editor = pref.edit();
                                    editor.putString("status", status);
                                    editor.apply();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors also restart the timer, so polling continues after a failed request.
                statusTimer.start();
            }
        });

        jsonReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonReq, "json_obj_req");
    }

    @Override
    protected void onPause() {
        // unregister the broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        // The receiver was removed just above, and the timer is cancelled here so that no status
        // poll fires while the screen is paused.
        super.onPause();
        statusTimer.cancel();
        AppController.activityPaused();
    }

    public static String getCurrentTimeStamp() {
        try {

            // Formats the current time as yyyy-MM-dd HH:mm:ss in the device's default time zone,
            // and returns null only if formatting throws.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentTimeStamp = dateFormat.format(new Date());
            return currentTimeStamp;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Returns true if any network whose type name is WIFI or MOBILE, ignoring case, reports
     * connected. Other network types count as no connection.
     */
    private boolean haveNetworkConnection() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        NetworkInfo[] netInfo = manager.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    // After a status change that failed or could not be sent: the button again, for the status kept.
    private void showStatusButton() {
        statusAnimImg.setVisibility(View.GONE);
        frameAnimation.stop();
        statusLayout.setVisibility(View.VISIBLE);
        // With status "Online" the button reads Go Offline in the offline color; with "Offline",
        // or an empty status, it reads Go Online.
        statusLayout.setText(status.equalsIgnoreCase("Online") ? "Go Offline" : "Go Online");
        statusLayout.setTextColor(getResources().getColor(status.equalsIgnoreCase("Online") ? R.color.offline_color : R.color.online_color));
    }

    /**
     * The dialog can be cancelled. Settings opens the system settings screen, and Cancel only
     * closes the dialog.
     */
    private void showNoConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setCancelable(true);
        builder.setMessage("Please connect to internet first.");
        builder.setTitle("No Internet Connection");
        builder.setPositiveButton("Settings",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        startActivity(new Intent(
                                Settings.ACTION_SETTINGS));
                    }
                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });
        builder.show();
    }

    // great-circle distance in miles
    private double distance(double lat1, double lon1, double lat2, double lon2) {
        final double RADIUS_MILES = 3958.75;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return RADIUS_MILES * c;
    }

    /**
     * Sends the request in statusURL on a worker thread. On the main thread it then either
     * restores the status button or applies the change to the views, preferences and the Firebase
     * location record.
     */
    private class UpdateEmployeeStatus extends AsyncTask<Void, Void, Void> {

        String type;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("update status url", statusURL);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ServiceHandler sh = new ServiceHandler();
            // type stays null if the call returns nothing or the reply is not JSON with a type
            // key.
            String jsonStr = sh.makeServiceCall(statusURL, ServiceHandler.GET);

            if (jsonStr != null) {

                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    type = jsonObj.getString("type");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // null and "0" both count as failure, and any other type, not only "1", counts as
            // success.
            if (type == null || type.equals("0")) {
                showStatusButton();
                if (signOut)
                    Toast.makeText(MainActivity.this, "Unable to sign out.Please try again later", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(MainActivity.this, "Unable to update your status", Toast.LENGTH_LONG).show();
            } else {
                // A successful sign-out sets the preference and replaces this screen with
                // SignInActivity; return skips the status views.
                if (signOut) {
                    pref.edit().putString("signOut", "true").apply();
                    startActivity(new Intent(MainActivity.this, SignInActivity.class));
                    finish();
                    return;
                }
                statusAnimImg.setVisibility(View.GONE);
                frameAnimation.stop();
                statusLayout.setVisibility(View.VISIBLE);

                // The branch follows the button text at reply time. A tap on Go Offline leaves
                // that text, so success shows Go Online and writes Offline. A tap on Go Online
                // clears the text, so success shows Go Offline and writes Online.
                if (statusLayout.getText().toString().equalsIgnoreCase("Go Offline")) {
                    statusLayout.setText("Go Online");
                    offlineStatusTxt.setText("Offline");
                    statusLayout.setTextColor(getResources().getColor(R.color.online_color));
                    offlineStatusTxt.setTextColor(getResources().getColor(R.color.offline_color));
                    emp_pic.setBorderColor(getResources().getColor(R.color.offline_color));
                    editor = pref.edit();
                    editor.putString("status", "Offline");
                    editor.apply();
                    Log.e("loc", gpsTracker.getLatitude() + "," + gpsTracker.getLongitude());

                    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Location").child(pref.getString("userID", ""));

                    databaseReference.child("currentLoc").setValue("" + gpsTracker.getLatitude() + "," + gpsTracker.getLongitude());
                    databaseReference.child("speed").setValue(0);
                    databaseReference.child("empStatus").setValue("OFFLINE");
                    databaseReference.child("timestamp").setValue(getCurrentTimeStamp());
                } else {
                    statusLayout.setText("Go Offline");
                    offlineStatusTxt.setText("Online");
                    statusLayout.setTextColor(getResources().getColor(R.color.offline_color));
                    offlineStatusTxt.setTextColor(getResources().getColor(R.color.online_color));
                    emp_pic.setBorderColor(getResources().getColor(R.color.online_color));
                    editor = pref.edit();
                    editor.putString("status", "Online");
                    editor.apply();

                    DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Location").child(pref.getString("userID", ""));

                    databaseReference.child("currentLoc").setValue("" + gpsTracker.getLatitude() + "," + gpsTracker.getLongitude());
                    databaseReference.child("speed").setValue(0);
                    databaseReference.child("empStatus").setValue("ONLINE");
                    databaseReference.child("timestamp").setValue(getCurrentTimeStamp());

                }
            }
        }
    }

    /**
     * Fetches all jobs for employeeJobsURL on a worker thread. On the main thread it then totals
     * earnings and counts completed, rejected and preceded jobs, showing three of the figures and
     * storing all four in preferences.
     */
    private class GetEmployeeJobs extends AsyncTask<Void, Void, Void> {

        String type;
        /**
         * The counters are fields of the task, so each new task starts from zero.
         */
        int completed = 0;
        int rejected = 0;
        int preceded = 0;
        int earning = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fresh lists are created on the main thread before doInBackground fills them, so a
            // second run does not mix with the first.
            earningArr = new ArrayList<>();
            employeeStatus = new ArrayList<>();
            jobStatus = new ArrayList<>();
            quoteStatus = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {

            ServiceHandler sh = new ServiceHandler();
            String jsonStr = sh.makeServiceCall(employeeJobsURL, ServiceHandler.GET);

            if (jsonStr != null) {

                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    type = jsonObj.getString("type");

                    // Any type other than "0" is read as success. A missing data key or field ends
                    // parsing at the catch, and the jobs already read are kept.
                    if (!type.equals("0")) {

                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        if (jsonArray.length() != 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                earningArr.add(jsonObject.getString("earning"));
                                employeeStatus.add(jsonObject.getString("empstatus"));
                                jobStatus.add(jsonObject.getString("jobstatus"));
                                quoteStatus.add(jsonObject.getString("quotestatus"));
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // No jobs, or a failed fetch, shows and stores zero for every figure.
            if (jobStatus.size() == 0) {
                earningPB.setVisibility(View.GONE);
                jobEarningTxt.setText("0");

                completedPB.setVisibility(View.GONE);
                jobCompletedTxt.setText("0");

                rejectedPB.setVisibility(View.GONE);
                jobRejectedTxt.setText("0");

                editor = pref.edit();
                editor.putString("total_earning", "0");
                editor.putString("jobs_preceded", "0");
                editor.putString("jobs_rejected", "0");
                editor.putString("jobs_completed", "0");
                editor.apply();
            } else {
                for (int i = 0; i < jobStatus.size(); i++) {
                    // Each earning must parse as an int; for example, earnings "120", "0" and "35"
                    // total 155.
                    earning += Integer.parseInt(earningArr.get(i));

                    // The literal text "null" marks a job without a job status. For such a job,
                    // quote status "4" counts as completed and "3" as preceded, and the employee
                    // status is not checked for declines.
                    if (jobStatus.get(i).equalsIgnoreCase("null")) {
                        if (quoteStatus.get(i).equals("4")) {
                            completed++;
                        } else if (quoteStatus.get(i).equals("3")) {
                            preceded++;
                        }
                    } else {
                        // Here one job can count more than once: a job with job status STARTED and
                        // employee status DECLINE adds one to rejected and one to preceded.
                        // COMPLETED is matched ignoring case, the preceded list is matched
                        // case-sensitively, and COMPLETE is a different value from COMPLETED.
                        if (jobStatus.get(i).equalsIgnoreCase("COMPLETED"))
                            completed++;
                        if (employeeStatus.get(i).equalsIgnoreCase("DECLINE"))
                            rejected++;

                        if (jobStatus.get(i).equals("APPROVED") || jobStatus.get(i).equals("STARTED") || jobStatus.get(i).equals("COMPLETE") || jobStatus.get(i).equals("ARRIVED"))
                            preceded++;
                    }
                }
                earningPB.setVisibility(View.GONE);
                jobEarningTxt.setText(String.valueOf(earning));

                completedPB.setVisibility(View.GONE);
                jobCompletedTxt.setText(String.valueOf(completed));

                rejectedPB.setVisibility(View.GONE);
                jobRejectedTxt.setText(String.valueOf(rejected));

                editor = pref.edit();
                editor.putString("total_earning", String.valueOf(earning));
                editor.putString("jobs_preceded", String.valueOf(preceded));
                editor.putString("jobs_rejected", String.valueOf(rejected));
                editor.putString("jobs_completed", String.valueOf(completed));
                editor.apply();
            }
        }
    }

    /**
     * Rebuilds employeeJobsURL with a fresh time parameter without sending any request.
     */
    public void urlMyJobs() {
        employeeJobsURL = Utils.baseURL + "getempjodbdetail.php?empid=" + pref.getString("userID", "") + "&timeinmillis=" + System.currentTimeMillis();
    }

    /**
     * Any Volley error is ignored, so myJobsArrdataBean keeps the last reply and the in-progress
     * cell stays hidden after onResume.
     */
    public void getFirstTimeAllJobs(String url) {

        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.e("getFirstTimeAllJobs response", response.toString());
                // Parsing runs in ParseAllJobsJSONMain, off the main thread, with the reply object
                // passed as its only parameter.
                new ParseAllJobsJSONMain().execute(response);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        jsonReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonReq, "json_obj_req");
    }


    /**
     * Turns the data array of a jobs reply into MyJobsModel.DataBean entries. Then, on the main
     * thread, it filters the upcoming jobs, handles a stored chat notification and updates the
     * in-progress cell.
     */
    public class ParseAllJobsJSONMain extends AsyncTask<JSONObject, Void, String> {
        JSONObject dataObj;
        JSONArray dataArr;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing happens before parsing, so the list holds only the latest reply.
            myJobsArrdataBean.clear();
        }

        @Override
        protected String doInBackground(JSONObject... params) {

            if (params.length > 0) {
                try {
                    // Every listed key must be present; the first missing one stops the loop and
                    // keeps the jobs added before it.
                    dataArr = params[0].getJSONArray("data");
                    for (int i = 0; i < dataArr.length(); i++) {
                        dataObj = dataArr.getJSONObject(i);

                        MyJobsModel.DataBean dataBean = new MyJobsModel.DataBean();

                        dataBean.setJobid(dataObj.getString("jobid"));
                        dataBean.setTimestamp(dataObj.getString("timestamp"));
                        dataBean.setTimetocomplete(dataObj.getString("timetocomplete"));
                        dataBean.setEmpid(dataObj.getString("empid"));
                        dataBean.setEarning(dataObj.getString("earning"));
                        dataBean.setDistance_covered(dataObj.getString("distance_covered"));
                        dataBean.setEmpstatus(dataObj.getString("empstatus"));
                        dataBean.setJobstatus(dataObj.getString("jobstatus"));
                        dataBean.setEmployee_rating(dataObj.getString("employee_rating"));
                        dataBean.setUid(dataObj.getString("uid"));
                        dataBean.setTitle(dataObj.getString("title"));
                        dataBean.setJob_title(dataObj.getString("job_title"));
                        dataBean.setContact_number(dataObj.getString("contact_number"));
                        dataBean.setQuoteid(dataObj.getString("quoteid"));
                        dataBean.setQuotedescription(dataObj.getString("quotedescription"));
                        dataBean.setQuote_amount(dataObj.getString("quote_amount"));
                        dataBean.setQuotestatus(dataObj.getString("quotestatus"));
                        dataBean.setQuotedriver_id(dataObj.getString("quotedriver_id"));
                        dataBean.setPaymentpaid(dataObj.getString("paymentpaid"));
                        dataBean.setReceivable_amount(dataObj.getString("receivable_amount"));
                        myJobsArrdataBean.add(dataBean);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // jobsDataFirstRun is set to false after each parse, not only the first.
            pref.edit().putBoolean("jobsDataFirstRun", false).commit();
            // filterList must be rebuilt before setLatestInProgressJob reads it.
            filterJob("Upcoming");
            try {
                // Any exception from the stored notification, such as invalid JSON, is swallowed
                // so that the cell update below still runs.
                handlePushNotification();
            } catch (Exception ex) {

            }


            // With an empty job list, filterList is empty too, so hiding the cell here gives the
            // same result that setLatestInProgressJob would.
            if (myJobsArrdataBean.size() != 0) {
                setLatestInProgressJob();
            } else {
                latestJobLayout.setVisibility(View.GONE);
            }

        }
    }

    //ALL JOBS PARSING CLASS END

    public void filterJob(String jobStatus) {
        // Rebuilds filterList from myJobsArrdataBean for the given filter name. Only "Upcoming" is
        // handled, and any other name leaves the list empty.
        filterList.clear();
        switch (jobStatus) {
            case "Upcoming":
                ArrayList<String> upcomingJobStatusList = new ArrayList<String>(Arrays.asList("APPROVED", "TRANSIT", "STARTED", "COMPLETE", "ARRIVED", "ACCEPT", "COMPLETED"));
                for (MyJobsModel.DataBean dataBean : myJobsArrdataBean) {
                    if ((!dataBean.getEmpstatus().equalsIgnoreCase("DECLINE"))) {
                        // A job is upcoming if its employee status is not DECLINE, ignoring case,
                        // and either its quote status is "2" or "3" or its job status is in the
                        // list, matched case-sensitively. For example, quote status "1" with job
                        // status "STARTED" is kept, but the same job with employee status DECLINE
                        // is dropped.
                        if (dataBean.getQuotestatus().equals("2") || dataBean.getQuotestatus().equals("3") || upcomingJobStatusList.contains(dataBean.getJobstatus())) {
                            filterList.add(dataBean);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Fills the in-progress cell from the first filtered job with the raw id and timestamp. It
     * adds no prefix, does no date formatting and skips the COMPLETED check that
     * setLatestInProgressJob makes.
     */
    public void setLatestInProgressJob1() {

        if (filterList.size() != 0) {
            jobIdTxt.setText(filterList.get(0).getJobid());
            jobSubCatTxt.setText(filterList.get(0).getJob_title());
            dateTxt.setText(filterList.get(0).getTimestamp());
            latestJobLayout.setVisibility(View.VISIBLE);
        } else {
            latestJobLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the first filtered job, in server order, in the in-progress cell, and hides the cell
     * when there is no such job or when that job is COMPLETED.
     */
    public void setLatestInProgressJob() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Converts the server's yyyy-MM-dd HH:mm:ss timestamp to the day, short month name, year
        // and a 12-hour time with AM/PM, in the default locale.
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yyyy - hh:mm a");

        String time = null;
        if (filterList.size() != 0) {
            if (!filterList.get(0).getJobstatus().equalsIgnoreCase("COMPLETED")) {
                jobIdTxt.setText("Job id: " + filterList.get(0).getJobid());
                jobSubCatTxt.setText(filterList.get(0).getJob_title());
                try {
                    // If the timestamp does not parse, the date text keeps its previous value and
                    // the cell is still shown.
                    Date date = sdf.parse(filterList.get(0).getTimestamp());
                    time = sdf1.format(date);
                    dateTxt.setText(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                latestJobLayout.setVisibility(View.VISIBLE);
            } else {
                latestJobLayout.setVisibility(View.GONE);
            }
        } else {
            latestJobLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Binds the in-progress cell views and sets their typefaces, so the helvetica fields must be
     * assigned first.
     */
    public void initIds() {
        latestJobLayout = (ConstraintLayout) findViewById(R.id.inprogress_cell_layout);
        jobStatusTxt = (TextView) findViewById(R.id.inprogress_txt);
        jobSubCatTxt = (TextView) findViewById(R.id.job_sub_cat_txt);
        jobIdTxt = (TextView) findViewById(R.id.job_id_txt);
        dateTxt = (TextView) findViewById(R.id.date_txt);

        jobStatusTxt.setTypeface(helvetica35Face);
        jobSubCatTxt.setTypeface(helvetica65Face);
        jobIdTxt.setTypeface(helvetica35Face);
        dateTxt.setTypeface(helvetica35Face);
    }

    /**
     * Reads the notification JSON stored under notification_data and opens a ChatMessageActivity
     * for each job whose title matches the notification title, ignoring case. It then removes the
     * stored entry.
     */
    private void handlePushNotification() throws JSONException {
        String notificationDataString = pref.getString("notification_data", null);
        if (notificationDataString != null) {
            JSONObject notificationData = new JSONObject(notificationDataString);
            String driverName = notificationData.getString("title");
            for (int i = 0; i < myJobsArrdataBean.size(); i++) {
                // Every matching job starts its own chat screen, so two jobs with the same title
                // start two screens.
                if (myJobsArrdataBean.get(i).getTitle().equalsIgnoreCase(driverName)) {
                    Intent intent = new Intent(MainActivity.this, ChatMessageActivity.class);
                    intent.putExtra("agentNumber", myJobsArrdataBean.get(i).getContact_number());
                    intent.putExtra("customer_id", myJobsArrdataBean.get(i).getUid());
                    intent.putExtra("emp_id", myJobsArrdataBean.get(i).getEmpid());
                    intent.putExtra("jobid", myJobsArrdataBean.get(i).getJobid());
                    intent.putExtra("customer_name", driverName);
                    startActivity(intent);
                }
            }
        }
        // Reached only when parsing succeeds or nothing is stored. A JSONException leaves before
        // this line, so the stored entry stays and is tried again on the next job reply.
        pref.edit().remove("notification_data").commit();
    }

    /**
     * Logs every preference entry except the stored password at error level.
     */
    public void getAllSharedPrefData() {
        Map<String, ?> allEntries = pref.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // never write the stored password to the log
            if ("passwrd".equals(entry.getKey())) {
                continue;
            }
            Log.e("prefvalues", entry.getKey() + ": " + entry.getValue().toString());
        }
    }
}
