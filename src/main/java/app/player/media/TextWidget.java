/*
 * Builds the text widget's page in one of two ways. Either it downloads and loads the page through
 * the parent class, or it fills a bundled HTML template with the text option and the region size,
 * saves the result, and points the uri option at the saved file.
 */
package app.player.media;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.XmdsClient;

public class TextWidget extends WebViewMedia {
	private String htmlFileName;
	public final String logTag = "XFA:Text";

	@Override
	public void initialise() {
		super.initialise();

		boolean xmds = getOptions().getString("xmds", "0").equals("1");

		if(xmds || XmdsClient.getVersion(player.getApplicationContext(),false) >= 4){
			downloadAndLoad(120);
		}else writeHtmlPage();
		getOptions().put("isPreNavigate", "1");
	}

	private void writeHtmlPage() {
		// This is kept if the template cannot be read, so none of the placeholders below are found
		// and the saved page is empty.
		String html = "<html></html>";
		try {
			html = readAssetHtml();
		} catch (IOException ignored) {
		}
		// The name is unique per layout, region and media, for example 7_3_42.html.
		this.htmlFileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + mediaId + ".html";
		html = html.replace("[[JavaScript]]", buildScriptTags())
				.replace("[[HeadContent]]", buildRenderScript("text"))
				.replace("[[BodyContent]]", getOptions().getValue("text"))
				.replace("[[Width]]", "" + width)
				.replace("[[Height]]", "" + height)
				.replace("[[ViewPortWidth]]", "" + width);
		saveTempFile(htmlFileName, html);
		getOptions().put("uri", "file://" + FileManager.getStorageDir(player) + File.separator + htmlFileName);
		setPaused(true);
	}

	@Override
	public void dispose() {
		try{
			htmlFileName = null;
		}catch (Exception ignored){

		}
		super.dispose();
	}

	@Override
	public boolean isLoaded() {
		if( !isPaused()) return false;

		return true;
	}
}
