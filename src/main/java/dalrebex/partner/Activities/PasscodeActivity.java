/*
 * Runs a four-digit passcode set-up screen: a keypad fills four digit boxes, the first full entry
 * is kept as the new code, and a second full entry must match it before the Done button is
 * enabled. Each digit button's handler writes into the box chosen by the shared counter
 * codeLength. On the fourth digit it posts a runnable that either stores the first entry or
 * compares the confirmation against it. Done checks for a Wi-Fi or mobile connection, builds a GET
 * URL from the stored email and the confirmed code, and runs UpdatePasscode off the UI thread.
 * When the JSON reply has type "1", the code and a created flag go into shared preferences and
 * MainActivity opens; otherwise a toast reports failure.
 */
package dalrebex.partner.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dalrebex.partner.R;
import dalrebex.partner.Services.ServiceHandler;
import dalrebex.partner.Utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The entry phase is implied by the fields rather than stored. An empty passcode means the first
 * entry is in progress, a set passcode means confirmation, and rePasscode equal to passcode means
 * Done is ready. The keypad, back, delete and Done handlers all read and write these shared
 * fields.
 */
public class PasscodeActivity extends Activity {

    ImageButton backBtn,delBtn;
    TextView title,passOne,passTwo,passThree,passFour,passcodeTxt;
    Button oneBtn,twoBtn,threeBtn,fourBtn,fiveBtn,sixBtn,sevenBtn,eightBtn,nineBtn,zeroBtn,doneBtn;
    /**
     * Progress dialog shown while UpdatePasscode runs; onPostExecute uses its showing state to
     * decide whether to handle the result.
     */
    ProgressDialog pDialog;
    /**
     * passcode holds the first complete entry and rePasscode the confirmation; each stays empty
     * until its four digits are in. The digit handlers and the back button test passcode against
     * the empty string to know which phase they are in.
     */
    String passcode = "",rePasscode = "";
    SharedPreferences.Editor editor;
    /**
     * Number of digits already placed in the current entry, from 0 to 3. It is never raised to 4,
     * because the fourth digit hands control to a runnable that resets it to 0.
     */
    int codeLength = 0;
    /**
     * Built by the Done handler just before UpdatePasscode is executed and read in its background
     * step, so it must be set before execute() is called.
     */
    String updatePasscodeURL = "";
    /**
     * Receives the type string of the last parsed reply. It starts empty and is not cleared
     * between requests.
     */
    String type = "";
    /**
     * Name of the private shared-preferences file that supplies the email for the request and
     * receives the saved passcode.
     */
    String prefName = "IVY_Employee";
    SharedPreferences pref;
    /**
     * Keypad container; it is made visible in onCreate and again when a confirmation matches.
     */
    LinearLayout buttons;
    Typeface helvetica35Face,helvetica65Face;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView below, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display on while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The same preferences object is read for the email in the Done handler and written in
        // onPostExecute.
        pref = getSharedPreferences(prefName, MODE_PRIVATE);

        helvetica35Face = Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-lt-std-35-thin.otf");
        helvetica65Face = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");

        // An intent whose Exit extra equals exit finishes the activity and then ends the process
        // with System.exit, before any layout is inflated.
        if (getIntent().getExtras() != null) {
            if (getIntent().getStringExtra("Exit").equals("exit")) {
                finish();
                System.exit(0);
            }
        }

        setContentView(R.layout.activity_passcode);

