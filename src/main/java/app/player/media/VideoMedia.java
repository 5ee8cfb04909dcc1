package app.player.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import h.a.a.faults.FaultCodes;
import h.a.a.faults.FaultManager;
import h.a.a.faults.Logger;

import app.database.LogEntry;

import java.lang.ref.WeakReference;

import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ErrorReporter;

/**
 * Plays one video item in a region, using either a VideoView or a XiboTextureVideoView depending
 * on AppSettings. Zero-duration items expire when the video ends. Otherwise the base class times
 * the item, and this class only handles looping and the transition out.
 */
public abstract class VideoMedia extends Media {
	private final String logTag = "XFA:VideoMedia";
	private WeakReference<VideoView> videoView;
	private WeakReference<XiboTextureVideoView> textureView;
	private Bounds viewRect;

	private Handler startCheckHandler;
	private Handler playCheckHandler;

	/*
	 * Flags to track state
	 */
	private boolean preloadStarted = false;	// flag to track preload
	private boolean viewCreated = false;	// flag to track if the view has been created

	private boolean startRequested = false;	// flag to track start
	private boolean videoStarted = false;	// flag to track if the video view has been started.

	private boolean prepared = false;		// flag to track video prepare
	private boolean prepareFailed = false;	// flag to track video prepare failure

	// Video duration in milliseconds
	private int videoDuration = 0;

	/**
	 * Runs five seconds after start. It force-expires the item if startVideo has still not run,
	 * so a video that never prepares cannot hold the layout.
	 */
	private final Runnable startCheckRunnable = () -> checkStarted();
	private final Runnable playCheckRunnable = () -> checkPlaying();

	private final Runnable createViewRunnable = () -> createView();


	Uri videoUri;

	/**
	 * This handler checks that the view has started after 5 seconds, if it hasn't we probably have a problem with the video
	 * and we should force the layout to move on
	 */
	private void checkStarted() {
		// If we haven't started by now, that is bad, so stopping.
		if (!videoStarted && !isExpireWithoutDelay() && player != null) {
			Logger.forTag(logTag).info("StartedCheck. We should have started by now, force expiring.");
			player.runOnUiThread(durationRunnable);
		}
	}

	private long seekPosition = 0;

	/**
	 * Completion listener that stops the media at the end of the stream
	 */
	private final MediaPlayer.OnCompletionListener completionListener = player -> onCompletion(player);

	/**
	 * Error listener
	 */
	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			prepareFailed = true;

			try {
				String info = describeWhat(what);
				String detail = describeExtra(extra);
				Logger.forTag(logTag).warn("mOnErrorListener: %s", describe());
				Logger.forTag(logTag).info("Cannot display video. Uri=%s. What=%s. Extra=%s", videoUri, info, detail);

				// Log a fault
				if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && AppSettings.isFaultReportingEnabled())
					FaultManager.addFault(FaultCodes.codeUnsupportedVideo, options.getValue("uri"), "Unsupported Video. Error: " + info + ", Detail: " + detail + ".");

