/*
 * Prepares a local video for ExoPlayer playback: initialise decodes the uri option as UTF-8 into
 * uri and marks the media prepared, and isLoaded reports ready only when it is prepared and no
 * fault is active for the undecoded uri option.
 */
package app.player.media;

import android.net.Uri;

import h.a.a.faults.FaultManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ExoLocalVideoMedia extends ExoPlayerMedia {
    public final String logTag = "XFA:ExoLocalVideo";

    @Override
    public void initialise() {
        super.initialise();

        try {
            uri = Uri.parse(URLDecoder.decode(options.getValue("uri"), "UTF-8"));
            setPaused(true);
        } catch (UnsupportedEncodingException e) {
            // Leaving the media unpaused makes isLoaded return false.
            setPaused(false);
        }
    }

    @Override
    public boolean isLoaded() {
        if (!isPaused()) {
            return false;
        }

        // Check that the url hasn't had a fault linked to it.
        return !FaultManager.isFaultActive(options.getValue("uri"));
    }
}
