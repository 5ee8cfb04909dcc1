package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;

import app.database.LogEntry;
import h.a.a.exceptions.ExchangeException;
import uk.org.galrivio.player.FileManager;

/**
 * Fetches a widget's resource (its HTML, made by the CMS) into the library.
 */
public class GetFileRequest implements Runnable {

    private final Context context;
    private final int layoutId;
    private final String regionKey;
    private final String mediaId;
    private final String cacheFileName;

    /**
     * @throws ExchangeException when no CMS is set to ask
     */
    public GetFileRequest(Context context, int layoutId, String regionKey, String mediaId, String cacheFileName) throws ExchangeException {
        if (Strings.isNullOrEmpty(AppSettings.getCmsAddress())) {
            throw new ExchangeException("No CMS to get resource " + mediaId + " from");
        }
        this.context = context;
        this.layoutId = layoutId;
        this.regionKey = regionKey;
        this.mediaId = mediaId;
        this.cacheFileName = cacheFileName;
    }

    @Override
    public void run() {
        try {
            fetchResource(context, layoutId, regionKey, mediaId, cacheFileName);
        } catch (Exception e) {
            ErrorReporter.report(new LogEntry(context, LogEntry.TYPE_ERROR, "GetResource", "Resource " + mediaId + " not fetched: " + e.getMessage()));
        }
    }

    /** Asks the CMS for a widget resource and saves it in the library. */
    static void fetchResource(Context context, int layoutId, String regionId, String mediaId, String fileName) throws Exception {
        String html = XmdsClient.getResource(context, layoutId, regionId, mediaId);
        FileManager.getInstance(context).commitText(context, fileName, html);
    }
}
