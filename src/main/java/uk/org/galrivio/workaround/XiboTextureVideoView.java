/*
 * openVideo creates a single MediaPlayer only once a URI is set and the texture's Surface exists,
 * whichever of the two comes second. Calls made before the player is prepared are held in
 * startRequested and seekPosition and applied in the prepared callback. stopPlayback releases the
 * player and clears that state. The surface being destroyed also calls stopPlayback, so a new
 * surface with the same URI opens the video again.
 */
package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video on a TextureView (which, unlike a VideoView's surface, can be moved, faded and
 * stacked like any other view). The player is prepared once both the URI and the surface are
 * there; a start asked for before that runs when it is prepared. Measuring keeps the video's
 * aspect ratio unless setOverrideOnMeasure(true) makes it fill the size it is given.
 */
public class XiboTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer mediaPlayer;
    private Uri uri;
    private Surface surface;
    private boolean overrideOnMeasure = false;
    /**
     * Guards every outside call on mediaPlayer: the player is null before openVideo and after
     * stopPlayback, and cannot be used while it is still preparing.
     */
    private boolean prepared = false;
    private boolean startRequested = false;
    private int seekPosition = 0;
    /**
     * The completion and error listeners are handed to the player only inside openVideo, so
     * setting them later does not reach a player that already exists. The prepared listener is
     * read when the callback fires.
     */
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnPreparedListener preparedListener;

    public XiboTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setOverrideOnMeasure(boolean overrideOnMeasure) {
        this.overrideOnMeasure = overrideOnMeasure;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        openVideo();
    }

    public boolean isPlaying() {
        // A false prepared also covers a null player, so a missing player reads as not playing.
        return prepared && mediaPlayer.isPlaying();
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        } else {
            startRequested = true;
        }
    }

    public void seekTo(int millis) {
        if (prepared) {
            mediaPlayer.seekTo(millis);
        } else {
            // Held until the prepared callback, which seeks there only if the value is above zero.
            seekPosition = millis;
        }
    }

    public void stopPlayback() {
        startRequested = false;
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void openVideo() {
        // The mediaPlayer check keeps a second call, from either the URI or the surface side, from
        // creating another player over the first.
        if (uri == null || surface == null || mediaPlayer != null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        // A new video size changes what onMeasure computes, so a layout pass is requested.
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> requestLayout());
        mediaPlayer.setOnPreparedListener(mp -> {
            // Set before the listener runs, so any start, seekTo or isPlaying calls it makes act
            // on the player directly.
            prepared = true;
            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
            if (seekPosition > 0) {
                mp.seekTo(seekPosition);
            }
            if (startRequested) {
                mp.start();
            }
            requestLayout();
        });
        mediaPlayer.setSurface(surface);
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (errorListener != null) {
                errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        // Without a prepared player and a known video size, the view takes the size it is offered.
        if (!overrideOnMeasure && prepared && mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            // Shrink the side that is too long for the video's aspect ratio
            if (videoWidth * height > width * videoHeight) {
                // Example: a 1920x1080 video offered 1000x1000 gives 1920*1000 > 1000*1080, so the
                // height becomes 1000*1080/1920 = 562. A 1080x1920 video fails the test, and the
                // width becomes 562 instead.
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The Surface wraps the texture for MediaPlayer; this may be the second of the two things
        // openVideo waits for.
        surface = new Surface(texture);
        openVideo();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the texture be released, so the player is stopped and the Surface
        // released before that happens.
        stopPlayback();
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