				// If we had already started but have become stuck, expire the media
				if (startRequested)
					handler.postDelayed(durationRunnable, 1000);
			} catch (Exception ex) {
				// Failures inside the listener are reported and not rethrown, so onError still
				// returns true.
				ErrorReporter.report(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "Exception in onError: " + ex.getMessage()));
			}
			// Returning true marks the error as handled, so the VideoView neither shows its own
			// error dialog nor calls the completion listener.
			return true;
		}
	};

	private String describeWhat(int what) {
		switch(what)
		{
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				return "Media Server Died";
			default:
				return "Unknown Error";
		}
	}

	private String describeExtra(int extra) {
		switch(extra)
		{
			case MediaPlayer.MEDIA_ERROR_IO:
				return "I/O Error";
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				return "Malformed Video";
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				return "Timed out preparing";
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				return "Not valid for progressive playback";
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				return "Unsupported Codec or Container";
			default:
				return "Device Dependent Error Code " + extra;
		}
	}
	/**
	 * Prepared listener to start video playback when ready
	 */
	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer m) {
			Logger.forTag(logTag).debug("onPrepared: %s, region running: %s", describe(), isPaused());

			// A prepare that arrives once the media is no longer in the paused state is ignored.
			// Nothing is sized, marked prepared or started.
			if (!isPaused())
				return;

			try {
				// Get the view out, either a VideoView or TextureView depending on the Player settings
				View view = getView();

				if (view == null)
					throw new Exception("VideoView is null");

				// Get the duration of the video in question
				videoDuration = m.getDuration();

				// Do not loop - this is handled at the containing region level
				m.setLooping(false);

				// Set the audio on the media player as appropriate
				applyMute(m);

				int myScaledWidth = width;
				int myScaledHeight = height;
				int myLeft = left;
				int myTop = top;

				String scaleType = options.getString("scaleType", "aspect");

				if (scaleType.equals("aspect")) {
					float videoRatio = (float) m.getVideoWidth() / m.getVideoHeight();

					// Example: a 1920x1080 region (1.78) with a 4:3 video (1.33) takes the else
					// branch. Width becomes 1.33 * 1080 = 1440 and, centred, left moves right by
					// (1920 - 1440) / 2 = 240.
					if (videoRatio > (float) width / height) {
						// The video is proportionally wider than the residual media spot.
						// We limit it by width

						myScaledHeight = (int) (width / videoRatio);

						String vAlign = options.getString("valign", "middle");
						if (vAlign.equals("middle"))
							myTop = myTop + ((height - myScaledHeight) / 2);
						else if (vAlign.equals("bottom"))
							myTop = myTop + (height - myScaledHeight);

					} else {
						// The video is proportionally taller than the residual media spot
						// We limit it by height
						myScaledWidth = (int) (videoRatio * height);

						String hAlign = options.getString("align", "center");
						if (hAlign.equals("center"))
							myLeft = myLeft + ((width - myScaledWidth) / 2);
						else if (hAlign.equals("right"))
							myLeft = myLeft + (width - myScaledWidth);

					}
				}

				viewRect = new Bounds(myTop, myLeft, myScaledWidth, myScaledHeight);
				prepared = true;

				// We only start ourselves if not already in progress
				if (!AppSettings.useMultipleDecoders() || startRequested)
					startVideo(view);
			} catch (Exception e) {
				Logger.forTag(logTag).warn("onPrepared: %s, e: %s", describe(), e.getMessage());

				if (player != null && durationRunnable != null)
					handler.postDelayed(durationRunnable, 1000);
			}
		}
	};

	private void createView() {
		Logger.forTag(logTag).debug("createViewVideo: %s", describe());

		if (!isPaused()) {
			Logger.forTag(logTag).warn("createViewVideo: %s, Media no longer initialised", describe());
			return;
		}

		// This only warns. A second view is still built and replaces the reference to the first.
		if (viewCreated) {
			Logger.forTag(logTag).warn("createViewVideo: %s, already finished", describe());
		}

		if (AppSettings.useStandardVideoView()) {
			// Use a standard VideoView
			VideoView view;

			String scaleType = options.getString("scaleType", "aspect");
			if (scaleType.equals("aspect")) {
				// Use the normal video view if we are in aspect
				view = new VideoView(player.getApplicationContext());
			} else {
				// Instead use a stretched video view
				view = new StretchVideoView(player.getApplicationContext());
			}

			videoView = new WeakReference<>(view);
			positionOffScreenDefault();

			view.setOnCompletionListener(completionListener);
			view.setOnErrorListener(errorListener);
			view.setOnPreparedListener(preparedListener);

			view.setVideoURI(videoUri);
		} else {
			// Use a Texture View
			XiboTextureVideoView view = new XiboTextureVideoView(player.getApplicationContext(), null);
			textureView = new WeakReference<>(view);

			String scaleType = options.getString("scaleType", "aspect");
			if (!scaleType.equals("aspect")) {
				view.setOverrideOnMeasure(true);
			}

			positionOffScreenDefault();

			view.setOnCompletionListener(completionListener);
			view.setOnErrorListener(errorListener);
			view.setOnPreparedListener(preparedListener);

			view.setVideoURI(videoUri);
		}

		// Position the view in the Scene.
		addViewToScene();

		// Video view created
		viewCreated = true;
	}

	private void releaseViews() {
		try {
			if (textureView != null) {
				XiboTextureVideoView view = textureView.get();
				if (view.isPlaying())
					view.stopPlayback();

				removeViewFromScene();
				textureView.clear();
				textureView = null;
			}

			if (videoView != null) {
				VideoView view = videoView.get();
				if (view.isPlaying())
					view.stopPlayback();

				removeViewFromScene();
				videoView.clear();
				videoView = null;
			}

			// Pending checks are cancelled so a stale start or play check cannot force-expire a
			// later run of this item.
			if (startCheckHandler != null) {
				startCheckHandler.removeCallbacks(startCheckRunnable);
				startCheckHandler = null;
			}

			if (playCheckHandler != null) {
				playCheckHandler.removeCallbacks(playCheckRunnable);
				playCheckHandler = null;
			}
		} catch (Exception e) {
			Log.e(logTag, "Unknown error in stop. " + describe() + ", e = " + e.getMessage());
		}
	}

	/**
	 * Check that we started playing
	 */
	private void checkPlaying() {
		// If we haven't expired when we should have, that is bad, so we stop.
		if (!isExpireWithoutDelay() && player != null) {
			Logger.forTag(logTag).info("PlayingCheck. We should have expired by now, force expiring.");
			player.runOnUiThread(durationRunnable);
		}
	}

	/**
	 * On completion, loop the media if we have a duration and looping is enabled, otherwise expire zero duration media
	 */
	private void onCompletion(MediaPlayer m) {
		try {
			// Looping needs a fixed duration and loop=1. With zero duration, the end of the stream
			// ends the item.
			if (duration > 0 && options.getString("loop", "0").equals("1")) {
				if (!m.isPlaying()) {
					// Set the audio on the media player as appropriate
					applyMute(m);
					m.start();
				}

				// Rewinds after the restart so playback begins again from the first frame.
				m.seekTo(0);
			} else if (duration == 0) {
				player.runOnUiThread(durationRunnable);
			}
		} catch (Exception ex) {
			ErrorReporter.report(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "Exception in onCompletion: " + ex.getMessage()));
		}
	}

	/**
	 * Reset the flags
	 */
	private void resetFlags() {
		startRequested = false;
		preloadStarted = false;
		viewCreated = false;
		videoStarted = false;
		prepared = false;
		prepareFailed = false;
	}

	/**
	 * Apply mute if enabled in the options
	 */
	private void applyMute(MediaPlayer player) {
		if (options.getString("mute", "0").equals("1"))
			player.setVolume(0, 0);
	}

	/**
	 * Start the Video View
	 */
	private void startVideo(View view) throws Exception {

		// Start video
		Logger.forTag(logTag).debug("startVideo called: %s", describe());

		// start video
		videoStarted = true;

		// Safety net for zero-duration items. The delay is the video length + 10 s + getDelay(),
		// e.g. 30 000 + 10 000 + 0 = 40 000 ms.
		if (duration == 0) {
			// Start the play check handler
			playCheckHandler = new Handler();
			playCheckHandler.postDelayed(playCheckRunnable, videoDuration + 10000 + getDelay());
		}

		// See what we have for Transitions
		boolean isUsingTransitionEngine = false;

		if (hasTransIn()) {
			// Try the transition engine - it may or may not start successfully
			try {
				// Pass the bounds and potentially start the transition
				Bounds targetSize = new Bounds(top, left, width, height);
				// The transition gets the full region bounds, not the aspect-fitted viewRect.
				options.animateIn(region.layout.getBounds(), view, targetSize).start();
				isUsingTransitionEngine = true;
			} catch (Exception ignore) {
				isUsingTransitionEngine = false;
			}
		}

		// Without a transition, the view is placed at the aspect-fitted rectangle worked out in
		// onPrepared.
		if (!isUsingTransitionEngine) {
			// Put where it should go.
			view.setLayoutParams(new AbsoluteLayout.LayoutParams(viewRect.width, viewRect.height, viewRect.left, viewRect.top));
		}

		// Start playing the video immediately.
		startVideoView(view);

		// When using duration zero, we manage our own startup
		if (this.duration == 0) {
			long startAt = SystemClock.uptimeMillis();
			// The end time allows for a resume point. Example: a 60 000 ms video resumed at 15 000
			// ends 45 000 ms from now.
			long endAt = startAt + videoDuration - seekPosition;

			// Schedule
			setTimes(startAt, endAt);

			// Publish that we have started
			publishStart();

			// Start and other children
			startChild();

			resetState();
		} else {
			// Not zero duration, so we only control the Transition Out
			super.start((int) seekPosition);
		}
	}

	private void startVideoView(View view) {
		Logger.forTag(logTag).debug("startVideoView: %s, seekTo: %s, video duration: %s", describe(), seekPosition, videoDuration);
		long seekTo = seekPosition;

		// if the seek to value is to the end of the video then reset to zero so that it starts playing
		if (seekPosition > 0 && seekPosition > videoDuration) {
			Logger.forTag(logTag).debug("startVideoView: %s, reset seekTo greater than video duration", describe());
			seekTo = 0;
		}

		if (!view.isInLayout())
			view.requestLayout();

		if (view instanceof VideoView) {
			if (seekTo > 0)
				((VideoView) view).seekTo((int) seekTo);

			VideoView videoview = (VideoView) view;
			if (!videoview.isPlaying()) {
				videoview.start();
			}
		} else {
			if (seekTo > 0)
				((XiboTextureVideoView) view).seekTo((int) seekTo);

			XiboTextureVideoView textureView = (XiboTextureVideoView) view;
			if (!textureView.isPlaying()) {
				textureView.start();
			}
		}
	}

	@Override
	public View getView() {
		if (textureView != null)
			return textureView.get();
		else if (videoView != null)
			return videoView.get();
		else
			return null;
	}

	@Override
	public boolean isTransitionCapable() {
		// Transitions are only possible once createView has built a view.
		return (textureView != null
			|| videoView != null);
	}

	@Override
	public void initialise() {
		super.initialise();

		// This runs after super.initialise so the full-scene bounds replace the region bounds.
		// onPrepared then sizes and aligns against the whole scene.
		if (getOptions().getString("showFullScreen", "0").equals("1")) {
			// Override the height/width to fill the scene
			Bounds scene = region.layout.getBounds();
			this.left = scene.left;
			this.top = scene.top;

			this.width = scene.width;
			this.height = scene.height;
		}
	}

	@Override
	public void dispose() {
		releaseViews();
		super.dispose();
	}

	@Override
	public void preload() {
		Logger.forTag(logTag).debug("preLoad: %s", describe());

		// While a previous run is still stopping, the preload is requested again rather than
		// resetting state underneath it.
		if (isPreloading()) {
			Logger.forTag(logTag).debug("preLoad: still stopping %s", describe());
			requestPreload();
			return;
		}

		// Flags are cleared before the view is created, so listener callbacks from the new view
		// see a fresh state.
		resetFlags();

		if (AppSettings.useMultipleDecoders()) {
			// This is only used when multiple concurrent videos are required
			// Mark as preloaded
			preloadStarted = true;

			// Create View
			Logger.forTag(logTag).debug("preLoad: use multiple decoders, calling create video. %s", describe());
			// The view is built on the UI thread. In single-decoder mode it is built only when
			// start runs.
			player.runOnUiThread(createViewRunnable);

		} else {
			Logger.forTag(logTag).debug("preLoad: do not use multiple decoders. %s", describe());
		}
		super.preload();
	}

	@Override
	public void start(int seekTo) throws Exception {
		Logger.forTag(logTag).debug("start: Video %s start on position %s", describe(), seekTo);

		// Set the start flag
		startRequested = true;

		// This is checked before anything else, so a video whose prepare already failed never
		// creates or starts a view.
		if (prepareFailed) {
			Logger.forTag(logTag).warn("start: %s, prepare has already failed, so expire forthwith", describe());
			handler.postDelayed(durationRunnable, 1000);
			return;
		}

		this.seekPosition = seekTo;
		// Without a preload, the view is created now and onPrepared starts it, because
		// startRequested is already true.
		if (!preloadStarted) {
			// Create view without preload
			createView();
		} else if (prepared && !videoStarted) {
			// Do the start video again with the current view
			startVideo(getView());
		} else {
			// Wait for onPrepare to finish & call start video
			Logger.forTag(logTag).debug("start: Waiting for onPrepare to finish: %s", describe());
		}

		startCheckHandler = new Handler();
		// This is armed on every start, including the waiting case, so a prepare that never
		// arrives still ends the item.
		startCheckHandler.postDelayed(startCheckRunnable, 5000);
	}

	@Override
	public void stop() {
		Logger.forTag(logTag).debug("stop: %s", describe());
		resetFlags();
		// Flags are cleared first so that callbacks raised while stopping playback do not see a
		// started item.
		releaseViews();

		super.stop();
	}
}
