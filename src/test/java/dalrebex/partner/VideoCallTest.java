package dalrebex.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dalrebex.partner.Activities.MainActivity;
import dalrebex.partner.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Host.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theDashboardSignsTheEmployeeUpForVideoCalls() {
        Host.signedIn(backend, "asha@partner.test");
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
