/*
 * Rebuilds an ExoPlayer MediaItem.LocalConfiguration from a Bundle. Missing nested DRM or ads
 * bundles become null, and missing stream-key or subtitle lists become empty ImmutableLists. The
 * URI is the only required field. It also maps small integer command codes to their names.
 */
package app.display;

import android.net.Uri;
import android.os.Bundle;

import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.util.BundleableUtil;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Objects;

public final class SettingsHelper implements Bundleable.Creator {
    @Override
    public Bundleable fromBundle(Bundle bundle) {
        // getBundle returns null for an absent key, and null is passed on as "no DRM
        // configuration" rather than being rebuilt.
        final Bundle drmBundle = bundle.getBundle(MediaItem.LocalConfiguration.FIELD_DRM_CONFIGURATION);
        final MediaItem.DrmConfiguration drmConfiguration = (drmBundle == null) ? null : MediaItem.DrmConfiguration.CREATOR.fromBundle(drmBundle);
        final Bundle adsBundle = bundle.getBundle(MediaItem.LocalConfiguration.FIELD_ADS_CONFIGURATION);
        final MediaItem.AdsConfiguration adsConfiguration = (adsBundle != null) ? MediaItem.AdsConfiguration.CREATOR.fromBundle(adsBundle) : null;
        // Stream keys are a list of bundles, and BundleItemCreator converts each entry.
        final ArrayList parcelableArrayList = bundle.getParcelableArrayList(MediaItem.LocalConfiguration.FIELD_STREAM_KEYS);
        ImmutableList itemList;
        if (parcelableArrayList == null) {
            itemList = ImmutableList.of();
        }
        else {
            itemList = BundleableUtil.fromBundleList(new BundleItemCreator(), parcelableArrayList);
        }
        final ArrayList subtitleBundles = bundle.getParcelableArrayList(MediaItem.LocalConfiguration.FIELD_SUBTITLE_CONFIGURATION);
        ImmutableList subtitleConfigurations;
        if (subtitleBundles == null) {
            subtitleConfigurations = ImmutableList.of();
        }
        else {
            // Subtitle entries are rebuilt with the library's own SubtitleConfiguration creator.
            subtitleConfigurations = BundleableUtil.fromBundleList(MediaItem.SubtitleConfiguration.CREATOR, subtitleBundles);
        }
        // Objects.requireNonNull throws NullPointerException when the URI is absent. The MIME type
        // and the custom cache key come from getString and are null when absent. The last
        // constructor argument is passed as null.
        return new MediaItem.LocalConfiguration(Objects.requireNonNull((Uri) bundle.getParcelable(MediaItem.LocalConfiguration.FIELD_URI)), bundle.getString(MediaItem.LocalConfiguration.FIELD_MIME_TYPE), drmConfiguration, adsConfiguration, itemList, bundle.getString(MediaItem.LocalConfiguration.FIELD_CUSTOM_CACHE_KEY), subtitleConfigurations, null);
    }

    // Name of a command type code.
    public static String stateName(int n) {
        // Codes 1 to 19 each map to one fixed name, for example 12 gives "TERM". Any other value,
        // including 0 or a negative one, falls through to the four-letter string "null", not to a
        // null reference.
        if (n == 1) {
            return "STOP";
        }
        if (n == 2) {
            return "PLUG";
        }
        if (n == 3) {
            return "OWN";
        }
        if (n == 4) {
            return "ATTACH";
        }
        if (n == 5) {
            return "BIND";
        }
        if (n == 6) {
            return "ACTIVATE_READ";
        }
        if (n == 7) {
            return "ACTIVATE_WRITE";
        }
        if (n == 8) {
            return "HICCUP";
        }
        if (n == 9) {
            return "PIPE_TERM";
        }
        if (n == 10) {
            return "PIPE_TERM_ACK";
        }
        if (n == 11) {
            return "TERM_REQ";
        }
        if (n == 12) {
            return "TERM";
        }
        if (n == 13) {
            return "TERM_ACK";
        }
        if (n == 14) {
            return "REAP";
        }
        if (n == 15) {
            return "REAP_ACK";
        }
        if (n == 16) {
            return "REAPED";
        }
        if (n == 17) {
            return "INPROC_CONNECTED";
        }
        if (n == 18) {
            return "DONE";
        }
        if (n == 19) {
            return "CANCEL";
        }
        return "null";
    }

}
