/*
 * Static access to the player's settings through one shared SharedPreferences reference, set by
 * loadSettings and set again by saveSettings. Every getter goes through prefs(), so each fails
 * with a NullPointerException until loadSettings has run. Numbers are stored as text and parsed by
 * getInt, which falls back to its default when the text is missing or not a number. A few setters
 * write back directly, some with commit and one with apply.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebSettings;

import java.util.NoSuchElementException;

/**
 * The player's settings, held in the default SharedPreferences (defaults in res/xml/preferences.xml).
 * Each getter reads the preference at the time it is called.
 */
public class AppSettings {
  /**
   * The values getDisplayMode returns from the actionBarMode preference, with MODE_SHOWN as the
   * default.
   */
  public static final int MODE_SHOWN = 0;
  public static final int MODE_HIDDEN = 1;
  public static final int MODE_ACTION_INTENT = 2;

  private static SharedPreferences preferences;

  /**
   * Keeps the preferences that every getter reads.
   */
  public static void loadSettings(SharedPreferences sharedPreferences, Context context) {
    preferences = sharedPreferences;
  }

  /**
   * Writes the preferences out and reads them again from now on.
   */
  public static void saveSettings(SharedPreferences sharedPreferences, Context context, boolean commit) {
    if (commit) {
      sharedPreferences.edit().commit();
    }
    // Pointing the getters at these preferences is what makes values a caller has just stored
    // visible through them.
    loadSettings(sharedPreferences, context);
  }

  private static SharedPreferences prefs() {
    return preferences;
  }

  private static String getString(String key, String defaultValue) {
    String value = prefs().getString(key, defaultValue);
    // A null from the preferences is replaced by the default, so a non-null default always yields
    // a non-null result.
    return value == null ? defaultValue : value;
  }

