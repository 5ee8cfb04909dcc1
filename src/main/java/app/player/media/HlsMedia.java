package app.player.media;

import android.net.Uri;

import h.a.a.faults.FaultManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HlsMedia extends ExoPlayerMedia {
    public final String logTag = "XFA:Hls";

    public HlsMedia() {
    }

    @Override
    public void initialise() {
        // The base initialise applies full screen bounds before the uri is parsed.
        super.initialise();

        try {
            // this method calls setPaused(true) if uri is successfully parsed
            uri = Uri.parse(URLDecoder.decode(options.getValue("uri"), "UTF-8"));

            setPaused(true);
        } catch (UnsupportedEncodingException e) {
            setPaused(false);
        }
    }

    @Override
    public boolean isLoaded() {
        // If we have loaded AND we have no faults - consider it loaded.
        if (!isPaused()) {
            return false;
        }

        // Keyed by the uri option, matching the fault that ExoPlayerMedia records for display
        // errors.
        return !FaultManager.isFaultActive(options.getValue("uri"));
    }
}
