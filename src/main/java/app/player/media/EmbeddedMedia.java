package app.player.media;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.XmdsClient;

public class EmbeddedMedia extends WebViewMedia {

    public final String logTag = "XFA:Embedded";

    private String cacheFileName;

    /**
     * If the asset cannot be read, the page falls back to "<html></html>" with no placeholders.
     * width fills both [[Width]] and [[ViewPortWidth]].
     */
    private void buildEmbedPage() {
        // Read out HTML from the assets folder
        String html = "<html></html>";
        try {
            html = readAssetHtml();
        } catch (IOException e) {
            // Do nothing - default to empty HTML
        }

        // Work out the local file name of our URI
        cacheFileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + this.mediaId + ".html";

        // Replace things in the HTML accordingly.
        html = html.replace("[[JavaScript]]", buildScriptTags())
                .replace("[[HeadContent]]", options.getString("embedScript", ""))
                .replace("[[BodyContent]]", options.getString("embedHtml", ""))
                .replace("[[Width]]", "" + width)
                .replace("[[Height]]", "" + height)
                .replace("[[ViewPortWidth]]", "" + width);

        // Save HTML to a temporary file
        saveTempFile(cacheFileName, html);

        // Store for later cleanup.
        options.put("uri", "file://" + FileManager.getStorageDir(player) + File.separator + cacheFileName);

        // Ready for preload
        setPaused(true);
    }

    @Override
    public void initialise() {
        super.initialise();

        // These are set before the page is built, because initialiseWebView reads them.
        transparent = options.getInt("transparency", 1) == 1;

        useCache = AppSettings.isWebCacheEnabled();

        // XMDS 4 or later downloads the page through refresh. Older servers build it from the
        // asset template.
        if (XmdsClient.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
            refresh();
        } else {
            buildEmbedPage();
        }
    }

    @Override
    public void dispose() {
        try {
            cacheFileName = null;
        } catch (Exception e) {
            // We tried.
        }

        super.dispose();
    }

    @Override
    public boolean isLoaded() {
        return isPaused();
    }
}
