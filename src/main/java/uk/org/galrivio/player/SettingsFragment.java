/*
 * Sets up the player's settings screen, fills the storage-location list from internal storage and
 * every mounted, writable external files directory, and lets the user pick a replacement splash
 * image that is copied into app storage. Slow work runs in EventBus handlers, whose method names
 * choose the thread: onEventAsync handlers check for root and for the LetsEncrypt root CA,
 * onEventBackgroundThread handlers submit storage and library tasks or move library files, and
 * onEventMainThread handlers write the results into preference summaries.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import app.database.LogEntry;
import de.greenrobot.event.EventBus;
import eu.chainfire.libsuperuser.Shell;
import h.a.a.faults.Logger;
import signage.player.common.events.LeRootCaCheckEvent;
import signage.player.common.events.LeRootCaStatusEvent;
import signage.player.common.events.MoveLibraryEvent;
import signage.player.common.events.RootCheckEvent;
import signage.player.common.events.RootStatusEvent;
import signage.player.common.events.StorageRefreshEvent;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Builds its screen from an XML resource chosen by XmdsClient.getVersion, then drops every entry
 * whose resource boolean is false. It is registered with EventBus.getDefault() in onCreate and
 * unregistered in onDestroy.
 */
@SuppressWarnings("deprecation")
public final class SettingsFragment extends PreferenceFragment {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister(this) in onDestroy.
        EventBus.getDefault().register(this);
        final Resources resources = this.getResources();
        // A version above 3 loads the v4 layout and skips the licence and CMS pruning. Version 3
        // or lower loads the older layout and prunes those two categories.
        if (XmdsClient.getVersion(this.getActivity().getApplicationContext(), true) > 3) {
            this.addPreferencesFromResource(R.xml.preferences_v4);
        }
        else {
            this.addPreferencesFromResource(R.xml.preferences);
            // The category is looked up so that entries can be removed from their parent group.
            PreferenceCategory preferenceCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat_lic");
            if (!resources.getBoolean(R.bool.prefs_email_address_enabled)) {
                SettingsHelper.removePreference(this, "emailAddress", preferenceCategory);
            } else {
                // The change listener is attached only on the branch that keeps the entry on the
                // screen.
                this.getPreferenceManager().findPreference("emailAddress").setOnPreferenceChangeListener(new EmailAddressChangeListener(this));
            }
            if (!resources.getBoolean(R.bool.prefs_password_enabled)) {
                SettingsHelper.removePreference(this, "settingsPassword", preferenceCategory);
            }
            preferenceCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat_cms");
            if (!resources.getBoolean(R.bool.prefs_display_name_enabled)) {
                SettingsHelper.removePreference(this, "displayName", preferenceCategory);
            } else {
                final EditTextPreference displayNamePreference = (EditTextPreference) this.getPreferenceScreen().findPreference("displayName");
                // An empty or null display name defaults to the device model, such as the value of
                // Build.MODEL.
                if (Strings.isNullOrEmpty(displayNamePreference.getText())) {
                    displayNamePreference.setText(Build.MODEL);
                }
            }
            if (!resources.getBoolean(R.bool.prefs_collection_interval_enabled)) {
                SettingsHelper.removePreference(this, "collectInterval", preferenceCategory);
            } else
                this.getPreferenceManager().findPreference("collectInterval").setOnPreferenceChangeListener(new CollectIntervalChangeListener(this));
            if (!resources.getBoolean(R.bool.prefs_cms_address_enabled)) {
                SettingsHelper.removePreference(this, "serverAddress", preferenceCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_cms_key_enabled)) {
                SettingsHelper.removePreference(this, "serverKey", preferenceCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_cms_hardware_key_enabled)) {
                SettingsHelper.removePreference(this, "hardwareKey", preferenceCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_stats_enabled_enabled)) {
                SettingsHelper.removePreference(this, "statsEnabled", preferenceCategory);
            }
        }
        // This store category is reused for every later removal up to the debug section, including
        // the version-dependent ones.
        final PreferenceCategory preferenceCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat_store");
        if (!resources.getBoolean(R.bool.prefs_external_storage_location_enabled)) {
            SettingsHelper.removePreference(this, "externalStorageLocation", preferenceCategory);
        } else {
            final Context applicationContext = this.getActivity().getApplicationContext();
            // Rebuild the list of writable storage locations
            synchronized (StorageOptions.class) {
                StorageOptions.options.clear();
                final File filesDir = applicationContext.getFilesDir();
                // Internal storage is always added first, so it is option index 0. Its label
                // rounds the free fraction to a whole percent, for example 8 GB free of 32 GB
                // gives 0.25 * 100 = 25, or "25% free.".
                final StorageOption internal = new StorageOption();
                internal.label = "Internal Storage: "
                        + Math.round((double) filesDir.getFreeSpace() / filesDir.getTotalSpace() * 100.0) + "% free.";
                internal.path = filesDir.getAbsolutePath();
                StorageOptions.options.add(internal);
                // getExternalFilesDirs can return null entries for unavailable volumes. An entry
                // is kept only if it is non-null, mounted, a directory and writable, and every
                // other entry is reported as an audit log entry instead.
                for (final File file : applicationContext.getExternalFilesDirs(null)) {
                    if (file != null && Environment.getStorageState(file).equals(Environment.MEDIA_MOUNTED) && file.isDirectory()
                            && file.canWrite()) {
                        final StorageOption external = new StorageOption();
                        // The label removes the app-specific suffix, so
                        // "/storage/sdcard1/Android/data/<package>/files" is shown as
                        // "/storage/sdcard1".
                        external.label = "External Storage " + file.getAbsolutePath()
                                .replace("/Android/data/" + applicationContext.getPackageName() + "/files", "") + ": "
                                + Math.round((double) file.getFreeSpace() / file.getTotalSpace() * 100.0) + "% free.";
                        external.path = file.getAbsolutePath();
                        StorageOptions.options.add(external);
                    } else {
                        ErrorReporter.report(new LogEntry(applicationContext, LogEntry.TYPE_AUDIT, "XFA:StorageOptions",
                                "Ignoring un-writable point: "
                                + (file == null ? "Null location from getExternalFilesDirs()" : file.getAbsolutePath())), true);
                    }
                }
                // update runs while the lock is still held, right after the list has been rebuilt.
                StorageOptions.update(applicationContext);
            }
            final ListPreference listPreference = (ListPreference) this.getPreferenceScreen().findPreference("externalStorageLocation");
            // Labels and paths are copied in the same index order, so the entry at index i
            // displays the label of the path stored at index i.
            final String[] entries = new String[StorageOptions.options.size()];
            for (int i = 0; i < StorageOptions.options.size(); i++) {
                entries[i] = StorageOptions.options.get(i).label;
            }
            listPreference.setEntries(entries);
            final String[] entryValues = new String[StorageOptions.options.size()];
            for (int i = 0; i < StorageOptions.options.size(); i++) {
                entryValues[i] = StorageOptions.options.get(i).path;
            }
            listPreference.setEntryValues(entryValues);
        }
        if (!resources.getBoolean(R.bool.prefs_replace_splash_enabled)) {
            SettingsHelper.removePreference(this, "splashScreenReplacement", preferenceCategory);
        } else
            getPreferenceManager().findPreference("splashScreenReplacement").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public final boolean onPreferenceClick(final Preference preference) {
                    final Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    SettingsFragment.this.startActivityForResult(Intent.createChooser(intent, "Select Image"), 1);
                    return true;
                }
            });
        // This check, ">= 4", selects the same versions as the earlier "> 3" check. Version 3 and
        // lower get the extra store-category pruning.
        if (XmdsClient.getVersion(getActivity().getApplicationContext(), true) >= 4) {
            if (!resources.getBoolean(R.bool.prefs_cms_hardware_key_enabled)) {
                SettingsHelper.removePreference(this, "hardwareKey", preferenceCategory);
            }
        }
        else {
            if (!resources.getBoolean(R.bool.prefs_orientation_enabled)) {
                SettingsHelper.removePreference(this, "orientation", preferenceCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_start_on_boot_enabled)) {
                SettingsHelper.removePreference(this, "startOnBoot", preferenceCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_action_bar_mode_enabled)) {
                SettingsHelper.removePreference(this, "actionBarMode", preferenceCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_action_bar_duration_enabled)) {
                SettingsHelper.removePreference(this, "actionBarDisplayDuration", preferenceCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_prefs_screen_dimensions_enabled)) {
                SettingsHelper.removePreference(this, "screenDimensions", preferenceCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_expire_modified_layouts_enabled)) {
                SettingsHelper.removePreference(this, "expireModifiedLayouts", preferenceCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_update_start_time_enabled)) {
                SettingsHelper.removePreference(this, "updateStartWindow", preferenceCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_update_end_time_enabled)) {
                SettingsHelper.removePreference(this, "updateEndWindow", preferenceCategory);
            }
        }
        // The debug-category entries below are pruned for every version.
        final PreferenceCategory debugCategory = (PreferenceCategory) this.getPreferenceScreen().findPreference("pref_cat_debug");
        if (!resources.getBoolean(R.bool.prefs_check_su_enabled)) {
            SettingsHelper.removePreference(this, "checkSu", debugCategory);
        } else
            this.findPreference("checkSu").setOnPreferenceClickListener(new SuCheckClickListener());
        if (!resources.getBoolean(R.bool.prefs_check_lerootca_enabled)) {
            SettingsHelper.removePreference(this, "checkLeRootCa", debugCategory);
        } else
            this.findPreference("checkLeRootCa").setOnPreferenceClickListener(new LeRootCaClickListener());
        if (!resources.getBoolean(R.bool.prefs_install_with_adb_enabled)) {
            SettingsHelper.removePreference(this, "installWithAdb", debugCategory);
        }
        if (!resources.getBoolean(R.bool.prefs_check_datetime_on_start_enabled)) {
            SettingsHelper.removePreference(this, "checkDateTimeOnStart", debugCategory);
        }
        if (!resources.getBoolean(R.bool.prefs_restart_wifi_on_connection_failure_enabled)) {
            SettingsHelper.removePreference(this, "restartWifiOnConnectionFailure", debugCategory);
        }
        // These debug entries are pruned only for version 3 exactly, and every other version keeps
        // them as they were loaded.
        if (XmdsClient.getVersion(this.getActivity().getApplicationContext(), true) == 3) {
            if (!resources.getBoolean(R.bool.prefs_auto_restart_enabled)) {
                SettingsHelper.removePreference(this, "autoRestart", debugCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_start_on_boot_delay_enabled)) {
                SettingsHelper.removePreference(this, "startOnBootDelay", debugCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_debug_blacklist_video_enabled)) {
                SettingsHelper.removePreference(this, "blacklistVideo", debugCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_store_html_on_internal_storage_enabled)) {
                SettingsHelper.removePreference(this, "storeHtmlOnInternal", debugCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_max_log_age_enabled)) {
                SettingsHelper.removePreference(this, "maxLogAge", debugCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_screenshot_intent_enabled)) {
                SettingsHelper.removePreference(this, "screenShotIntent", debugCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_webview_plugin_state_enabled)) {
                SettingsHelper.removePreference(this, "webViewPluginState", debugCategory);
            }
            if (!resources.getBoolean(R.bool.prefs_hardware_accelerate_webview_state_enabled)) {
                SettingsHelper.removePreference(this, "hardwareAccelerateWebViewMode", debugCategory);
            }
        }
    }

    /**
     * Queries the content resolver for the "_data" column and returns its value from the first
     * row, or null when the resolver returns no cursor. The try-with-resources block closes the
     * cursor.
     */
    public final String getPathFromUri(final Uri uri) {
        final Cursor query = this.getActivity().getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
        String path = null;
        if (query != null) {
            try (query) {
                final int columnIndexOrThrow = query.getColumnIndexOrThrow("_data");
                query.moveToFirst();
                path = query.getString(columnIndexOrThrow);
            }
        }
        return path;
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Only request code 1, the splash image chooser, is handled. A result that is not OK, such
        // as a cancel, stores an empty file name and returns.
        if (requestCode == 1) {
            String path;
            try {
                if (resultCode != Activity.RESULT_OK) {
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
                    editor.putString("splashScreenReplacement", "");
                    editor.commit();
                    return;
                }
                final Uri data = intent.getData();
                // The URI's own path is the fallback, replaced by the "_data" column when the
                // resolver supplies one. Any exception here, such as a null intent, ends the
                // method without a log entry.
                path = data.getPath();
                final String pathFromUri = this.getPathFromUri(data);
                if (pathFromUri != null) {
                    path = pathFromUri;
                }
            }
            catch (Exception ex) {
                return;
            }
            try {
                final Context applicationContext = this.getActivity().getApplicationContext();
                final FileManager fileManager = FileManager.getInstance(applicationContext);
                final File file = new File(path);
                final String name = file.getName();
                // The current override is read before the copy, so the previous image can be
                // deleted afterwards.
                final String override = AppSettings.getBackgroundOverride();
                final File target = FileManager.getFile(applicationContext, name);
                Files.copy(file, target);
                // The checksum is saved before the preference names the file. If the copy
                // throws, the preference keeps its old value.
                fileManager.setChecksum(name, FileManager.md5(target));
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
                editor.putString("splashScreenReplacement", name);
                editor.commit();
                // Drop the previous replacement image once the new one is saved. A file with the
                // same name has just been replaced by the copy.
                if (!override.equals("") && !override.equals(name)) {
                    fileManager.removeFile(override);
                }
            }
            catch (Exception ex) {
                // Reporting has its own try, because building the log entry can itself throw, for
                // example when the fragment has no activity, and that failure is dropped.
                try {
                    final LogEntry logEvent = new LogEntry(this.getActivity().getApplicationContext(), "XFA:SettingsFragment", "Unable to save splash screen file");
                    ErrorReporter.report(logEvent, true);
                }
                catch (Exception ignore) {}
            }
        }
    }

    @Override
    public final void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A build flagged is_system_uid reports "sh available" without probing. Otherwise the result
     * of Shell.SU.available() picks the message. onEventMainThread(RootStatusEvent) shows it.
     */
    public void onEventAsync(final RootCheckEvent rootCheckEvent) {
        if (this.getResources().getBoolean(R.bool.is_system_uid)) {
            final RootStatusEvent rootStatusEvent = new RootStatusEvent(this.getString(R.string.pref_sh_available));
            EventBus.getDefault().post(rootStatusEvent);
        }
        else {
            if (Shell.SU.available()) {
                final RootStatusEvent rootStatusEvent = new RootStatusEvent(this.getString(R.string.pref_su_available));
                EventBus.getDefault().post(rootStatusEvent);
            }
            else {
                final RootStatusEvent rootStatusEvent = new RootStatusEvent(this.getString(R.string.pref_su_not_available));
                EventBus.getDefault().post(rootStatusEvent);
            }
        }
    }

    public void onEventBackgroundThread(final StorageRefreshEvent storageRefreshEvent) {
        // StorageTask is submitted before LibraryTask. Both run on ErrorReporter's executor.
        final StorageTask storageTask = new StorageTask(this.getActivity().getApplicationContext());
        ErrorReporter.execute(storageTask);
        final LibraryTask libraryTask = new LibraryTask(this.getActivity().getApplicationContext());
        ErrorReporter.execute(libraryTask);
    }

    /**
     * The NullPointerException catch covers the case where no checkSu entry is on the screen.
     */
    public void onEventMainThread(final RootStatusEvent rootStatusEvent) {
        try {
            this.findPreference("checkSu").setSummary(rootStatusEvent.message);
        }
        catch (NullPointerException ex) {}
    }

    /**
     * Same pattern as above, for the checkLeRootCa entry.
     */
    public void onEventMainThread(final LeRootCaStatusEvent leRootCaStatusEvent) {
        try {
            this.findPreference("checkLeRootCa").setSummary(leRootCaStatusEvent.message);
        }
        catch (NullPointerException ex) {}
    }

    /**
     * Installs the root CA only when it is not already installed. Either way a status message is
     * posted for onEventMainThread. On an exception, the exception's message, which may be null,
     * is posted as the summary.
     */
    public void onEventAsync(final LeRootCaCheckEvent leRootCaCheckEvent) {
        try {
            final LeRootCaInstaller leRootCaInstaller = new LeRootCaInstaller(this.getActivity().getApplicationContext());
            if (!LeRootCaInstaller.isInstalled()) {
                leRootCaInstaller.install();
                EventBus.getDefault().post(new LeRootCaStatusEvent(this.getString(R.string.pref_lerootca_installed)));
            }
            else {
                EventBus.getDefault().post(new LeRootCaStatusEvent(this.getString(R.string.pref_lerootca_available)));
            }
        }
        catch (Exception ex) {
            Logger.forTag("XFA:SettingsFragment").error("Error checking LetsEncrypt Root CA from settings: %s", ex.getMessage());
            EventBus.getDefault().post(new LeRootCaStatusEvent(ex.getMessage()));
        }
    }

    public void onEventBackgroundThread(final MoveLibraryEvent moveLibraryEvent) {
        // Each non-hidden file is copied and then its source is deleted. A file counts as a
        // failure when the copy throws or when delete returns false, and a failed copy leaves the
        // source in place.
        final File[] listFiles = new File(moveLibraryEvent.sourcePath).listFiles(new NonHiddenFileFilter());
        int failures = 0;
        for (final File file : listFiles) {
            final File target = new File(moveLibraryEvent.targetPath, file.getName());
            boolean delete = false;
            try {
                Files.copy(file, target);
                delete = file.delete();
            }
            catch (IOException ex) {}
            if (!delete) {
                ++failures;
            }
        }
        // The first number is the count of files listed, not the count moved. For example, 10
        // files with 2 failures logs "Library move moved 10,2 failures.".
        final LogEntry logEvent = new LogEntry(this.getActivity().getApplicationContext(), LogEntry.TYPE_AUDIT, "setStorageLocation", "Library move moved " + listFiles.length + "," + failures + " failures.");
        ErrorReporter.report(logEvent, true);
    }
}
