/*
 * Keeps a location listener registered with the network and GPS providers and mirrors the newest
 * fix into the Firebase Realtime Database as each one arrives. The fix and the application context
 * sit in static fields, so UpdateLocationArr can be called without a service instance. It writes
 * nothing until the service has been created and a fix is known. onStartCommand seeds the fix from
 * GPSTracker and writes once. onLocationChanged writes again for every later fix, and onDestroy
 * unregisters the listener.
 */
package dalrebex.partner.Services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import dalrebex.partner.Activities.MainActivity;
import dalrebex.partner.GPSTracker;

/**
 * Runs while the employee is online: writes the current location to Firebase
 * Location/&lt;userID&gt; {currentLoc "lat,lng", speed, empStatus, timestamp} on every location update
 * (at most every UPDATE_INTERVAL). A foreground service on O and later.
 */
public class LocationUpdateService extends Service implements LocationListener {

    /**
     * Public and mutable: whatever value it holds at the time is written as empStatus by the next
     * UpdateLocationArr call.
     */
    public static String empStatus = "ONLINE";
    /**
     * Minimum time between updates requested from each provider, in milliseconds: 30 × 1000 =
     * 30000, that is 30 s.
     */
    static final long UPDATE_INTERVAL = 30 * 1000;
    private static final int NOTIFICATION_ID = 7;
    private static final String CHANNEL_ID = "location_updates";

    private static Context appContext;
    /**
     * Stays null until GPSTracker or a provider supplies a fix, and while it is null every write
     * is skipped.
     */
    private static Location lastLocation;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // A service started with startForegroundService on O and later must call startForeground
        // shortly after starting, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW));
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                    .setContentTitle("You are online")
                    .setContentText("Your location is shared while you are online")
                    .build();
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GPSTracker gpsTracker = new GPSTracker(this);
        if (gpsTracker.canGetLocation()) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Each enabled provider is registered, so fixes can arrive from both and each one
            // triggers a write. A disabled provider is skipped rather than waited for.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // A minimum distance of 0 means only the time interval throttles updates.
                    locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, 0, this);
                }
            }
            // Seeds lastLocation at once so the first write need not wait for a fresh fix. A null
            // result keeps any older fix.
            Location known = gpsTracker.getLocation();
            if (known != null) {
                lastLocation = known;
            }
        }
        // Runs even when location is unavailable. With no fix yet, UpdateLocationArr returns
        // without writing.
        UpdateLocationArr();
        // START_STICKY lets the system recreate the service after killing it. The recreated
        // service gets a null intent, which onStartCommand never reads.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        UpdateLocationArr();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Writes the latest location with the current empStatus once.
     */
    public static void UpdateLocationArr() {
        // Only a created service sets these statics, so a call before onCreate or before the first
        // fix writes nothing.
        if (appContext == null || lastLocation == null) {
            return;
        }
        // The userID from the IVY_Employee preferences picks the child node under Location.
        String userID = appContext.getSharedPreferences("IVY_Employee", MODE_PRIVATE).getString("userID", "");
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Location").child(userID);
        // Stored as one string: latitude 28.61 and longitude 77.2 give "28.61,77.2".
        databaseReference.child("currentLoc").setValue("" + lastLocation.getLatitude() + "," + lastLocation.getLongitude());
        // These are four separate setValue calls, so a reader may briefly see a new position
        // beside the old status or timestamp.
        databaseReference.child("speed").setValue(lastLocation.getSpeed());
        databaseReference.child("empStatus").setValue(empStatus);
        databaseReference.child("timestamp").setValue(MainActivity.getCurrentTimeStamp());
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
