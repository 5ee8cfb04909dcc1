/*
 * Starts location tracking for a started PageController through its ClientNotification listener.
 * It resets the shared static availability flag, gets the LocationManager and decides which of the
 * passive, network and gps providers count as enabled. Next it registers the listener with each
 * usable provider and seeds the location from the last known fix. Each provider registration and
 * the seeding step has its own try block, so a failure in one is logged and the others are still
 * attempted.
 */
package app.display;

import android.location.LocationManager;

import app.log.Logger;
import cms.task.DeviceInfo;

public final class GeoStartTask implements Runnable {
    public final PageController controller;

    public GeoStartTask(PageController pageController) {
        this.controller = pageController;
    }

    @Override
    public final void run() {
        PageController pageController = this.controller;
        // Does nothing unless the controller has been started.
        if (pageController.started) {
            ClientNotification provider = pageController.locationListener;
            provider.getClass();
            // The flag is static, so clearing it affects every reader. For example,
            // LayoutRegion.isInGeoFence returns false for geo-aware regions while the flag is
            // false.
            ClientNotification.locationAvailable = false;
            // A missing location feature only logs a warning, and registration is still attempted.
            if (!provider.context.getPackageManager().hasSystemFeature("android.hardware.location")) {
                Logger.tag("XFA:GeoManager").warn("Location Feature not enabled on this device - we will try but may not succeed.");
            }
            provider.locationManager = (LocationManager) provider.context.getSystemService("location");

            // With useAllProviders, a provider counts as enabled if the manager lists it at all,
            // even when it is switched off. Otherwise the manager's current enabled state decides.
            if (DeviceInfo.useAllProviders()) {
                provider.passiveEnabled = false;
                provider.networkEnabled = false;
                provider.gpsEnabled = false;
                for (String name : provider.locationManager.getAllProviders()) {
                    if (name.equals("passive")) {
                        provider.passiveEnabled = true;
                    } else if (name.equals("network")) {
                        provider.networkEnabled = true;
                    } else if (name.equals("gps")) {
                        provider.gpsEnabled = true;
                    }
                }
            } else {
                provider.passiveEnabled = provider.locationManager.isProviderEnabled("passive");
                provider.networkEnabled = provider.locationManager.isProviderEnabled("network");
                provider.gpsEnabled = provider.locationManager.isProviderEnabled("gps");
            }
            // Passive updates are a fallback, requested only when neither network nor gps is
            // enabled. In every other case this branch logs the warning.
            if (!provider.networkEnabled && !provider.gpsEnabled && provider.passiveEnabled) {
                try {
                    // Asks for updates at most every 2000 ms or 45 metres of movement, delivered
                    // to this listener. A missing permission is logged and does not stop the other
                    // providers.
                    provider.locationManager.requestLocationUpdates("passive", 2000L, 45.0F, provider);
                } catch (SecurityException e) {
                    Logger.tag("XFA:GeoManager").error("Security exception with passive provider");
                }
            } else {
                Logger.tag("XFA:GeoManager").warn("Passive provider not enabled on this device.");
            }
            if (provider.networkEnabled) {
                try {
                    provider.locationManager.requestLocationUpdates("network", 2000L, 45.0F, provider);
                } catch (SecurityException e) {
                    Logger.tag("XFA:GeoManager").error("Security exception with network provider");
                }
            } else {
                Logger.tag("XFA:GeoManager").warn("Network provider not enabled on this device.");
            }
            if (provider.gpsEnabled) {
                try {
                    provider.locationManager.requestLocationUpdates("gps", 2000L, 45.0F, provider);
                } catch (SecurityException e) {
                    Logger.tag("XFA:GeoManager").error("Security exception with gps provider");
                }
            } else {
                Logger.tag("XFA:GeoManager").warn("GPS provider not enabled on this device.");
            }
            try {
                // Seeds the location from the last known fix at once. Any exception is logged so
                // that start still completes.
                provider.updateLocation(provider.findLastLocation());
            } catch (Exception e) {
                Logger.tag("XFA:GeoManager").error("start: exception getting initial location. e = %s", e.getMessage());
            }
        }
    }
}
