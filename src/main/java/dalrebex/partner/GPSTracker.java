/*
 * Reads the newest last-known fix from the network and GPS providers each time getLocation runs,
 * which happens once in the constructor. No updates are requested, so the stored location changes
 * only on another getLocation call. The settings alert records whether it is showing in a static
 * flag on MainActivity.
 */
package dalrebex.partner;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import dalrebex.partner.Activities.MainActivity;

/**
 * The device's latest known location. canGetLocation is false when no location provider is
 * enabled or the location permission is missing.
 */
public class GPSTracker {

    private final Context mContext;
    private boolean canGetLocation = false;
    private Location location;

    public GPSTracker(Context context) {
        mContext = context;
        getLocation();
    }

    public Location getLocation() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Either fine or coarse permission is enough; without one, getLastKnownLocation is never
        // called.
        boolean permitted = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Reset on every call, so canGetLocation reflects the current state rather than an earlier
        // one.
        canGetLocation = false;
        if (locationManager == null || !permitted) {
            // Returns the location from an earlier call unchanged, which may be null.
            return location;
        }
        // canGetLocation becomes true if at least one of the two providers is enabled, even when
        // that provider has no fix.
        for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                Location last = locationManager.getLastKnownLocation(provider);
                // The fix with the later getTime wins. For example, a network fix taken 10 s ago
                // beats a GPS fix taken 60 s ago, and a location kept from an earlier call is
                // replaced only by a newer one.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
        return location;
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        // Returns 0 when no fix is held; the same applies to getLongitude.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }

    /**
     * Asks the user to turn location on; Settings opens the location settings. While the alert is
     * shown MainActivity.gpsAlertVisible is true, so the dashboard does not stack a second one.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("GPS settings");
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on any dismissal, whether by Settings, Cancel or Back, so the flag is
                // always cleared.
                MainActivity.gpsAlertVisible = false;
            }
        });
        alertDialog.show();
        // Set after show(), so the dashboard can check the flag to avoid stacking a second alert.
        MainActivity.gpsAlertVisible = true;
    }
}
