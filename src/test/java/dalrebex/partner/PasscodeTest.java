package dalrebex.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import dalrebex.partner.Activities.EnterPasscode;
import dalrebex.partner.Activities.MainActivity;
import dalrebex.partner.Activities.PasscodeActivity;
import dalrebex.partner.Activities.SignInActivity;
import dalrebex.partner.Utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * Indexed by digit value, so DIGITS[d] is the view id of button d.
     */
    static final int[] DIGITS = {R.id.zero_btn, R.id.one_btn, R.id.two_btn, R.id.three_btn, R.id.four_btn,
            R.id.five_btn, R.id.six_btn, R.id.seven_btn, R.id.eight_btn, R.id.nine_btn};

    @Rule
    public final Host.Session session = new Host.Session();

    @Before
    public void setUp() {
        Host.signedIn(session.backend, "asha@partner.test");
    }


    /**
     * Clicks one button per character, then runs the main looper once so that anything the clicks
     * posted has run before the test asserts. '4' - '0' is 4, which gives R.id.four_btn; a
     * character outside '0'..'9' would index outside DIGITS.
     */
    static void type(Activity activity, String code) {
        for (char digit : code.toCharArray()) {
            activity.findViewById(DIGITS[digit - '0']).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String boxes(Activity activity) {
        // The leading "" makes each getText() join as a String, so four empty boxes give "".
        return "" + ((TextView) activity.findViewById(R.id.pass_one)).getText() + ((TextView) activity.findViewById(R.id.pass_two)).getText()
                + ((TextView) activity.findViewById(R.id.pass_three)).getText() + ((TextView) activity.findViewById(R.id.pass_four)).getText();
    }

    @Test
    public void createPasscodeSavesItOnTheServerAndOpensTheDashboard() {
        PasscodeActivity activity = Robolectric.setupActivity(PasscodeActivity.class);
        Button done = activity.findViewById(R.id.resend_btn);
        // The first four digits switch the screen to confirmation, but done stays disabled until
        // the second entry matches.
        type(activity, "4821");
        assertEquals("Confirm Passcode", ((TextView) activity.findViewById(R.id.passcode_txt)).getText().toString());
        assertFalse(done.isEnabled());
        type(activity, "4821");
        assertTrue(done.isEnabled());

        done.performClick();
        Host.waitFor("the passcode saved", activity::isFinishing);
        assertEquals("4821", session.backend.employee("email", "asha@partner.test").get("passcode").getAsString());
        assertEquals("true", Host.prefs().getString("create_passcode", ""));
        assertEquals("4821", Host.prefs().getString("passcode", ""));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backDuringConfirmationStartsTheCodeAgain() {
        PasscodeActivity activity = Robolectric.setupActivity(PasscodeActivity.class);
        Button done = activity.findViewById(R.id.resend_btn);
        type(activity, "4821");
        // Only two confirmation digits are typed, then back. The assertions show that back returns
        // to the first entry with all four boxes empty.
        type(activity, "48");
        activity.findViewById(R.id.back_btn).performClick();
        assertEquals("Create Passcode", ((TextView) activity.findViewById(R.id.passcode_txt)).getText().toString());
        assertEquals("", boxes(activity));
        type(activity, "1357");
        assertEquals("Confirm Passcode", ((TextView) activity.findViewById(R.id.passcode_txt)).getText().toString());
        type(activity, "1357");
        assertTrue(done.isEnabled());
        // Back after a full, matching confirmation disables done again.
        activity.findViewById(R.id.back_btn).performClick();
        assertFalse(done.isEnabled());
    }

    @Test
    public void aPasscodeTheServerDidNotTakeIsNotSaved() {
        Utils.baseURL = session.backend.url() + "down/";
        PasscodeActivity activity = Robolectric.setupActivity(PasscodeActivity.class);
        type(activity, "4821");
        type(activity, "4821");
        activity.findViewById(R.id.resend_btn).performClick();
        // Waits for exactly one toast, because the failure arrives asynchronously.
        Host.waitFor("the answer", () -> ShadowToast.shownToastCount() == 1);
        assertEquals("Invalid passcode", ShadowToast.getTextOfLatestToast());
        assertFalse(Host.prefs().contains("create_passcode"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDifferentConfirmationClearsTheBoxes() {
        PasscodeActivity activity = Robolectric.setupActivity(PasscodeActivity.class);
        type(activity, "4821");
        // A mismatch is detected locally, so the toast is already there once type() has idled the
        // looper.
        type(activity, "4822");
        assertEquals("Invalid Passcode.\n Re-enter Passcode", ShadowToast.getTextOfLatestToast());
        assertEquals("", boxes(activity));
        assertFalse(activity.findViewById(R.id.resend_btn).isEnabled());
    }

    /**
     * Seeds the prefs a created passcode leaves (code 4821) before the lock screen is built.
     */
    private EnterPasscode lockScreen() {
        Host.prefs().edit().putString("create_passcode", "true").putString("passcode", "4821").commit();
        return Robolectric.setupActivity(EnterPasscode.class);
    }

    @Test
    public void theRightCodeUnlocks() {
        EnterPasscode activity = lockScreen();
        type(activity, "4821");
        // resend_btn acts as done here too. Unlocking is checked against the prefs only, so the
        // activity finishes without waiting.
        activity.findViewById(R.id.resend_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongOrShortCodeToasts() {
        EnterPasscode activity = lockScreen();
        // Three digits are too short. The added "0" then makes 4820, which is wrong, so a second
        // toast appears.
        type(activity, "482");
        activity.findViewById(R.id.resend_btn).performClick();
        assertEquals("Invalid Passcode", ShadowToast.getTextOfLatestToast());
        type(activity, "0");
        activity.findViewById(R.id.resend_btn).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void deleteClearsTheLastBox() {
        EnterPasscode activity = lockScreen();
        // Trace: "48", then delete gives "4", then "21" gives "421". Three deletes empty the
        // boxes, "4829" and one delete leave "482", and "1" completes 4821, which unlocks.
        type(activity, "48");
        activity.findViewById(R.id.del_btn).performClick();
        type(activity, "21");
        assertEquals("421", boxes(activity));
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.del_btn).performClick();
        }
        type(activity, "4829");
        activity.findViewById(R.id.del_btn).performClick();
        assertEquals("482", boxes(activity));
        type(activity, "1");
        activity.findViewById(R.id.resend_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forgotGoesBackToSignIn() {
        EnterPasscode activity = lockScreen();
        // The forgot link drops create_passcode, so a later launch shows sign-in again.
        activity.findViewById(R.id.forgot_txt).performClick();
        assertFalse(Host.prefs().contains("create_passcode"));
        assertTrue(activity.isFinishing());
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
