package app.player.media;

import android.net.Uri;

import java.io.File;

import uk.org.galrivio.player.FileManager;

public class ExoVideoMedia extends ExoPlayerMedia {
    public final String logTag = "XFA:ExoVideo";

    @Override
    public void initialise() {
        super.initialise();

        // Check to see if the file exists
        String resourceId = options.getValue("uri");

        File resourceFile = FileManager.getFile(player, resourceId);

        // initialise only checks that the file exists. Validity is checked in isLoaded, so a
        // prepared but invalid file still reports not loaded.
        if (resourceFile.exists() && resourceFile.isFile()) {
            uri = Uri.parse("file://" + resourceFile.getAbsolutePath());
            setPaused(true);
        } else {
            setPaused(false);
        }
    }

	@Override
	public boolean isLoaded() {
		if (!isPaused()) {
			return false;
		}

		// Check to make sure that the file we have is valid
		return FileManager.getInstance(player).isFileValid(player, options.getValue("uri"));
	}
}
