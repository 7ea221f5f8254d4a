package dalrebex.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import dalrebex.partner.Activities.EnterPasscode;
import dalrebex.partner.Activities.PasscodeActivity;
import dalrebex.partner.Activities.SignInActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public final Host.Session session = new Host.Session();



    /**
     * Fills both fields and taps sign in, but does not wait. Callers wait for whatever the request
     * leads to.
     */
    private SignInActivity signIn(String email, String password) {
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        ((EditText) activity.findViewById(R.id.email_et)).setText(email);
        ((EditText) activity.findViewById(R.id.password_et)).setText(password);
        activity.findViewById(R.id.sign_in_btn).performClick();
        return activity;
    }

    @Test
    public void launcherShowsTheSignInForm() {
        // No prefs are seeded, so the form stays up instead of redirecting.
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        assertNotNull(activity.findViewById(R.id.email_et));
        assertNotNull(activity.findViewById(R.id.password_et));
        assertEquals("Sign In", ((Button) activity.findViewById(R.id.sign_in_btn)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void goodCredentialsStoreTheEmployeeAndCreateAPasscode() {
        SignInActivity activity = signIn("asha@partner.test", "asha-2468");
        // The login is a network request, so the test runs the looper until the activity finishes.
        Host.waitFor("sign-in", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), next.getComponent().getClassName());
        // Passcode creation is started with no extras.
        assertEquals(null, next.getExtras());
        assertEquals("12", Host.prefs().getString("userID", ""));
        assertEquals("Asha Verma", Host.prefs().getString("name", ""));
        assertEquals("asha-2468", Host.prefs().getString("passwrd", ""));
        assertEquals("asha.png", Host.prefs().getString("imageURL", ""));
        assertEquals("919800000012", Host.prefs().getString("phoneNumber", ""));
        assertEquals("Offline", Host.prefs().getString("status", ""));
        assertEquals("1", Host.prefs().getString("isdoctor", ""));
        assertEquals("77", Host.prefs().getString("subatID", ""));
    }

    @Test
    public void wrongPasswordStaysWithAToast() {
        SignInActivity activity = signIn("asha@partner.test", "guess");
        // Waits for any toast, since the rejection arrives asynchronously.
        Host.waitFor("the answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(Host.prefs().contains("userID"));
    }

    @Test
    public void emptyFieldToastsWithoutARequest() {
        SignInActivity activity = signIn("asha@partner.test", "");
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());
        assertTrue(session.backend.requests.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmployeeWithAPasscodeGoesToTheLockScreen() {
        // The flag must be in the prefs before the activity is built, because the redirect happens
        // during setup.
        Host.prefs().edit().putString("create_passcode", "true").commit();
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        assertTrue(activity.isFinishing());
        assertEquals(EnterPasscode.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
