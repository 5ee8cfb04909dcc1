package app.player.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import app.database.LogEntry;
import h.a.a.faults.FaultCodes;
import h.a.a.faults.FaultManager;
import h.a.a.faults.Logger;

import java.io.File;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Plays a local audio file through MediaPlayer. It has no view, so it cannot take a transition.
 */
public class AudioMedia extends Media  {
	public final String logTag = "XFA:Audio";

	protected Uri uri;
	protected MediaPlayer mediaPlayer;

	@Override
	public void initialise() {
		super.initialise();

		// Check to see if the file exists
		String resourceId = options.getValue("uri");

		File resourceFile = FileManager.getFile(player, resourceId);

		// The uri used by start is set only when FileManager reports the file valid and it exists
		// as a regular file.
		if (FileManager.getInstance(player).isFileValid(player, resourceId) && resourceFile.exists() && resourceFile.isFile()) {
			uri = Uri.parse("file://" + resourceFile.getAbsolutePath());
			setPaused(true);
		} else {
			// Nothing to do here.
			setPaused(false);
		}
	}

	@Override
	public boolean isTransitionCapable() { 
		return false;
	}

	@Override public View getView() { 
		return null;
	}

	@Override
	public boolean isLoaded() {
		return isPaused();
	}

	@Override
	public void start(int elapsed) throws Exception{
		// If the audio is set to loop, we still conform to the duration requested
		// Check to see if we have a parent layout
		if (region == null && parent != null) {
			// This is a nested Media stream, so should adhere to the parent duration (if it is set)
			// rather than looping forever.
			if (options.getInt("loop", 0) == 1) {
				duration = parent.duration;
			}
		}

		mediaPlayer = MediaPlayer.create(player.getApplicationContext(), uri);
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so OnCompletionListener is not
				// called. The media ends one second later through durationRunnable.
				try {
					String mediaServerError = describeServerError(what);
					String preparingError = describePrepareError(extra);

					Logger.tag(logTag).warn("mOnErrorListener: %s", describe());
					
					Logger.tag(logTag).error("Cannot display video. Uri=%s. What=%s. Extra=%s", uri.toString(), mediaServerError, preparingError);
					
					if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && AppSettings.isFaultReportingEnabled()) {
						FaultManager.addFault(FaultCodes.codeUnsupportedVideo,	uri.toString(), "Unsupported Video. Error: " + mediaServerError + ", Detail: " + preparingError + ".");
					}
					
					handler.postDelayed(durationRunnable, 1000);
				} catch (Exception e) {
					ErrorReporter.addLog(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "Exception in onError: " + e.getMessage()));
				}

                // Potential fault.
                return true;
			}
		});

		// Do we have a known duration?
		if (duration == 0) {
			// Run until playback completes
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						player.runOnUiThread(durationRunnable);
					} catch (Exception e) {
						ErrorReporter.addLog(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "Exception in onCompletion: " + e.getMessage()));
					}
				}
			});

			startChild();

		} else {
			// Run for our duration
			super.start(elapsed);
		}

		ensureHandler();

		// Loop within a known duration
		if (duration > 0 && options.getString("loop", "0").equals("1")) {
			mediaPlayer.setLooping(true);
		}

		// MediaPlayer volume runs from 0.0 to 1.0, and the default 1.0 is full volume.
		float volume = options.getFloat("volume", 1.0f);

		mediaPlayer.setVolume(volume, volume);
		mediaPlayer.start();
	}

	@Override
	public void stop() {
		// Release the media resources
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}

				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
		}

		super.stop();
	}

	private String describeServerError(int what) {
		switch (what) 
		{
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			return "Media Server Died";

		default:
			return "Unknown Error";
		}
	}


	/**
	 * Unknown codes are reported with their number so device-specific errors can still be told
	 * apart.
	 */
	private String describePrepareError(int extra) {
		switch (extra) 
		{
		case MediaPlayer.MEDIA_ERROR_IO: 
			return "I/O Error";

		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			return "Malformed Video";

		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			return "Unsupported Codec or Container";

		case MediaPlayer.MEDIA_ERROR_TIMED_OUT: 
			return "Timed out preparing";

		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			return "Not valid for progressive playback";

		default:
			return "Device Dependent Error Code " + extra;
		}
	}
}
