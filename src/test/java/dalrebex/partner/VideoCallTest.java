package dalrebex.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dalrebex.partner.Activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    @Rule
    public final Host.Session session = new Host.Session();



    @Test
    public void theDashboardSignsTheEmployeeUpForVideoCalls() {
        Host.signedIn(session.backend, "asha@partner.test");
        Robolectric.setupActivity(MainActivity.class);
        Host.waitFor("the video-call client", () -> "true".equals(Host.prefs().getString("SinchReg", "")));
    }

    @Test
    public void withNoUserRegistrationFails() {
        Robolectric.setupActivity(MainActivity.class);
        Host.waitFor("the toast", () -> ShadowToast.showedToast("Registration failed!"));
        assertFalse(Host.prefs().contains("SinchReg"));
    }
}