  private static int getInt(String key, int defaultValue) {
    try {
      // Example: a stored "  45 " trims to 45, while "abc" or "" throws NumberFormatException and
      // returns the default. With nothing stored, the default's own text is parsed back to the
      // default.
      return Integer.parseInt(getString(key, "" + defaultValue).trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  private static boolean getBoolean(String key, boolean defaultValue) {
    return prefs().getBoolean(key, defaultValue);
  }

  public static String getDeviceId() {
    return getString("hardwareKey", "");
  }

  public static void setDeviceId(Context context, String deviceId) {
    // commit writes synchronously, so the new id is stored by the time this returns.
    // recordScreenShot below uses apply, which writes in the background.
    prefs().edit().putString("hardwareKey", deviceId).commit();
  }

  public static String getCmsAddress() {
    return getString("serverAddress", "");
  }

  /**
   * The licence server's address (empty until one is set).
   */
  public static String getLicenceServerAddress() {
    return getString("licenceServerAddress", "");
  }

  /**
   * The CMS address as a base URL that ends in a slash.
   */
  public static String getCmsUrl() {
    String address = getCmsAddress();
    // Example: "host/cms" becomes "host/cms/", and an address already ending in a slash is kept,
    // so paths can be appended directly.
    return address.endsWith("/") ? address : address + "/";
  }

  public static String getServerKey() {
    return getString("serverKey", "");
  }

  public static String getDisplayName() {
    return getString("displayName", "");
  }

  /**
   * Seconds between collections from the CMS.
   */
  public static int getCollectInterval() {
    // Five minutes by default.
    return getInt("collectInterval", 300);
  }

  public static boolean isXmdsEnabled() {
    return getBoolean("xmdsEnabled", true);
  }

  public static boolean isXmrEnabled() {
    return getBoolean("xmrEnabled", true);
  }

  public static String getXmrAddress() {
    return getString("xmrNetworkAddress", "");
  }

  public static String getXmrChannel() {
    return getString("xmrChannel", "");
  }

  public static int getWebPort() {
    return getInt("webServerPort", 9696);
  }

  /**
   * The path the local web server serves under, with a slash at each end.
   */
  public static String getWebPrefix() {
    String prefix = getString("webPrefix", "/");
    // Adds a slash only where one is missing: "player" and "/player" both become "/player/", and
    // the default "/" stays "/".
    return (prefix.startsWith("/") ? "" : "/") + prefix + (prefix.endsWith("/") ? "" : "/");
  }

  /**
   * The URL under which the local web server serves the library.
   */
  public static String getCacheUrlPrefix() {
    return "http://localhost:" + getWebPort() + getWebPrefix();
  }

  public static int getScreenShotInterval() {
    return getInt("screenShotInterval", 0);
  }

  public static String getScreenShotCommand() {
    return getString("screenShotIntent", "");
  }

  public static void recordScreenShot(Context context) {
    // Stores the current wall-clock time in milliseconds.
    prefs().edit().putLong("lastScreenShot", System.currentTimeMillis()).apply();
  }

  public static String getDimensions() {
    return getString("screenDimensions", "");
  }

  public static boolean isAdspaceEnabled() {
    return getBoolean("adspaceEnabled", false);
  }

  /**
   * The ad exchange's base URL.
   */
  public static String getAdspaceExchangeUrl() {
    return getString("adspaceExchangeUrl", "");
  }

  /**
   * The command line of a command the CMS configured, by its code.
   *
   * @throws NoSuchElementException for an unknown code
   */
  public static String getCommand(String code) {
    // Each command is stored under its own key, "command_" followed by the code. A missing key is
    // the only case that throws here.
    String command = prefs().getString("command_" + code, null);
    if (command == null) {
      throw new NoSuchElementException("Unknown command: " + code);
    }
    return command;
  }

  public static boolean validateCurrentLayout() {
    return getBoolean("validateCurrentLayout", false);
  }

  public static String getBackgroundOverride() {
    return getString("splashScreenReplacement", "");
  }

  public static boolean isLocationEnabled() {
    return getBoolean("locationEnabled", false);
  }

  public static boolean isLocationTrackingEnabled() {
    return getBoolean("locationTrackingEnabled", false);
  }

  /**
   * Whether every location provider the device lists is used, enabled or not.
   */
  public static boolean useAllLocationProviders() {
    return getBoolean("useAllLocationProviders", false);
  }

  public static boolean isRegionLimited() {
    // A maxRegions of 0 (the default) or below means no limit.
    return getMaxRegions() > 0;
  }

  public static int getMaxRegions() {
    return getInt("maxRegions", 0);
  }

  public static int getOrientation() {
    // Read through getInt like any other number, so text that is not a number gives
    // SCREEN_ORIENTATION_UNSPECIFIED.
    return getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  public static int getDisplayMode() {
    return getInt("actionBarMode", MODE_SHOWN);
  }

  public static boolean isImmersive() {
    return getBoolean("immersive", true);
  }

  public static boolean isActionIntentEnabled() {
    // Counts as enabled whenever actionBarIntent holds any text; getActionIntent uses that text as
    // the Intent's action.
    return !getString("actionBarIntent", "").isEmpty();
  }

  public static Intent getActionIntent() {
    return new Intent(getString("actionBarIntent", ""));
  }

  public static int getHideDelaySeconds() {
    return getInt("actionBarDisplayDuration", 30);
  }

  public static boolean isAuditEnabled() {
    return getBoolean("auditEnabled", false);
  }

  public static boolean isLoggingEnabled() {
    return getBoolean("loggingEnabled", true);
  }

  public static String getStatsAggregationLevel() {
    return getString("aggregationLevel", "individual");
  }

  public static void logError(String message) {
    // Concatenating with "" turns a null message into the text "null" before it reaches Log.e.
    Log.e("AppSettings", "" + message);
  }

  public static boolean isFaultReportingEnabled() {
    return getBoolean("reportFaults", true);
  }

  public static boolean isExoPlayerEnabled() {
    return getBoolean("exoPlayerEnabled", true);
  }

  public static boolean useSurfaceView() {
    return getBoolean("useSurfaceView", false);
  }

  public static boolean useMultipleDecoders() {
    return getBoolean("useMultipleDecoders", false);
  }

  public static boolean useStandardVideoView() {
    return getBoolean("useStandardVideoView", false);
  }

  public static boolean isWebCacheEnabled() {
    return getBoolean("webCacheEnabled", true);
  }

  public static int getHardwareAccelerationMode() {
    return getInt("hardwareAccelerateWebViewMode", 2);
  }

  public static WebSettings.PluginState getPluginState() {
    try {
      // valueOf needs an exact enum constant name, such as "ON" or "OFF". Anything else, including
      // another letter case, falls back to OFF.
      return WebSettings.PluginState.valueOf(getString("webViewPluginState", "OFF"));
    } catch (IllegalArgumentException e) {
      return WebSettings.PluginState.OFF;
    }
  }
}
