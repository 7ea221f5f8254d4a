package dalrebex.partner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.squareup.picasso.PicassoProvider;

import dalrebex.partner.Activities.MainActivity;
import dalrebex.partner.Services.SinchService;
import dalrebex.partner.backend.Backend;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part that Robolectric leaves out (content providers, service binding), the backend
 * stand-in, and waiting for what arrives on the main looper.
 */
public final class Host {

    private Host() {
    }

    /** A test's backend stand-in, with the host's part done: started before each test, stopped after it. */
    public static class Session extends ExternalResource {
        public Backend backend;

        @Override
        protected void before() throws Exception {
            backend = start();
        }

        @Override
        protected void after() {
            backend.stop();
        }
    }

    /** Starts the backend stand-in, points the app at it and does what the device would. */
    public static Backend start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Backend backend = Backend.start().pointAppAtIt();
        Robolectric.setupContentProvider(PicassoProvider.class, "dalrebex.partner.com.squareup.picasso");
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app);
        }
        IBinder binder = Robolectric.setupService(SinchService.class).onBind(new Intent(app, SinchService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SinchService.class), binder);
        MainActivity.gpsAlertVisible = false;
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", NetworkInfo.State.CONNECTED);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", NetworkInfo.State.DISCONNECTED));
        connectivity.setActiveNetworkInfo(wifi);
        return backend;
    }

    /** A network as the device reports it, with its type name. */
    static NetworkInfo network(int type, String typeName, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, state);
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("IVY_Employee", Context.MODE_PRIVATE);
    }

    /** Stores a seed employee as sign-in does. */
    public static void signedIn(Backend backend, String email) {
        JsonObject employee = backend.employee("email", email);
        prefs().edit()
                .putString("userID", employee.get("id").getAsString())
                .putString("name", employee.get("name").getAsString())
                .putString("email", employee.get("email").getAsString())
                .putString("passwrd", employee.get("password").getAsString())
                .putString("imageURL", employee.get("image").getAsString())
                .putString("phoneNumber", employee.get("phone_number").getAsString())
                .putString("status", employee.get("online_status").getAsString())
                .putString("isdoctor", employee.get("isdoctor").getAsString())
                .putString("subatID", employee.get("subcatid").getAsString())
                .commit();
    }

    /** What the Firebase stand-in holds at the path (a Map for an inner node). */
    public static Object firebase(String path) {
        Object[] value = new Object[1];
        boolean[] read = new boolean[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(path, () -> read[0]);
        return value[0];
    }

    /** Volley's network threads now running: four for each request queue started. */
    public static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, 10000, condition);
    }

    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
