/*
 * Chooses at launch between the lock screen and the sign-in form. Sign-in sends the URL-encoded
 * email, password and stored "GCMToken" in a Volley GET. A reply whose "type" is "1" has its first
 * "data" employee written to preferences, then PasscodeActivity opens; any other type shows a
 * wrong-credentials toast. The button stays disabled from the send until either callback runs, so
 * repeated taps cannot queue a second request.
 */
package dalrebex.partner.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import dalrebex.partner.AppController;
import dalrebex.partner.R;
import dalrebex.partner.Utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. An employee who has made a passcode goes straight to the lock screen; otherwise
 * email and password are checked with the server, the employee is stored in the "IVY_Employee"
 * preferences and a passcode is created next.
 */
public class SignInActivity extends Activity {

    EditText emailEt, passwordEt;
    Button signInBtn;
    SharedPreferences pref;
    String prefName = "IVY_Employee";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences(prefName, MODE_PRIVATE);

        // This runs before setContentView, so a returning employee never sees the form. finish()
        // drops this screen from the back stack, and return skips the view lookups below, which
        // would find nothing without an inflated layout.
        if (pref.getString("create_passcode", "").equals("true")) {
            startActivity(new Intent(SignInActivity.this, EnterPasscode.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_sign_in);
        emailEt = (EditText) findViewById(R.id.email_et);
        passwordEt = (EditText) findViewById(R.id.password_et);
        signInBtn = (Button) findViewById(R.id.sign_in_btn);
        signInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the email is trimmed; spaces in the password are sent as typed.
                String email = emailEt.getText().toString().trim();
                String password = passwordEt.getText().toString();
                // Empty fields are stopped here and never reach the server.
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(SignInActivity.this, "Please enter your email and password", Toast.LENGTH_LONG).show();
                } else {
                    signIn(email, password);
                }
            }
        });
    }

    private void signIn(final String email, final String password) {
        String loginURL;
        try {
            // Each value is URL-encoded, so characters such as & or + in the password cannot break
            // the query. A missing GCMToken sends an empty deviceid.
            loginURL = Utils.baseURL + "getemployeedata.php?email=" + URLEncoder.encode(email, "utf-8") +
                    "&password=" + URLEncoder.encode(password, "utf-8") +
                    "&deviceid=" + URLEncoder.encode(pref.getString("GCMToken", ""), "utf-8") +
                    "&deviceType=" + "ANDROID" + "&timeinmillis=" + System.currentTimeMillis();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run; it is
            // rethrown unchecked rather than swallowed.
            throw new IllegalStateException(e);
        }
        // Stays disabled until one of the two callbacks turns it back on.
        signInBtn.setEnabled(false);
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET, loginURL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Re-enabled before parsing, so the button works again whatever the reply
                        // holds.
                        signInBtn.setEnabled(true);
                        try {
                            if (response.getString("type").equals("1")) {
                                // Only the first element of "data" is used; an empty array throws
                                // a JSONException and lands in the catch below.
                                JSONObject employee = response.getJSONArray("data").getJSONObject(0);
                                // Other screens read these keys: "userID" for the jobs list,
                                // "isdoctor" for the SOAP button, "subatID" for the estimate and
                                // "name" for the menu. commit() writes them synchronously, before
                                // the next screen starts.
                                pref.edit()
                                        .putString("userID", employee.getString("id"))
                                        .putString("name", employee.getString("name"))
                                        .putString("email", employee.getString("email"))
                                        .putString("passwrd", password)
                                        .putString("imageURL", employee.getString("image"))
                                        .putString("phoneNumber", employee.getString("phone_number"))
                                        .putString("status", employee.getString("online_status"))
                                        .putString("isdoctor", employee.getString("isdoctor"))
                                        .putString("subatID", employee.getString("subcatid"))
                                        .commit();
                                // finish() removes sign-in from the back stack, so Back from the
                                // passcode screen does not return here.
                                startActivity(new Intent(SignInActivity.this, PasscodeActivity.class));
                                finish();
                            } else {
                                Toast.makeText(SignInActivity.this, "Wrong email or password", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply missing any expected field shows the parser's message.
                            Toast.makeText(SignInActivity.this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                signInBtn.setEnabled(true);
                // Reached on network failures and on error statuses from the server; the button is
                // already usable again for a retry.
                Toast.makeText(SignInActivity.this, "Unable to sign in. Please try again later", Toast.LENGTH_LONG).show();
            }
        });
        jsonReq.setShouldCache(false);
        // A non-empty tag, so AppController keeps it rather than substituting its default.
        AppController.getInstance().addToRequestQueue(jsonReq, "sign_in");
    }
}
