/*
 * A started service that asks LocationManager for GPS and network fixes and keeps the newest in a
 * static field, so any code can read it through getLastLocation without binding. The value is null
 * until the first fix and is kept after the service stops.
 */
package sr.pago.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import sr.pago.sdk.utils.Logger;

/**
 * Keeps the last location that LocationManager gives, for the payment metrics.
 */
public class LocationUpdateService extends Service implements LocationListener {

    private static Location lastLocation;

    public static Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            // The minimum interval is 60000 ms and the minimum distance 50 m. If the GPS request
            // throws, the network request in the same try is skipped too.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 50, this);
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 50, this);
        } catch (SecurityException | IllegalArgumentException ex) {
            Logger.logWarning("LocationUpdateService", "No location: " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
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
}
