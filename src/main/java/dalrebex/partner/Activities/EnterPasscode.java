/*
 * Shows a full-screen four-digit keypad that guards the way into MainActivity. Each digit button
 * writes its digit into the next of four boxes, tracked by codeLength, and the delete button
 * clears the boxes in reverse order. Done joins the four boxes into passcode and compares it with
 * the value stored under "passcode" in the IVY_Employee preferences, but only while the stored
 * "create_passcode" flag is "true". The forgot link removes that flag and opens SignInActivity
 * instead. An "Exit" extra equal to "exit" ends the process before any of this is built, and
 * resume and pause events are passed to AppController.
 */
package dalrebex.partner.Activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dalrebex.partner.AppController;
import dalrebex.partner.R;

/**
 * The entered digits exist only as the text of the four box TextViews plus codeLength; preferences
 * are read only on Done and written only by the forgot link.
 */
public class EnterPasscode extends Activity {
    Button oneBtn;
    Button twoBtn;
    Button threeBtn;
    Button fourBtn;
    Button fiveBtn;
    Button sixBtn;
    Button sevenBtn;
    Button eightBtn;
    Button nineBtn;
    Button zeroBtn;
    Button doneBtn;

    ImageButton delBtn;

    TextView passOne;
    TextView passTwo;
    TextView passThree;
    TextView passFour;
    TextView title;
    TextView forgotTxt;
    TextView passcodeTxt;

    Typeface helvetica35Face;
    Typeface helvetica65Face;

    LinearLayout buttons;

    ProgressDialog pDialog;

    /**
     * Created only inside the forgot handler, just before the flag is removed.
     */
    SharedPreferences.Editor editor;
    SharedPreferences pref;

    // Shared preferences file name
    String prefName = "IVY_Employee";

    /**
     * Stays "" until Done is pressed with all four boxes filled, and is then rebuilt from the
     * boxes on each such press.
     */
    String passcode = "";

    /**
     * Index of the box the next digit goes into, from 0 to 3. It stops at 3 once the fourth box is
     * reached, so whether the fourth box is filled is read from passFour's text and not from this
     * counter.
     */
    int codeLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView further down, because Android rejects window feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Get reference to SharedPreferences
        pref = getSharedPreferences(prefName, MODE_PRIVATE);

        // Both fonts are loaded from the app's assets on every onCreate; a missing asset file
        // makes the activity fail at startup.
        helvetica35Face = Typeface.createFromAsset(getAssets(), "fonts/helvetica-neue-lt-std-35-thin.otf");
        helvetica65Face = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTStd-Md.otf");

        // 'Exit' check
        if (getIntent().getExtras() != null) {
            // Another screen can start this activity with this extra to shut the app down through
            // it.
            String exitApp = getIntent().getStringExtra("Exit");

            // Written as "exit".equals(...) so a missing "Exit" extra gives null here and the test
            // is false instead of throwing.
            if ("exit".equals(exitApp)) {
                // System.exit(0) then ends the whole process, so nothing after this block runs on
                // that path.
                finish();
                System.exit(0);
            }
        }

        // The layout has to be inflated before any of the findViewById calls below, or they return
        // null.
        setContentView(R.layout.activity_enter_passcode);

        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Please wait...");
        pDialog.setCancelable(false);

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
        // The Done button is whichever view the layout gives the id resend_btn.
        doneBtn = (Button) findViewById(R.id.resend_btn);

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

        forgotTxt = (TextView) findViewById(R.id.forgot_txt);
        forgotTxt.setTypeface(helvetica35Face);

        passcodeTxt = (TextView) findViewById(R.id.passcode_txt);
        passcodeTxt.setTypeface(helvetica65Face);

        buttons = (LinearLayout) findViewById(R.id.buttons);

        // Starting with four empty boxes is what the delete and Done handlers assume when they
        // check passFour's length.
        passOne.setText("");
        passTwo.setText("");
        passThree.setText("");
        passFour.setText("");

