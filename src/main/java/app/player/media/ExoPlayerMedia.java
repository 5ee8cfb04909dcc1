package app.player.media;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import h.a.a.faults.FaultCodes;
import h.a.a.faults.FaultManager;
import h.a.a.faults.Logger;

import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.xmds.AppSettings;

/**
 *  Apply video based on ExoPlayer
 */
public abstract class ExoPlayerMedia extends Media {
    private final String logTag = "XFA:ExoVideoMedia";

    private TextureView textureView;
    private SurfaceView surfaceView;
    private SimpleExoPlayer exoPlayer;
    /**
     * Offset requested by start, in the same unit as videoDuration, since the two are compared and
     * subtracted.
     */
    private long seekPosition;
    private Handler stopHandler;
    private Handler startHandler;
    Uri uri;
    /**
     * Set only by preload when it builds the player ahead of start; start uses it to decide
     * whether to build the player itself.
     */
    private boolean preparing = false;
    private boolean finished = false;

    private boolean startRequested = false;
    private boolean started = false;
    private boolean prepared = false;
    /**
     * Set by the error listener for any error type, so a later start expires quickly instead of
     * building another player.
     */
    private boolean prepareFailed = false;
    /**
     * Filled in by the ready state before prepared is raised; startVideo uses it when no
     * transition lays the view out.
     */
    private Bounds videoRect;

    /** Duration of the video, taken from the player once it is ready */
    private int videoDuration = 0;

    public ExoPlayerMedia() {}

    // start the media on the UI thread - if that is possible.
    private final Runnable createViewTask = this::createVideoView;
    /**
     * Posted by start with a 5 second delay; forces expiry if startVideo has not run by then.
     */
    private final Runnable startedCheckTask = this::checkStarted;
    /**
     * Posted by startVideo only when no duration is set; forces expiry if the end of the video
     * never arrives.
     */
    private final Runnable playingCheckTask = this::checkPlaying;

