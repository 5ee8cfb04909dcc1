/*
 * Plays a stored video: initialise sets the video URI and the paused flag only if the uri option
 * names an existing regular file, and isLoaded also requires the file manager to report that file
 * valid.
 */
package app.player.media;

import android.net.Uri;

import java.io.File;

import uk.org.galrivio.player.FileManager;

public class VideoWidget extends VideoMedia {
	public final String logTag = "XFA:Video";

	@Override
	public void initialise() {
		super.initialise();
		String fileName = getOptions().getValue("uri");

		File file = FileManager.getFile(player, fileName);

		if (file.exists() && file.isFile()) {
			videoUri = Uri.parse("file://" + file.getAbsolutePath());
		} else {
			setPaused(false);
			return;
		}

		setPaused(true);
	}

	@Override
	public boolean isLoaded() {
		if( !isPaused()) return false;

		return FileManager.getInstance(player).isFileValid(player, getOptions().getValue("uri"));
	}

}