        // Each press fills exactly one box. With codeLength 0, only the first test matches,
        // passOne gets "1", and the else of the last test raises codeLength to 1. The later tests
        // still see the old value, because the increment comes after all of them. Presses at 1 and
        // 2 fill passTwo and passThree the same way. At 3 passFour is written and codeLength stays
        // 3, so a fifth press overwrites the fourth digit.
        oneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keep track of button presses and populate boxes with input
                if (codeLength == 0) {
                    passOne.setText("1");
                }
                if (codeLength == 1) {
                    passTwo.setText("1");
                }
                if (codeLength == 2) {
                    passThree.setText("1");
                }
                // The else is attached only to this last test, so every value except 3 is raised
                // by one after its box is filled.
                if (codeLength == 3) {
                    passFour.setText("1");
                }
                else {
                    codeLength++;
                }
            }
        });

        // Same box-filling rule as the one button, writing "2".
        twoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keep track of button presses and populate boxes with input
                if (codeLength == 0) {
                    passOne.setText("2");
                }
                if (codeLength == 1) {
                    passTwo.setText("2");
                }
                if (codeLength == 2) {
                    passThree.setText("2");
                }
                if (codeLength == 3) {
                    passFour.setText("2");
                    doneBtn.setTextColor(Color.parseColor("#4C9867"));
                }
                else {
                    codeLength++;
                }
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    public void run() {
                    }
                }, 0);
            }
        });

        // Same box-filling rule, writing "3"; the remaining digit buttons below differ only in the
        // digit they write.
        threeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keep track of button presses and populate boxes with input
                if (codeLength == 0) {
                    passOne.setText("3");
                }
                if (codeLength == 1) {
                    passTwo.setText("3");
                }
                if (codeLength == 2) {
                    passThree.setText("3");
                }
                if (codeLength == 3) {
                    passFour.setText("3");
                }
                else {
                    codeLength++;
                }
            }
        });

        // Writes "4" into the box picked by codeLength.
        fourBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keep track of button presses and populate boxes with input
                if (codeLength == 0) {
                    passOne.setText("4");
                }
                if (codeLength == 1) {
                    passTwo.setText("4");
                }
                if (codeLength == 2) {
                    passThree.setText("4");
                }
                if (codeLength == 3) {
                    passFour.setText("4");
                }
                else {
                    codeLength++;
                }
            }
        });

        // Writes "5" into the box picked by codeLength.
        fiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keep track of button presses and populate boxes with input
                if (codeLength == 0) {
                    passOne.setText("5");
                }
                if (codeLength == 1) {
                    passTwo.setText("5");
                }
                if (codeLength == 2) {
                    passThree.setText("5");
                }
                if (codeLength == 3) {
                    passFour.setText("5");
                }
                else {
                    codeLength++;
                }
            }
        });

        // Writes "6" into the box picked by codeLength.
        sixBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keep track of button presses and populate boxes with input
                if (codeLength == 0) {
                    passOne.setText("6");
                }
                if (codeLength == 1) {
                    passTwo.setText("6");
                }
                if (codeLength == 2) {
                    passThree.setText("6");
                }
                if (codeLength == 3) {
                    passFour.setText("6");
                }
                else {
                    codeLength++;
                }
            }
        });

        // Writes "7" into the box picked by codeLength.
        sevenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keep track of button presses and populate boxes with input
                if (codeLength == 0) {
                    passOne.setText("7");
                }
                if (codeLength == 1) {
                    passTwo.setText("7");
                }
                if (codeLength == 2) {
                    passThree.setText("7");
                }
                if (codeLength == 3) {
                    passFour.setText("7");
                }
                else {
                    codeLength++;
                }
            }
        });

        // Writes "8" into the box picked by codeLength.
        eightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keep track of button presses and populate boxes with input
                if (codeLength == 0) {
                    passOne.setText("8");
                }
                if (codeLength == 1) {
                    passTwo.setText("8");
                }
                if (codeLength == 2) {
                    passThree.setText("8");
                }
                if (codeLength == 3) {
                    passFour.setText("8");
                }
                else {
                    codeLength++;
                }
            }
        });

        // Writes "9" into the box picked by codeLength.
        nineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keep track of button presses and populate boxes with input
                if (codeLength == 0) {
                    passOne.setText("9");
                }
                if (codeLength == 1) {
                    passTwo.setText("9");
                }
                if (codeLength == 2) {
                    passThree.setText("9");
                }
                if (codeLength == 3) {
                    passFour.setText("9");
                }
                else {
                    codeLength++;
                }
            }
        });

        // Writes "0" into the box picked by codeLength.
        zeroBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Keep track of button presses and populate boxes with input
                if (codeLength == 0) {
                    passOne.setText("0");
                }
                if (codeLength == 1) {
                    passTwo.setText("0");
                }
                if (codeLength == 2) {
                    passThree.setText("0");
                }
                if (codeLength == 3) {
                    passFour.setText("0");
                }
                else {
                    codeLength++;
                }
            }
        });

        //Keep track of backspace presses and correctly depopulate boxes with removal of input
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // At 0 every box is already empty, so the press is ignored and codeLength cannot
                // go below zero.
                if (codeLength != 0) {
                    // With all four boxes filled the fourth is cleared, and the index stays on it.
                    if (codeLength == 3 && passFour.length() != 0) {
                        passFour.setText("");
                        return;
                    }
                    // Reached at 3 only when passFour is already empty, so the third digit is
                    // removed. Example: after "1234", the first delete clears passFour and leaves
                    // codeLength at 3; the second clears passThree and drops it to 2.
                    if (codeLength == 3) {
                        passThree.setText("");
                    }
                    // At 2 the last filled box is passTwo, since passThree was cleared on the step
                    // that lowered codeLength to 2.
                    if (codeLength == 2) {
                        passTwo.setText("");
                    }
                    if (codeLength == 1) {
                        passOne.setText("");
                    }
                    // Moves the index back onto the box just cleared, so the next digit refills
                    // that box.
                    codeLength --;
                }
            }
        });

        //Set OnClickListener for the Done button, which will verify if there is a valid passcode entered and if so move to main app
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //If password is of the proper length (i.e. not 2 numbers, etc) then continue
                if (codeLength == 3 && passFour.length() != 0) {
                    //Get the passcode from the text views and build string passcode that is to be verified
                    passcode = passOne.getText().toString() + passTwo.getText().toString() + passThree.getText().toString() + passFour.getText().toString();

                    //If a passcode has been created, check the input against it
                    if (pref.contains("create_passcode")) {
                        // If the flag is missing or holds anything other than "true", the press
                        // does nothing at all and shows no message.
                        if (pref.getString("create_passcode", "").equals("true")) {

                            //If user input matches a saved passcode, continue to main app
                            if (pref.getString("passcode", "").equals(passcode)) {
                                //Start Main Activity
                                Intent forgotIntent = new Intent(EnterPasscode.this, MainActivity.class);
                                // The saved value and the entry must match exactly, as strings,
                                // before MainActivity opens.
                                startActivity(forgotIntent);

                                // Finishing removes the keypad from the back stack, so Back from
                                // MainActivity does not land here again.
                                finish();
                            }

                            //Input does not match the saved passcode
                            else {
                                // A wrong code leaves the boxes and codeLength as they are; the
                                // user has to delete the digits before entering another code.
                                Toast.makeText(EnterPasscode.this, "Invalid Passcode", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                //If user input does not match above requirements, inform the user to enter a proper passcode (4 Digits)
                else {
                    // Reached when fewer than four digits have been entered, for example
                    // codeLength 2, or codeLength 3 with passFour empty.
                    Toast.makeText(EnterPasscode.this, "Invalid Passcode", Toast.LENGTH_LONG).show();
                }
            }
        });

        forgotTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //Open the Shared Preferences editor
                editor = pref.edit();

                //Remove the passcode-created flag from Shared Prefs
                editor.remove("create_passcode");
                // commit writes synchronously, so the flag is removed from storage before
                // SignInActivity is started below.
                editor.commit();

                //Start Sign In Activity
                Intent forgotIntent = new Intent(EnterPasscode.this, SignInActivity.class);
                // Only the flag is removed; the stored "passcode" value itself stays in
                // preferences.
                startActivity(forgotIntent);
                // Closing this screen means Back from SignInActivity does not return to the
                // keypad.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called after super.onResume so AppController is told each time this screen comes back to
        // the foreground.
        AppController.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the call in onResume; AppController hears of every pause of this screen,
        // including the one before a switch to another activity.
        AppController.activityPaused();
    }
}
