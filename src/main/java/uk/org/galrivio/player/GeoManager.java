/*
 * Picks location providers, registers this object with LocationManager for their updates, and
 * seeds the shared location from the newest last-known fix. start chooses the providers and stop
 * unregisters them. Each fix lands in two static volatile fields, so the static getters serve any
 * thread without needing a GeoManager instance. notifyCms is not called here; whoever calls it
 * decides when the CMS hears the location.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import h.a.a.faults.Logger;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.LocationRequest;

/**
 * Tracks the device location through Android's LocationManager, for geo-fenced schedule items,
 * ads and impressions, and tells the CMS where the display is.
 */
public class GeoManager implements LocationListener {
    private static final String TAG = "XFA:GeoManager";

    /**
     * Shared by every instance and only ever set to a non-null fix. start clears the availability
     * flag but leaves the previous location in place.
     */
    private static volatile Location location;
    private static volatile boolean locationAvailable = false;

    private final Context context;
    private LocationManager locationManager;
    private boolean passiveEnabled;
    private boolean networkEnabled;
    private boolean gpsEnabled;

    public GeoManager(Context context) {
        this.context = context;
    }

    public static boolean isLocationAvailable() {
        return locationAvailable;
    }

    /**
     * Same answer as isLocationAvailable, under another name.
     */
    public static boolean isLocationKnown() {
        return isLocationAvailable();
    }

    public static boolean hasLocation() {
        return isLocationAvailable();
    }

    public static Location getLocation() {
        return location;
    }

    /**
     * Same value as getLocation; schedule checks get no separate fix.
     */
    public static Location getScheduleLocation() {
        return getLocation();
    }

    public void start() {
        locationAvailable = false;
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            Logger.tag(TAG).warn("Location Feature not enabled on this device - we will try but may not succeed.");
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // In this mode a provider counts if the device has it at all, enabled or not; otherwise
        // only enabled providers count.
        if (AppSettings.useAllLocationProviders()) {
            passiveEnabled = false;
            networkEnabled = false;
            gpsEnabled = false;
            for (String name : locationManager.getAllProviders()) {
                if (name.equals(LocationManager.PASSIVE_PROVIDER)) {
                    passiveEnabled = true;
                } else if (name.equals(LocationManager.NETWORK_PROVIDER)) {
                    networkEnabled = true;
                } else if (name.equals(LocationManager.GPS_PROVIDER)) {
                    gpsEnabled = true;
                }
            }
        } else {
            passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        // The passive provider is used only when neither network nor GPS counts as usable.
        if (!networkEnabled && !gpsEnabled && passiveEnabled) {
            try {
                // At most one update every 2000 ms, and only after moving 45 metres. This overload
                // needs the calling thread to have a Looper, and updates arrive on that thread.
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 2000L, 45.0F, this);
            } catch (SecurityException e) {
                Logger.tag(TAG).error("Security exception with passive provider");
            }
        } else {
            Logger.tag(TAG).warn("Passive provider not enabled on this device.");
        }
        if (networkEnabled) {
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000L, 45.0F, this);
            } catch (SecurityException e) {
                Logger.tag(TAG).error("Security exception with network provider");
            }
        } else {
            Logger.tag(TAG).warn("Network provider not enabled on this device.");
        }
        if (gpsEnabled) {
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 45.0F, this);
            } catch (SecurityException e) {
                Logger.tag(TAG).error("Security exception with gps provider");
            }
        } else {
            Logger.tag(TAG).warn("GPS provider not enabled on this device.");
        }
        try {
            // Gives a location before the first live fix; if this fails, the registrations made
            // above stay in place.
            updateLocation(findLastLocation());
        } catch (Exception e) {
            Logger.tag(TAG).error("start: exception getting initial location. e = %s", e.getMessage());
        }
    }

    public void stop() {
        // Guards a stop without an earlier start, when the manager is still null.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * The newest last known location of the enabled providers, or null.
     */
    public Location findLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Only enabled providers are asked here, whatever the all-providers setting says.
        for (String provider : manager.getProviders(true)) {
            try {
                Location last = manager.getLastKnownLocation(provider);
                // The latest fix wins: fixes timed 1000 and 5000 give the 5000 one.
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
            } catch (SecurityException e) {
                Logger.tag(TAG).error("findLastLocation: no permission for %s", provider);
            }
        }
        return best;
    }

    /**
     * Sends the location to the CMS as its latitude and longitude status (nothing when it is null).
     */
    public void notifyCms(Location location) {
        if (location != null) {
            // Latitude and longitude go to the CMS as two separate submissions.
            ErrorReporter.submit(new LocationRequest(context, "latitude", String.valueOf(location.getLatitude())));
            ErrorReporter.submit(new LocationRequest(context, "longitude", String.valueOf(location.getLongitude())));
        }
    }

    private void updateLocation(Location newLocation) {
        // A null fix, such as no last-known location, keeps the previous one and the flag as they
        // are.
        if (newLocation != null) {
            location = newLocation;
            locationAvailable = true;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        updateLocation(location);
    }

    /**
     * Provider status and on/off changes are ignored; the provider set stays as start chose it
     * until start runs again.
     */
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
