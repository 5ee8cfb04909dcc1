/*
 * Builds an HTML page that embeds the Flash movie at the region's size, saves it as a temporary
 * file, and points the uri option at that page. The movie path is kept in a field so that a later
 * initialise does not embed the page in itself.
 */
package app.player.media;

import java.io.File;

import uk.org.galrivio.player.FileManager;

public class FlashMedia extends WebViewMedia {
    public final String logTag = "XFA:Flash";
    private String htmlFile;
    // The movie, read once: once the page is built, the uri option names the page
    private String uri;

    public FlashMedia() {
    }

    @Override
    public void initialise() {
        super.initialise();
        this.transparent = false;

        if (uri == null)
            uri = "file://" + FileManager.getStorageDir(player) + File.separator + options.getValue("uri");

        // Name of the html file for this media
        htmlFile = region.layout.getLayoutId() + "_" + region.regionId + "_" + mediaId + ".html";

        // The object and embed sizes use the width and height left by the base initialise, and the
        // background defaults to black when no colour option is set.
        String flashHtmlContent = "" +
                "<html>" +
                "<head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head>" +
                "\t<body style='margin:0; border:0; background-color: " + options.getString("background-color", "#000") + "'>" +
                "<object width='" + width + "' height='" + height + "'>" +
                "\t<param name='movie' value='" + uri + "' />" +
                "\t<param name='WMODE' value='transparent' />" +
                "\t<embed src='" + uri + "' wmode='transparent' width='" + width + "' height='" + height + "' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />" +
                "</object>" +
                "</body>" +
                "</html>";

        // Save this to a temp file
        saveTempFile(htmlFile, flashHtmlContent);

        // This runs only after saveTempFile has written the page. The movie's path stays in the
        // uri field.
        options.put("uri", "file://" + FileManager.getStorageDir(player) + File.separator + htmlFile);

        setPaused(true);
    }

    @Override
    public void dispose() {
        try {
            htmlFile = null;
        } catch (Exception ignored) {}

        super.dispose();
    }

    @Override
    public boolean isLoaded() {
        // Loaded means paused, which initialise sets once the page has been saved.
        return isPaused();
    }
}
