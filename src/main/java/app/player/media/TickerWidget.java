/*
 * Builds a ticker page from a feed: the feed file is downloaded into storage and read as items,
 * and each chosen item fills a template. The results are wrapped in spans or divs and placed into
 * a bundled HTML page. With the xmds option set, or a client version of 4 or more, the parent's
 * refresh path is used instead, and the ready flag stops preload from repeating it. Success is
 * signalled by setting the paused flag, which isLoaded reports; a failure clears it and leaves the
 * uri option unchanged.
 */
package app.player.media;

import app.database.LogEntry;
import h.a.a.exceptions.ExchangeException;
import app.rss.RssFeedReader;
import app.rss.RssItem;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.xmds.FileDownloadTask;
import uk.org.galrivio.xmds.XmdsClient;

public class TickerWidget extends WebViewMedia {
	private String xmlFileName, htmlFileName, sourceUri;
	public final String logTag = "XFA:Ticker";


	@Override
	public void initialise() {
		super.initialise();

		boolean xmds = getOptions().getString("xmds", "0").equals("1");

		if(xmds || XmdsClient.getVersion(player.getApplicationContext(),false) >= 4){
			refresh();
			ready = true;
		}else writeHtmlPage();

	}

	private void writeHtmlPage() {
		String html = "<html></html>";
		try {
			html = readAssetHtml();
		} catch (IOException ignored) {
		}
		this.xmlFileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + mediaId + ".xml";
		this.htmlFileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + mediaId + ".html";

		// First we inspect the xml file
		boolean download = false;
		try {
			// Read once: once the page is built, the uri option names the page, not the feed
			if (sourceUri == null)
				this.sourceUri = URLDecoder.decode(getOptions().getValue("uri"), "UTF-8");
			File sourceFile = FileManager.getFile(player, xmlFileName);
			int minutes = Integer.parseInt(getOptions().getString("updateInterval", "5"));
			Date now = new Date();
			// With the default 5 minutes, a file last modified more than 300000 ms ago is marked
			// for download, but the page is still built from the stale copy first and the fresh
			// copy is fetched afterwards. A missing file, or an interval of 0, forces a blocking
			// download before the page is built.
			if (sourceFile.exists() && minutes != 0) {
				// Valid (and always download if minutes is 0)
				// are we due to download?
				if (sourceFile.lastModified() + (minutes * 60 * 1000) < now.getTime()) {
					download = true;
				}
			} else {
				try {
					ErrorReporter.executeNow(new FileDownloadTask(player.getApplicationContext(), sourceUri, xmlFileName));
				} catch (ExchangeException ex) {
					ErrorReporter.submit(new LogEntry(
							player.getApplicationContext(),
							LogEntry.TYPE_AUDIT,
							logTag,
							ex.getMessage()));
				}
				// A download error is only logged, so the file's existence is checked again here.
				// A missing file, like an updateInterval that is not a number, ends in the catch
				// below with the paused flag cleared.
				if (!sourceFile.exists()) {
					throw new Exception("File does not exist");
				}
			}
		} catch (Exception ex) {
			setPaused(false);
			return;
		}

		// Now inspect the XML file and build the HTML page
		// At this point the XML file exists, but it might be stale
		// The item builder method returns the page to use.
		String itemsHtml;
		try {
			itemsHtml = buildItemsHtml();
		} catch (Exception e) {
			setPaused(false);
			return;
		}

		// Build the output html file
		html = html.replace("[[JavaScript]]", buildScriptTags())
				.replace("[[HeadContent]]", buildRenderScript("ticker"))
				.replace("[[BodyContent]]", itemsHtml)
				.replace("[[Width]]", "" + width)
				.replace("[[Height]]", "" + height)
				.replace("[[ViewPortWidth]]", "" + width);
		saveTempFile(htmlFileName, html);
		getOptions().put("uri", "file://" + FileManager.getStorageDir(player) + File.separator + htmlFileName);

		if (download) {
			try {
				ErrorReporter.executeNow(new FileDownloadTask(player.getApplicationContext(), sourceUri, xmlFileName));
			} catch (ExchangeException ex) {
				ErrorReporter.submit(new LogEntry(
						player.getApplicationContext(),
						LogEntry.TYPE_AUDIT,
						logTag,
						ex.getMessage()));
			}
		}
		setPaused(true);
	}

	private String buildItemsHtml() throws Exception {
		// Take the options required to build these items:
		StringBuilder itemBuilder = new StringBuilder();
		String template = getOptions().getValue("template");
		if (template.isEmpty())
			throw new Exception("Empty template in Options for " + this.mediaId);

		String direction = getOptions().getString("direction", "none");
		String takeItemsFrom = getOptions().getString("takeItemsFrom", "start");
		boolean durationIsPerItem = getOptions().getInt("durationIsPerItem", 0) != 0;
		int numItems = getOptions().getInt("numItems", 0);

		// Try to open the file
		RssFeedReader widgetReader = new RssFeedReader(player, xmlFileName);
		List<RssItem> items = widgetReader.getItems();
		// An empty feed gives an empty body and a fixed duration of 10.
		if (items.size() == 0) {
			duration = 10;
			return itemBuilder.toString();
		}

		// What strategy do we take
		if (numItems == 0)
			numItems = items.size();

		// Per item: the items shown, at most the feed's
		if (durationIsPerItem)
			duration = duration * Math.min(numItems, items.size());

		int itemCount = 0;
		for (RssItem item : items) {
			itemCount++;
			// With 10 items and numItems 3, "end" skips items 1 to 7 and keeps 8 to 10, while
			// "start" keeps 1 to 3 and then stops; any other value keeps every item.
			if (takeItemsFrom.equals("end") && itemCount <= items.size() - numItems)
				continue;
			if (takeItemsFrom.equals("start") && itemCount > numItems)
				break;

			// Each item starts from the unchanged template
			String itemHtml;
			try {
				// If the title cannot be substituted, the raw template is used; if a later field
				// fails, the item keeps what was substituted before it.
				itemHtml = template.replace("[Title]", item.getTitle());
				try {
					itemHtml = itemHtml.replace("[Description]", item.getDescription());
					itemHtml = itemHtml.replace("[Link]", item.getLink());
					itemHtml = itemHtml.replace("[Date]", item.getDate());
				} catch (Exception ignored) {
				}
			} catch (Exception ignored) {
				itemHtml = template;
			}

			// Horizontal scrolling uses inline spans, and any other direction gets one block div
			// per item.
			if (direction.equals("left") || direction.equals("right")) {
				itemBuilder.append("<span class=\"article\">" + itemHtml + "</span>");
				continue;
			}

			itemBuilder.append("<div class=\"XiboRssItem\">" + itemHtml + "</div>");
		}
		return itemBuilder.toString();
	}

	@Override
	public void dispose() {
		try{
			xmlFileName = null;
			htmlFileName = null;
			sourceUri = null;
		}catch (Exception ignored){

		}
		super.dispose();
	}

	@Override
	public void preload() {
		// The flag is set after initialise took the refresh path, so that work is not repeated.
		if (ready)
			return;

		super.preload();
		boolean xmds = getOptions().getString("xmds", "0").equals("1");

		if(xmds || XmdsClient.getVersion(player.getApplicationContext(),false) >= 4) refresh();
	}

	@Override
	public boolean isLoaded() {
		if( !isPaused()) return false;

		return true;
	}
}
