package app.player.media;

import android.net.Uri;

import h.a.a.faults.FaultManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LocalVideoElement extends VideoMedia {

    public final String logTag = "XFA:LocalVideo";

    @Override
    public void initialise() {
        super.initialise();

        // Decode the stored uri
        try {
            // The stored uri is URL-encoded, so it is decoded before parsing.
            videoUri = Uri.parse(URLDecoder.decode(options.getValue("uri"), "UTF-8"));
            setPaused(true);
        } catch (UnsupportedEncodingException e) {
            // If decoding fails, the element stays unpaused, so isLoaded reports false.
            setPaused(false);
        }
    }

    @Override
    public boolean isLoaded() {
        if (!isPaused()) {
            // We need to be paused to know anything about this file.
            return false;
        }

        // If nothing has reported the fault, then we will report ready.
        return !FaultManager.isFaultActive(options.getValue("uri"));
    }
}
