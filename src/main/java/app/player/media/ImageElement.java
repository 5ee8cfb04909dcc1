package app.player.media;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.google.common.base.Strings;

import h.a.a.faults.Fault;
import h.a.a.faults.FaultCodes;
import h.a.a.faults.FaultManager;
import h.a.a.faults.Logger;

import app.database.LogEntry;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.ImageCache;
import uk.org.galrivio.workaround.SelfRecyclingImageView;
import uk.org.galrivio.workaround.CachedBitmapDrawable;
import uk.org.galrivio.xmds.ErrorReporter;

public class ImageElement extends Media {
    private final String logTag = "XFA:Image";
    private CachedBitmapDrawable cachedDrawable;
    private WeakReference<SelfRecyclingImageView> viewRef;
    private Thread loadThread = null;
    private Bounds bounds;
    private boolean isPreparing = false;
    private boolean startCalled = false;
    private boolean prepared = false;
    private boolean started = false;
    private String cacheKey = null;
    private boolean isBackground;
    private final Runnable prepareTask = new Runnable() {
        @Override
        public void run() {
            try {
                // The load only proceeds while the element is paused, which initialise() sets once
                // cacheKey exists.
                if (!isPaused()) {
                    return;
                }

                int code = FaultCodes.codeStart;
                boolean success = false;
                FileInputStream stream = null;

                try {
                    if (cacheKey == null) {
                        throw new Exception("Cache Identifier is Null");
                    }

                    // Read our image file - first decode the bounds (into opts)
                    // then decode if we must (based on size)
                    cachedDrawable = ImageCache.get(cacheKey);

                    if (cachedDrawable == null) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        String uri = options.getValue("uri");

                        stream = FileManager.getInstance(player).openFile(player, uri);

                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(stream, null, opts);

                        // Close and readjust opts
                        stream.close();
                        // The bounds pass consumes the stream, so it is closed and opened again
                        // for the real decode. Nulling it keeps finally from closing the spent
                        // stream if the reopen throws.
                        stream = null;

                        int scaleby = Math.max(width, height);
                        if (opts.outHeight > scaleby || opts.outWidth > scaleby) {
                            int origSize = Math.max(opts.outHeight, opts.outWidth);
                            // Picks a power-of-two sample size nearest the shrink factor. For
                            // scaleby 500 and origSize 2000: 500/2000 = 0.25, log(0.25)/log(0.5) =
                            // 2, and 2^2 = 4, so the image decodes at 500px. Rounding can pick the
                            // smaller step: origSize 1400 gives 1.49, which rounds to 1, so ratio
                            // 2 and 700px.
                            int ratio = (int) Math.pow(2, (int) Math.round(Math.log(scaleby / (double) origSize) / Math.log(0.5d)));

                            opts.inJustDecodeBounds = false;
                            opts.inSampleSize = ratio;
                        } else {
                            opts.inJustDecodeBounds = false;
                            opts.inSampleSize = 1;
                        }

                        // Open our stream
                        stream = FileManager.getInstance(player).openFile(player, uri);

                        try {
                            // Cached Drawable
                            cachedDrawable = new CachedBitmapDrawable(cacheKey, player.getResources(), BitmapFactory.decodeStream(stream, null, opts));
                        } catch (NullPointerException ne) {
                            // The code is set before throwing so the general catch below records
                            // an unsupported-image fault, not codeStart.
                            code = FaultCodes.codeUnsupportedImage;
                            throw new Exception("Unsupported Image. Unable to decode.");
                        }

                        // Store size
                        cachedDrawable.setSize(opts.outWidth, opts.outHeight);

                        // Add to cache
                        ImageCache.put(cacheKey, cachedDrawable);
                    }

                    // This runs for both a cache hit and a fresh decode. releaseResources later
                    // calls release() on the same drawable.
                    cachedDrawable.reuse();
                    success = true;

                } catch (OutOfMemoryError e) {
                    // An out-of-memory error gets its own fault code. Resources are released so a
                    // half-built drawable is not kept.
                    code = FaultCodes.codeOutOfMemory;
                    String message = "Prepare Image - Out of Memory Error";
                    Logger.forTag(logTag).error("prepareImage: %s. %s", describe(), message);

                    // Add this as a media fault
                    Fault fault = new Fault(code, message, LocalDateTime.now().plusSeconds(300), 0, region.layout.getLayoutId(), 0, 0, getMediaIdInt());
                    fault.setKey(options.getValue("uri"));
                    FaultManager.putFault(fault);
                    releaseResources();

                } catch (IOException e) {
                    String message = "Prepare Image - I/O Exception, please check your selected storage.";
                    Logger.forTag(logTag).error("prepareImage: %s. %s", describe(), message);

                    // Add this as a media fault
                    Fault fault = new Fault(code, message, LocalDateTime.now().plusSeconds(300), 0, region.layout.getLayoutId(), 0, 0, getMediaIdInt());
                    fault.setKey(options.getValue("uri"));
                    FaultManager.putFault(fault);
                    releaseResources();

                } catch (Exception e) {
                    String message = "Prepare Image - General Error, message = " + e.getMessage();

                    if (Strings.isNullOrEmpty(e.getMessage())) {
                        message = "Prepare Image - Problem decoding image, likely an issue with the image DPI.";
                    }

                    Logger.forTag(logTag).error("prepareImage: %s. %s", describe(), message);

                    // Add this as a media fault
                    Fault fault = new Fault(code, Strings.isNullOrEmpty(message) ? "Unsupported Image. Unknown Error." : message, LocalDateTime.now().plusSeconds(300), 0, region.layout.getLayoutId(), 0, 0, getMediaIdInt());
                    fault.setKey(options.getValue("uri"));
                    FaultManager.putFault(fault);
                    releaseResources();

                } finally {
                    if (stream != null) {

                        try {
                            stream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                // The flag is cleared whether the load succeeded or raised a fault, so a later
                // start() can try again.
                isPreparing = false;

                // Set the image on the UI thread once it is ready
                if (isPaused() && success) {
                    player.runOnUiThread(applyTask);
                }
            } catch (NullPointerException ne) {
                Log.e("Runnable", "Unable to prepareImage");
            }
        }
    };
    private final Runnable applyTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Create a view to display this image
                Logger.forTag(logTag).debug("setImage: %s", describe());

                if (!isPaused()) {
                    return;
                }

                // applyTask can be queued by both preload and start. This guard turns the second
                // run into a no-op.
                if (prepared) {
                    Logger.forTag(logTag).info("setImage: %s, prepare already finished.", describe());
                    return;
                }

                if (cachedDrawable != null && cachedDrawable.isValid()) {
                    SelfRecyclingImageView imageView = new SelfRecyclingImageView(player.getApplicationContext());
                    viewRef = new WeakReference<SelfRecyclingImageView>(imageView);

                    bounds = computeBounds(cachedDrawable.getWidth(), cachedDrawable.getHeight());

                    // Apply options for scaling
                    ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
                    String scaleString = options.getString("scaleType", "center");
                    // "stretch" keeps the full region bounds and fills them with FIT_XY. Any other
                    // value letterboxes with FIT_CENTER.
                    if (scaleString.equals("stretch")) {
                        scaleType = ImageView.ScaleType.FIT_XY;
                    }

                    imageView.setImageDrawable(cachedDrawable);
                    imageView.setScaleType(scaleType);

                    // The view stays off screen until startImage gives it its real layout params.
                    positionOffScreen(bounds);

                    // Add the view we created to the scene
                    addViewToScene();

                    // Say that we're prepared.
                    prepared = true;

                    Logger.forTag(logTag).debug("setImage: %s, should we call startImage? startCalled: %s.", describe(), startCalled);

                    // start() ran before the bitmap was ready, so the in-transition begins here
                    // instead.
                    if (startCalled) {
                        startImage();
                    }

                } else {
                    throw new IllegalArgumentException("Bitmap was not ready when we came to set it");
                }
            } catch (IllegalArgumentException e) {
                // Something was wrong with our call to draw the image
                ErrorReporter.report(
                        new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, "setImage", "Exception setting image: " + e.getMessage())
                );
            } catch (NullPointerException ne) {
                Log.e("Runnable", "Unable to setImage");
            }
        }
    };

    @Override
    public View getView() {
        if (viewRef != null)
            return viewRef.get();
        else
            return null;
    }

    @Override
    public boolean isTransitionCapable() {
        // Transitions need a view, which exists only after applyTask has run.
        return (viewRef != null);
    }

    @Override
    public void initialise() {
        super.initialise();

        // The key combines uri, layout id and region id, so the same file in two regions gets
        // separate cache entries. It must be set before preload or start, because prepareTask
        // fails on a null key.
        cacheKey = options.getValue("uri")
                + "_" + region.layout.getLayoutId()
                + "_" + region.regionId;

        setPaused(true);
    }

    @Override
    public void dispose() {
        releaseResources();
        super.dispose();
    }

    private void releaseResources() {
        // If we were preloaded then release the loaded image, and clear up the
        // view that we placed into the layout
        if (viewRef != null) {
            SelfRecyclingImageView iv = viewRef.get();
            iv.setVisibility(View.GONE);
            // The view is taken out of the scene before its drawable is detached.
            removeViewFromScene();
            iv.setImageDrawable(null);
            viewRef.clear();
            viewRef = null;

        }
        if (cachedDrawable != null) {
            // Release our draw ref.
            cachedDrawable.recycle();
            cachedDrawable.release();
            cachedDrawable = null;
        }
    }

    private void resetFlags() {
        prepared = false;
        startCalled = false;
        started = false;
    }

    @Override
    public void preload() {
        Logger.forTag(logTag).debug("preLoad: %s", describe());

        // A stop is still in progress, so the preload is requested again rather than mixing state
        // with the old run.
        if (isPreloading()) {
            // Still stopping, so reschedule this event
            Logger.forTag(logTag).debug("preLoad: %s, still stopping", describe());
            requestPreload();
            return;
        }

        // Reset image prepared status, so that a repeat play of the same media is set up again
        resetFlags();

        // Check the image cache for this image and if we have it, use it
        // if we don't then kick off a background load
        cachedDrawable = ImageCache.get(cacheKey);

        if (cachedDrawable == null) {
            Logger.forTag(logTag).warn("Not in Cache: %s, %s", cacheKey, describe());

            // Kick off our task
            isPreparing = true;
            loadThread = new Thread(prepareTask, "PrepareImage" + mediaId);
            loadThread.setName("PrepareImage" + mediaId);
            loadThread.start();

        } else {
            Logger.forTag(logTag).debug("Serve from Cache: %s, %s", cacheKey, describe());

            cachedDrawable.reuse();

            if (player != null) {
                player.runOnUiThread(applyTask);
            }
        }

        // Call base class
        super.preload();
    }

    @Override
    public boolean isLoaded() {
        return FileManager.getInstance(player).isFileValid(player, options.getValue("uri"));
    }

    @Override
	public void start(int elapsed) throws Exception {

		startCalled = true;
		// Background media is never animated in (see startImage).
		isBackground = mediaId.equals("background");

		// There are three cases: nothing loaded (start a load unless one is running), already
		// applied (run the in-transition once), or loaded but not applied (apply it, which then
		// calls startImage).
		if (cachedDrawable == null) {
			if (!isPreparing) {
				// Kick off our task
				isPreparing = true;
				loadThread = new Thread(prepareTask, "PrepareImage" + mediaId);
				loadThread.setName("PrepareImage");
				loadThread.start();
			} // else a prepare is already running
		} else if (prepared) {
			// Start our in transition unless that has already happened
			if (!started) {
				startImage();
			}
		} else {
			// Our bitmap was prepared, go and call the apply task now
			player.runOnUiThread(applyTask);
		}

		super.start(elapsed);
	}

    private Bounds computeBounds(int bitmapWidth, int bitmapHeight) {
        int width = this.width;
        int height = this.height;
        int top = this.top;
        int left = this.left;

        // Compute center scale
        String scaleString = options.getString("scaleType", "center");

        if (scaleString.equals("center")) {
            // Only "center" shrinks the box to the image's aspect ratio. For an 800x600 region and
            // a 1600x900 image, the ratio is 1.78 > 1.33, so height = 800 / 1.78 = 450 and
            // "middle" adds 75 to top. For a 600x800 image, the ratio is 0.75, so width = 450 and
            // "center" adds 175 to left.
            float imageRatio = (float) bitmapWidth / bitmapHeight;
            float boundsRatio = (float) width / height;

            if (imageRatio > boundsRatio) {
                // Reduce the height of the image view to match the ratio/width
                height = (int) (this.width / imageRatio);
                String align = options.getString("valign", "middle");

                if (align.equals("middle")) {
                    top += (this.height - height) / 2;
                } else if (align.equals("bottom")) {
                    top += this.height - height;
                }

            } else {
                // Reduce the width
                width = (int) (imageRatio * this.height);
                String align = options.getString("align", "center");

                if (align.equals("center")) {
                    left += (this.width - width) / 2;

                } else if (align.equals("right")) {
                    left += this.width - width;
                }
            }
        }

        // We have everything we need to make our bounds object
        return new Bounds(top, left, width, height);
    }

    private void startImage() {

        // This is set before the paused check, so a start() that returns early here is not
        // retried.
        started = true;

        Logger.forTag(logTag).debug("startImage: %s, dimensions: %s", describe(), bounds.toString());

        if (!isPaused()) {
            return;
        }

        boolean shouldAnimate = (hasTransIn() && !isBackground);

        if (shouldAnimate) {
            try {
                options.animateIn(region.layout.getBounds(), getView(), bounds).start();
            } catch (Exception e) {
                // If the animation fails, the view falls back to being placed at its bounds
                // without a transition.
                shouldAnimate = false;
            }
        }

        if (!shouldAnimate) {
            // Just the image
            getView().setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.left, bounds.top));
        }
    }

    @Override
    public void stop() {
        // Reset our state back to non-starting
        resetFlags();

        // Release our reference to our drawable and the viewRef
        releaseResources();

        // Call base class
        super.stop();
    }
}