    /**
     * Create the player and its view.
     */
    private void createVideoView() {
        Logger.tag(logTag).debug("createViewVideo: %s", describe());
        // Build nothing unless the paused flag is still set, because this task can run on the UI
        // thread after the media has been stopped.
        if (!isPaused()) {
            Logger.tag(logTag).warn("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }

        // if we have already executed this task
        if (finished) {
            Logger.tag(logTag).warn("createViewVideo: %s, already finished", describe());
        }

        ensureHandler();

        // set the configuration of the player
        // view is depending on the configuration and platform
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(player.getApplicationContext());

        // the builder option depends on the scale type
        if (options.getString("scaleType", "aspect").equals("aspect")) {
            builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } else {
            builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }

        // Build the player.
        exoPlayer = builder.build();
        // The view type must match getView(), which reads the same setting; if they differ,
        // getView() returns null.
        if (AppSettings.useSurfaceView()) {
            surfaceView = new SurfaceView(player.getApplicationContext());
            exoPlayer.setVideoSurfaceView(surfaceView);
            positionOffScreenDefault();
        } else {
            textureView = new TextureView(player.getApplicationContext());
            exoPlayer.setVideoTextureView(textureView);
        }

        // Do not start playing automatically.
        exoPlayer.setPlayWhenReady(false);

        // Removed again in releasePlayer before the player is released.
        exoPlayer.addListener(playerListener);

        // Set the ExoPlayer's media source
        MediaItem mediaItem = MediaItem.fromUri(uri);

        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();

        // Add to view - it will stay off screen until we start.
        addViewToScene();

        // Mark it as complete
        finished = true;
    }

    /**
     * Can run twice, from stop and then dispose: each step checks for null and clears its field,
     * so the second call does nothing. Exceptions are logged and swallowed so callers always reach
     * their super call.
     */
    private void releasePlayer() {
        try {
            // remove any handler checks BEFORE we null the players.
            if (startHandler != null) {
                startHandler.removeCallbacks(startedCheckTask);
                startHandler = null;
            }

            if (stopHandler != null) {
                stopHandler.removeCallbacks(playingCheckTask);
                stopHandler = null;
            }

            if (exoPlayer != null) {
                exoPlayer.removeListener(playerListener);
                exoPlayer.stop();
                exoPlayer.release();
                removeViewFromScene();
                exoPlayer = null;
            }

            if (surfaceView != null) {
                surfaceView = null;
            }

            if (textureView != null) {
                textureView = null;
            }
        } catch (Exception e) {
            Log.e(logTag, "Unknown error in stop. " + describe() + ", e = " + e.getMessage());
        }
    }

    /**
     * Fallback when no duration is set: fires videoDuration + 20 s + delay after start and forces
     * expiry on the UI thread unless isExpireWithoutDelay() reports true.
     */
    private void checkPlaying() {
        // If we've not finished when we should have finished, stop.
        if (!isExpireWithoutDelay() && player != null) {
            Logger.tag(logTag).error("PlayingCheck. We should have expired by now, force expiring.");
            player.runOnUiThread(durationRunnable);
        }
    }

    /**
     * Listens for playback state changes and errors on this video.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlayerError(PlaybackException playbackError) {
            ExoPlaybackException error = (ExoPlaybackException) playbackError;
            prepareFailed = true;

            try {
                Logger.tag(logTag).warn("mOnErrorListener: %s", describe());

                String message = "Unknown";
                boolean raiseFault = false;
                // Only source and renderer errors raise a fault; unexpected and remote ones are
                // logged only. Any other type keeps the message "Unknown".
                switch (error.type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        message = error.getSourceException().getMessage();
                        raiseFault = true;
                        break;

                    case ExoPlaybackException.TYPE_REMOTE:
                        message = "Remote";
                        break;

                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        message = error.getUnexpectedException().getMessage();
                        break;

                    case ExoPlaybackException.TYPE_RENDERER:
                        message = error.getRendererException().getMessage();
                        raiseFault = true;
                        break;
                }

                Logger.tag(logTag).error("Cannot display video. Uri=%s. Error=%s. Underlying Error=%s.", uri, error.getMessage(), message);

                // The fault is keyed by the uri option. HlsMedia.isLoaded checks the same key, so
                // a fault here makes HLS media report not loaded.
                if (raiseFault && AppSettings.isFaultReportingEnabled()) {
                    FaultManager.addFault(FaultCodes.codeDisplay, options.getValue("uri"), "Unsupported Video. Error: " + error.getMessage() + ", Detail: " + message + ".");
                }

                // Only expire immediately if we have started.
                if (startRequested) {
                    // Before start has run, nothing is posted here; start sees prepareFailed and
                    // posts the same one-second expiry itself.
                    handler.postDelayed(durationRunnable, 1000);
                }
            } catch (Exception e) {
                Logger.tag(logTag).warn("Exception in onError: %s", e.getMessage());
            }
        }

        // STATE_ENDED handles the end of the video and STATE_READY the ready state. An exception
        // in the ready branch still schedules expiry one second later.
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            try {
                // End of media playback has been reached
                if (playbackState == Player.STATE_ENDED) {
                    // Loop only when a fixed duration is set, so the duration timer ends the
                    // media. With duration 0 the end of the video is the expiry and loop is
                    // ignored. A positive duration without loop leaves expiry to the timer.
                    if (duration > 0 && options.getString("loop", "0").equals("1")) {
                        exoPlayer.seekTo(0);

                        if (!exoPlayer.isPlaying()) {
                            applyMute();
                            exoPlayer.play();
                        }
                    } else if (duration == 0) {
                        // expire this video.
                        player.runOnUiThread(durationRunnable);
                    }
                }

                // Player is ready
                if (playbackState == Player.STATE_READY) {
                    View v = getView();

                    if (v == null)
                        throw new Exception("VideoView is null");

                    // Video duration
                    videoDuration = (int) exoPlayer.getDuration();

                    applyMute();

                    int newWidth = width;
                    int newHeight = height;
                    int topMargin = top;
                    int leftMargin = left;

                    // Apply scaling
                    // if scale type = "stretch" then we don't care about the aspect ratio and just use the MediaRegion width/height as is (aka Bounds)
                    // if the scale type attribute = "aspect" then you should take the MediaRegion, and maintain the aspect ratio of the video
                    // essentially you end up with black space above/below or left/right - this ensures no part of the video is lost away
                    // outside of the view area
                    if (options.getString("scaleType", "aspect").equals("aspect")) {
                        Format videoFormat = exoPlayer.getVideoFormat();

                        if (videoFormat == null)
                            throw new Exception("No video playing");

                        // Example: a 1920x1080 video has ratio 1.78. In an 800x600 region (ratio
                        // 1.33) it is wider, so newHeight = 800 / 1.78 = 450, and valign middle
                        // adds (600 - 450) / 2 = 75 to top.
                        float ratio = (float) videoFormat.width / videoFormat.height;

                        // The video is wider than the media area the player requested (letterbox scaling)
                        if (ratio > (float) width / height) {
                            // Work out the required height for this video
                            // -> ratio is the width of this video compared to its height.
                            newHeight = (int) (width / ratio);

                            // Any valign other than middle or bottom keeps the video at the top of
                            // the region.
                            String valign = options.getString("valign", "middle");

                            if (valign.equals("middle")) {
                                int vOffset = (height - newHeight) / 2;
                                topMargin += vOffset;
                            } else if (valign.equals("bottom")) {
                                int vOffset = (height - newHeight);
                                topMargin += vOffset;
                            }
                        } else {
                            // work out the width from the video's height and ratio.
                            newWidth = (int) (ratio * height);

                            // Any align other than center or right keeps the video at the left
                            // edge.
                            String align = options.getString("align", "center");

                            if (align.equals("center")) {
                                int hOffset = (width - newWidth) / 2;
                                leftMargin += hOffset;
                            } else if (align.equals("right")) {
                                int hOffset = (width - newWidth);
                                leftMargin += hOffset;
                            }
                        }
                    }

                    // work out what the actual bounds are
                    videoRect = new Bounds(topMargin, leftMargin, newWidth, newHeight);

                    // prepare has returned
                    prepared = true;

                    // are we doing simultaneous prepare and start?
                    if (!AppSettings.useMultipleDecoders() || startRequested) {
                        startVideo(v);
                    }
                }
            } catch (Exception e) {
                Logger.tag(logTag).warn("onPlaybackStateChanged: %s, state: %s, e: %s", describe(), playbackState, e.getMessage());

                // Only a failure in the ready state schedules expiry; an exception at the end of
                // playback is just logged.
                if (playbackState == Player.STATE_READY) {
                    if (player != null && durationRunnable != null)
                        handler.postDelayed(durationRunnable, 1000);
                }
            }
        }
    };

    private void resetFlags() {
        // Reset the flags on this view in case this view is being reused for subsequent media
        startRequested = false;
        preparing = false;
        finished = false;
        started = false;
        prepared = false;
        prepareFailed = false;
    }

    private void applyMute() {
        // Set the mute
        if (options.getString("mute", "0").equals("1"))
            exoPlayer.setVolume(0f);
    }

    /**
     * Runs once the player is ready, either from the ready state or from start when preparation
     * finished first. Setting started stops start from calling it again.
     */
    private void startVideo(View v) throws Exception {
        Logger.tag(logTag).debug("startVideo called: %s", describe());
        started = true;

        // Start stop watch timer (if duration is not set)
        if (duration == 0) {
            stopHandler = new Handler();
            // Example: with videoDuration = 30000 and a delay of 0, the check fires 50 seconds after
            // start.
            stopHandler.postDelayed(playingCheckTask, videoDuration + 20000 + getDelay());
        }

        boolean hasAnimated = false;

        // Animate the view in if there is a transition.
        if (hasTransIn()) {
            try {
                Bounds bounds = new Bounds(top, left, width, height);

                // If the animation starts, videoRect is not applied. The animation uses the full
                // region bounds, not the letterboxed size.
                options.animateIn(region.layout.getBounds(), v, bounds).start();
                hasAnimated = true;
            } catch (Exception e) {
                // we were unable to even properly transition in, so just carry on
                // as we'd otherwise be showing a black screen
            }
        }

        // we haven't animated this view in, so just set it up manually
        if (!hasAnimated) {
            v.setLayoutParams(new AbsoluteLayout.LayoutParams(videoRect.width, videoRect.height, videoRect.left, videoRect.top));
        }

        startVideoView(v);

        // if no duration is set, the video's own length decides when we finish
        if (duration == 0) {
            long currentTime = SystemClock.uptimeMillis();

            // The end time is shortened by the seek offset. For example, a 60000 ms video started
            // at 15000 ends 45000 ms from now.
            setTimes(currentTime, currentTime + videoDuration - seekPosition);

            // Notify the listener that we've started the media item
            publishStart();
            startChild();

            resetState();
        } else {
            // if we have a defined length, then don't worry about listening
            // to the stop events and simply stop at the appropriate time.
            super.start((int) seekPosition);
        }
    }

    private void startVideoView(View v) {
        Logger.tag(logTag).debug("startVideoView: %s, seekTo: %s, video duration: %s", describe(), seekPosition, videoDuration);

        // don't seek if we are > than the video duration
        // this will always be the case if we specified a durationValue that was shorter than the video.
        long seekTo = seekPosition;
        if (seekPosition > 0 && seekPosition > videoDuration) {
            Logger.tag(logTag).debug("startVideoView: %s, reset seekTo greater than video duration", describe());
            seekTo = 0;
        }

        // Make sure the layout has been measured & laid out before it starts.
        if (!v.isInLayout())
            v.requestLayout();

        // don't seek if we haven't specified a seek value.
        if (seekTo > 0) {
            exoPlayer.seekTo(seekTo);
        }

        // Start playing
        exoPlayer.play();
    }

    /**
     * Runs 5 s after start. If startVideo never ran, started is still false and expiry is forced
     * on the UI thread.
     */
    private void checkStarted() {
        if (!started && !isExpireWithoutDelay() && player != null) {
            Logger.tag(logTag).error("StartedCheck. We should have started by now, force expiring.");
            player.runOnUiThread(durationRunnable);
        }
    }

    /**
     * Get the View.
     * @return the surface view or the texture view, depending on the settings
     */
    @Override
    public View getView() {
        if (AppSettings.useSurfaceView()) {
            return surfaceView;
        } else {
            return textureView;
        }
    }

    @Override
    public boolean isTransitionCapable() {
        // Null until createVideoView has run and again after releasePlayer, so transitions are
        // refused at those times.
        return getView() != null;
    }

    @Override
    public void initialise() {
        // Full screen replaces the region bounds before the ready state sizes the video, so
        // scaling, alignment and transitions use the screen bounds.
        super.initialise();

        // if we need to full screen the video, take the screen dimensions
        if (getOptions().getString("showFullScreen", "0").equals("1")) {
            Bounds screenSize = region.layout.display;

            height = screenSize.height;
            width = screenSize.width;

            left = screenSize.left;
            top = screenSize.top;
        }
    }

    @Override
    public void dispose() {
        Logger.tag(logTag).debug("preDestroy: %s", describe());
        releasePlayer();
        super.dispose();
    }

    @Override
    public void preload() {
        Logger.tag(logTag).debug("preLoad: %s", describe());

        // While a previous run is still stopping, preload is deferred rather than resetting
        // flags that run still uses.
        if (isPreloading()) {
            Logger.tag(logTag).debug("preLoad: still stopping %s", describe());
            requestPreload();
        } else {
            resetFlags();

            // Are we able to do simultaneous prepare + start or must we wait?
            if (AppSettings.useMultipleDecoders()) {
                // Must be set before the task is posted, so that a start arriving first waits
                // instead of building a second player.
                preparing = true;
                Logger.tag(logTag).debug("preLoad: use multiple decoders, calling create video. %s", describe());
                player.runOnUiThread(createViewTask);
            } else {
                Logger.tag(logTag).debug("preLoad: do not use multiple decoders. %s", describe());
            }
            super.preload();
        }
    }

    @Override
    public void start(int seekTo) throws Exception {
        Logger.tag(logTag).debug("start: Video %s start on position %s", describe(), seekTo);
        // Set first so that the error and ready callbacks know start was asked for.
        startRequested = true;

        // if we are have failed to prepare - try to fail quickly
        if (prepareFailed) {
            Logger.tag(logTag).warn("start: %s, prepare has already failed, so expire forthwith", describe());
            handler.postDelayed(durationRunnable, 1000);
        } else {
            this.seekPosition = seekTo;

            // create the view now unless preload is already preparing it.
            if (!preparing) {
                createVideoView();
            } else if (prepared && !started) {
                startVideo(getView());
            } else {
                Logger.tag(logTag).debug("start: Waiting for onPrepare to finish: %s", describe());
            }

            // start a timer to check that we started within 5 seconds.
            startHandler = new Handler();
            // Posted on every start that has not already failed; releasePlayer removes it.
            startHandler.postDelayed(startedCheckTask, 5000);
        }
    }

    @Override
    public void stop() {
        Logger.tag(logTag).debug("stop: %s", describe());

        // reset any flags that still track state
        resetFlags();

        releasePlayer();
        super.stop();
    }
}