        // Not cancelable, so back cannot dismiss it while the request runs and make onPostExecute
        // skip the result.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        title = (TextView) findViewById(R.id.ivy_logo);
        title.setTypeface(helvetica35Face);
        oneBtn = (Button) findViewById(R.id.one_btn);
        twoBtn = (Button) findViewById(R.id.two_btn);
        threeBtn = (Button) findViewById(R.id.three_btn);
        fourBtn = (Button) findViewById(R.id.four_btn);
        fiveBtn = (Button) findViewById(R.id.five_btn);
        sixBtn = (Button) findViewById(R.id.six_btn);
        sevenBtn = (Button) findViewById(R.id.seven_btn);
        eightBtn = (Button) findViewById(R.id.eight_btn);
        nineBtn = (Button) findViewById(R.id.nine_btn);
        zeroBtn = (Button) findViewById(R.id.zero_btn);
        // The Done button starts disabled and is enabled only by a matching confirmation.
        doneBtn = (Button) findViewById(R.id.resend_btn);
        doneBtn.setEnabled(false);
        oneBtn.setTypeface(helvetica65Face);
        twoBtn.setTypeface(helvetica65Face);
        threeBtn.setTypeface(helvetica65Face);
        fourBtn.setTypeface(helvetica65Face);
        fiveBtn.setTypeface(helvetica65Face);
        sixBtn.setTypeface(helvetica65Face);
        sevenBtn.setTypeface(helvetica65Face);
        eightBtn.setTypeface(helvetica65Face);
        nineBtn.setTypeface(helvetica65Face);
        zeroBtn.setTypeface(helvetica65Face);
        doneBtn.setTypeface(helvetica65Face);
        delBtn = (ImageButton) findViewById(R.id.del_btn);
        passOne = (TextView) findViewById(R.id.pass_one);
        passOne.setTypeface(helvetica35Face);
        passTwo = (TextView) findViewById(R.id.pass_two);
        passTwo.setTypeface(helvetica35Face);
        passThree = (TextView) findViewById(R.id.pass_three);
        passThree.setTypeface(helvetica35Face);
        passFour = (TextView) findViewById(R.id.pass_four);
        passFour.setTypeface(helvetica35Face);
        passcodeTxt = (TextView) findViewById(R.id.passcode_txt);
        passcodeTxt.setTypeface(helvetica65Face);
        buttons = (LinearLayout) findViewById(R.id.buttons);
        // The keypad is shown from the start; the match branch of the digit handlers sets it
        // visible again.
        buttons.setVisibility(View.VISIBLE);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no first entry yet, back returns to SignInActivity and closes this screen.
                // Otherwise it discards both entries and restarts creation on this screen.
                if (passcode.equals("")){
                    Intent returnIntent = new Intent(PasscodeActivity.this, SignInActivity.class);
                    startActivity(returnIntent);
                    finish();
                } else {
                    // The code is created again from its first digit.
                    passcode = "";
                    // Clearing rePasscode and disabling Done together keep the rule that Done is
                    // enabled only after a matching confirmation.
                    rePasscode = "";
                    codeLength = 0;
                    passOne.setText("");
                    passTwo.setText("");
                    passThree.setText("");
                    passFour.setText("");
                    doneBtn.setEnabled(false);
                    // The prompt goes back from the confirmation text to the creation text.
                    passcodeTxt.setText("Create Passcode");
                }
            }
        });

        // The boxes start empty; the digit handlers later read their text back to build each
        // four-digit string.
        passOne.setText("");
        passTwo.setText("");
        passThree.setText("");
        passFour.setText("");

        // Entry logic shared by every digit key. Example: pressing 1, 2, 3 fills boxes one to
        // three and raises codeLength to 3. A fourth press of 4 writes the last box and posts the
        // runnable, which joins the boxes into "1234".
        oneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current count picks the box: 0 fills the first, 1 the second and 2 the
                // third, and only one of these tests can match per press.
                if (codeLength == 0)
                    passOne.setText("1");
                if (codeLength == 1)
                    passTwo.setText("1");
                if (codeLength == 2)
                    passThree.setText("1");
                // The fourth digit is written but codeLength is not incremented here; the posted
                // runnable resets it to 0 instead.
                if (codeLength == 3) {
                    passFour.setText("1");
                    // A Handler created on the UI thread posts to the main looper. The runnable
                    // therefore runs on the UI thread after this click returns, with the fourth
                    // box already set.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeLength = 0;
                            // An empty passcode means this was the first entry. It is stored, the
                            // boxes are cleared and the prompt switches to confirmation.
                            if (passcode.equals("")) {
                                // Concatenating the four box texts gives the code as typed, e.g.
                                // boxes 1, 2, 3, 4 give "1234".
                                passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                passOne.setText("");
                                passTwo.setText("");
                                passThree.setText("");
                                passFour.setText("");
                                passcodeTxt.setText("Confirm Passcode");
                            } else {
                                codeLength = 0;
                                rePasscode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                // A match leaves the digits on screen and enables Done, which
                                // sends rePasscode. After a match codeLength is 0, so further
                                // digits start another confirmation that replaces rePasscode.
                                if (rePasscode.equals(passcode)) {
                                    buttons.setVisibility(View.VISIBLE);
                                    doneBtn.setEnabled(true);
                                    // The Done text turns white here; a later mismatch disables
                                    // Done but does not change this color.
                                    doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    // On a mismatch only the confirmation is dropped and passcode
                                    // keeps the first entry, so the next four digits are compared
                                    // against it again. Example: passcode "1234" and confirmation
                                    // "1235" clear the boxes and show the toast.
                                    rePasscode = "";
                                    doneBtn.setEnabled(false);
                                    passOne.setText("");
                                    passTwo.setText("");
                                    passThree.setText("");
                                    passFour.setText("");
                                    Toast.makeText(PasscodeActivity.this, "Invalid Passcode.\n Re-enter Passcode", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 0);
                } else
                    codeLength++;
            }
        });

        // Same entry and confirmation steps as the one key, with digit 2.
        twoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeLength == 0)
                    passOne.setText("2");
                if (codeLength == 1)
                    passTwo.setText("2");
                if (codeLength == 2)
                    passThree.setText("2");
                // Fourth digit: the box is set and the runnable posted, as for the one key.
                if (codeLength == 3) {
                    passFour.setText("2");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeLength = 0;
                            if (passcode.equals("")) {
                                passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                passOne.setText("");
                                passTwo.setText("");
                                passThree.setText("");
                                passFour.setText("");
                                passcodeTxt.setText("Confirm Passcode");
                            } else {
                                codeLength = 0;
                                rePasscode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                if (rePasscode.equals(passcode)) {
                                    buttons.setVisibility(View.VISIBLE);
                                    doneBtn.setEnabled(true);
                                    doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    rePasscode = "";
                                    doneBtn.setEnabled(false);
                                    passOne.setText("");
                                    passTwo.setText("");
                                    passThree.setText("");
                                    passFour.setText("");
                                    Toast.makeText(PasscodeActivity.this, "Invalid Passcode.\n Re-enter Passcode", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 0);
                } else
                    codeLength++;
            }
        });

        // Same entry and confirmation steps as the one key, with digit 3.
        threeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeLength == 0)
                    passOne.setText("3");
                if (codeLength == 1)
                    passTwo.setText("3");
                if (codeLength == 2)
                    passThree.setText("3");
                if (codeLength == 3) {
                    passFour.setText("3");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeLength = 0;
                            if (passcode.equals("")) {
                                passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                passOne.setText("");
                                passTwo.setText("");
                                passThree.setText("");
                                passFour.setText("");
                                passcodeTxt.setText("Confirm Passcode");
                            } else {
                                codeLength = 0;
                                rePasscode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                if (rePasscode.equals(passcode)) {
                                    buttons.setVisibility(View.VISIBLE);
                                    doneBtn.setEnabled(true);
                                    doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    rePasscode = "";
                                    doneBtn.setEnabled(false);
                                    passOne.setText("");
                                    passTwo.setText("");
                                    passThree.setText("");
                                    passFour.setText("");
                                    Toast.makeText(PasscodeActivity.this, "Invalid Passcode.\n Re-enter Passcode", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 0);
                } else
                    codeLength++;
            }
        });

        // Same entry and confirmation steps as the one key, with digit 4.
        fourBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeLength == 0)
                    passOne.setText("4");
                if (codeLength == 1)
                    passTwo.setText("4");
                if (codeLength == 2)
                    passThree.setText("4");
                if (codeLength == 3) {
                    passFour.setText("4");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeLength = 0;
                            if (passcode.equals("")) {
                                passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                passOne.setText("");
                                passTwo.setText("");
                                passThree.setText("");
                                passFour.setText("");
                                passcodeTxt.setText("Confirm Passcode");
                            } else {
                                codeLength = 0;
                                rePasscode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                if (rePasscode.equals(passcode)) {
                                    buttons.setVisibility(View.VISIBLE);
                                    doneBtn.setEnabled(true);
                                    doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    rePasscode = "";
                                    doneBtn.setEnabled(false);
                                    passOne.setText("");
                                    passTwo.setText("");
                                    passThree.setText("");
                                    passFour.setText("");
                                    Toast.makeText(PasscodeActivity.this, "Invalid Passcode.\n Re-enter Passcode", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 0);
                } else
                    codeLength++;
            }
        });

        // Same entry and confirmation steps as the one key, with digit 5.
        fiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeLength == 0)
                    passOne.setText("5");
                if (codeLength == 1)
                    passTwo.setText("5");
                if (codeLength == 2)
                    passThree.setText("5");
                if (codeLength == 3) {
                    passFour.setText("5");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeLength = 0;
                            if (passcode.equals("")) {
                                passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                passOne.setText("");
                                passTwo.setText("");
                                passThree.setText("");
                                passFour.setText("");
                                passcodeTxt.setText("Confirm Passcode");
                            } else {
                                codeLength = 0;
                                rePasscode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                if (rePasscode.equals(passcode)) {
                                    buttons.setVisibility(View.VISIBLE);
                                    doneBtn.setEnabled(true);
                                    doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    rePasscode = "";
                                    doneBtn.setEnabled(false);
                                    passOne.setText("");
                                    passTwo.setText("");
                                    passThree.setText("");
                                    passFour.setText("");
                                    Toast.makeText(PasscodeActivity.this, "Invalid Passcode.\n Re-enter Passcode", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 0);
                } else
                    codeLength++;
            }
        });

        // Same entry and confirmation steps as the one key, with digit 6.
        sixBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeLength == 0)
                    passOne.setText("6");
                if (codeLength == 1)
                    passTwo.setText("6");
                if (codeLength == 2)
                    passThree.setText("6");
                if (codeLength == 3) {
                    passFour.setText("6");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeLength = 0;
                            if (passcode.equals("")) {
                                passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                passOne.setText("");
                                passTwo.setText("");
                                passThree.setText("");
                                passFour.setText("");
                                passcodeTxt.setText("Confirm Passcode");
                            } else {
                                codeLength = 0;
                                rePasscode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                if (rePasscode.equals(passcode)) {
                                    buttons.setVisibility(View.VISIBLE);
                                    doneBtn.setEnabled(true);
                                    doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    rePasscode = "";
                                    doneBtn.setEnabled(false);
                                    passOne.setText("");
                                    passTwo.setText("");
                                    passThree.setText("");
                                    passFour.setText("");
                                    Toast.makeText(PasscodeActivity.this, "Invalid Passcode.\n Re-enter Passcode", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 0);
                } else
                    codeLength++;
            }
        });

        // Same entry and confirmation steps as the one key, with digit 7.
        sevenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeLength == 0)
                    passOne.setText("7");
                if (codeLength == 1)
                    passTwo.setText("7");
                if (codeLength == 2)
                    passThree.setText("7");
                if (codeLength == 3) {
                    passFour.setText("7");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeLength = 0;
                            if (passcode.equals("")) {
                                passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                passOne.setText("");
                                passTwo.setText("");
                                passThree.setText("");
                                passFour.setText("");
                                passcodeTxt.setText("Confirm Passcode");
                            } else {
                                codeLength = 0;
                                rePasscode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                if (rePasscode.equals(passcode)) {
                                    buttons.setVisibility(View.VISIBLE);
                                    doneBtn.setEnabled(true);
                                    doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    rePasscode = "";
                                    doneBtn.setEnabled(false);
                                    passOne.setText("");
                                    passTwo.setText("");
                                    passThree.setText("");
                                    passFour.setText("");
                                    Toast.makeText(PasscodeActivity.this, "Invalid Passcode.\n Re-enter Passcode", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 0);
                } else
                    codeLength++;
            }
        });

        // Same entry and confirmation steps as the one key, with digit 8.
        eightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeLength == 0)
                    passOne.setText("8");
                if (codeLength == 1)
                    passTwo.setText("8");
                if (codeLength == 2)
                    passThree.setText("8");
                if (codeLength == 3) {
                    passFour.setText("8");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeLength = 0;
                            if (passcode.equals("")) {
                                passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                passOne.setText("");
                                passTwo.setText("");
                                passThree.setText("");
                                passFour.setText("");
                                passcodeTxt.setText("Confirm Passcode");
                            } else {
                                codeLength = 0;
                                rePasscode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                if (rePasscode.equals(passcode)) {
                                    buttons.setVisibility(View.VISIBLE);
                                    doneBtn.setEnabled(true);
                                    doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    rePasscode = "";
                                    doneBtn.setEnabled(false);
                                    passOne.setText("");
                                    passTwo.setText("");
                                    passThree.setText("");
                                    passFour.setText("");
                                    Toast.makeText(PasscodeActivity.this, "Invalid Passcode.\n Re-enter Passcode", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 0);
                } else
                    codeLength++;
            }
        });

        // Same entry and confirmation steps as the one key, with digit 9.
        nineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeLength == 0)
                    passOne.setText("9");
                if (codeLength == 1)
                    passTwo.setText("9");
                if (codeLength == 2)
                    passThree.setText("9");
                if (codeLength == 3) {
                    passFour.setText("9");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeLength = 0;
                            if (passcode.equals("")) {
                                passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                passOne.setText("");
                                passTwo.setText("");
                                passThree.setText("");
                                passFour.setText("");
                                passcodeTxt.setText("Confirm Passcode");
                            } else {
                                codeLength = 0;
                                rePasscode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                if (rePasscode.equals(passcode)) {
                                    buttons.setVisibility(View.VISIBLE);
                                    doneBtn.setEnabled(true);
                                    doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    rePasscode = "";
                                    doneBtn.setEnabled(false);
                                    passOne.setText("");
                                    passTwo.setText("");
                                    passThree.setText("");
                                    passFour.setText("");
                                    Toast.makeText(PasscodeActivity.this, "Invalid Passcode.\n Re-enter Passcode", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 0);
                } else
                    codeLength++;
            }
        });

        // Same entry and confirmation steps as the one key, with digit 0; a leading zero is kept
        // because the code is handled as a string.
        zeroBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (codeLength == 0)
                    passOne.setText("0");
                if (codeLength == 1)
                    passTwo.setText("0");
                if (codeLength == 2)
                    passThree.setText("0");
                if (codeLength == 3) {
                    passFour.setText("0");
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            codeLength = 0;
                            if (passcode.equals("")) {
                                passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                passOne.setText("");
                                passTwo.setText("");
                                passThree.setText("");
                                passFour.setText("");
                                passcodeTxt.setText("Confirm Passcode");
                            } else {
                                codeLength = 0;
                                rePasscode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();
                                if (rePasscode.equals(passcode)) {
                                    buttons.setVisibility(View.VISIBLE);
                                    doneBtn.setEnabled(true);
                                    doneBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                } else {
                                    rePasscode = "";
                                    doneBtn.setEnabled(false);
                                    passOne.setText("");
                                    passTwo.setText("");
                                    passThree.setText("");
                                    passFour.setText("");
                                    Toast.makeText(PasscodeActivity.this, "Invalid Passcode.\n Re-enter Passcode", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }, 0);
                } else
                    codeLength++;
            }
        });

        // Removes the last entered digit: with codeLength n from 1 to 3 it clears box n and lowers
        // the count, so the next digit refills that box. Example: after 7 and 3 the count is 2;
        // delete clears the second box and leaves 1.
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 0, including right after a completed entry, delete does nothing. The fourth
                // box is never cleared here, because the fourth digit immediately posts the
                // runnable that resets the count.
                if (codeLength != 0) {
                    if (codeLength == 3)
                        passThree.setText("");
                    if (codeLength == 2)
                        passTwo.setText("");
                    if (codeLength == 1)
                        passOne.setText("");
                    codeLength--;
                }
            }
        });

        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection is checked first; without one only the dialog is shown and
                // nothing is sent.
                if (haveNetworkConnection()) {
                    // Uri.encode percent-encodes the email and code so characters such as & or @
                    // cannot split the query. The millisecond timestamp makes each request URL
                    // distinct. rePasscode is sent, and it equals passcode whenever Done is
                    // enabled.
                    updatePasscodeURL = Utils.baseURL + "updateemployeepasscode.php?email=" + Uri.encode(pref.getString("email", "")) + "&passcode=" + Uri.encode(rePasscode) + "&timeinmillis=" + System.currentTimeMillis();
                    // A fresh task object is created per press because an AsyncTask instance can
                    // be executed only once.
                    new UpdatePasscode().execute();
                } else
                    showNoConnectionDialog();
            }
        });
    }

    /**
     * Returns true when any network reported as WIFI or MOBILE is connected. Other type names are
     * ignored, and an empty list gives false.
     */
    private boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info[] = cm.getAllNetworkInfo();

        // Each network is checked against both type names, so one connected network of either kind
        // is enough.
        for(NetworkInfo ni: info){
            if(ni.getTypeName().equalsIgnoreCase("WIFI"))
                if(ni.isConnected())
                    haveConnectedWifi = true;
            if(ni.getTypeName().equalsIgnoreCase("MOBILE"))

                if(ni.isConnected())
                    haveConnectedMobile = true;
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Shows the dialog only when it is hidden, so calling this twice has the same effect as once.
     */
    private void showpDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    /**
     * Dismisses only a showing dialog; onPostExecute already checks isShowing before calling this.
     */
    private void hidepDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Offers the system settings screen. Cancel or back just close the dialog and leave the
     * entered code in place, so Done must be pressed again.
     */
    private void showNoConnectionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage("Please connect to internet first.");
        builder.setTitle("No Internet Connection");
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the general settings screen; nothing here retries the request when the
                // user comes back.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // An empty cancel listener means cancelling has no effect beyond closing the dialog.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        builder.show();
    }

    /**
     * Sends the passcode update. onPreExecute and onPostExecute run on the UI thread and
     * doInBackground on a worker thread, with the fields updatePasscodeURL and type carrying data
     * between them.
     */
    private class UpdatePasscode extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog goes up before the background step starts; onPostExecute treats its
            // showing state as the sign to handle the result.
            showpDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ServiceHandler sh = new ServiceHandler();

            // The URL built by the Done handler is requested with GET; the result string may be
            // null, which is handled below.
            String jsonStr = sh.makeServiceCall(updatePasscodeURL, ServiceHandler.GET);

            if (jsonStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    // getString throws JSONException when the key is missing, and the catch below
                    // leaves type as it was.
                    type = jsonObject.getString("type");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With no reply, type is left unchanged and onPostExecute decides on its current
                // value.
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is shown in onPreExecute and hidden only here, so each finished run
            // passes this check once.
            if (pDialog.isShowing()) {
                hidepDialog();
                // Any type other than the string "1", including the initial empty value after a
                // failed call, counts as rejection. The entered codes stay on screen for another
                // press of Done.
                if (!type.equals("1")) {
                    Toast.makeText(PasscodeActivity.this, "Invalid passcode", Toast.LENGTH_LONG).show();
                } else {
                    // On success the creation flag and the first entry are stored; passcode equals
                    // rePasscode here because Done is enabled only after they match.
                    editor = pref.edit();
                    editor.putString("create_passcode", "true");
                    editor.putString("passcode", passcode);
                    // commit writes synchronously before returning, so the values are stored
                    // before MainActivity is started.
                    editor.commit();

                    Intent returnIntent = new Intent(PasscodeActivity.this, MainActivity.class);
                    startActivity(returnIntent);
                    // Finishing removes this screen, so back from MainActivity does not return to
                    // passcode entry.
                    finish();
                }
            }
        }
    }
}
