/*
 * Resolves the library file name through FileManager once, when the reader is built, then parses
 * that file again on each getItems call. Every item element becomes an RssItem whose title,
 * description, link and pubDate each come from the first matching element, with whitespace
 * trimmed, or an empty string when there is none.
 */
package app.rss;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.org.galrivio.player.FileManager;

/**
 * Reads the items of an RSS 2.0 feed saved in the library.
 */
public class RssFeedReader {
    private final File file;

    public RssFeedReader(Context context, String fileName) {
        this.file = FileManager.getFile(context, fileName);
    }

    public List<RssItem> getItems() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so external entities are never resolved
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nodes = dbf.newDocumentBuilder().parse(file).getElementsByTagName("item");

        List<RssItem> items = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element item = (Element) nodes.item(i);
            items.add(new RssItem(text(item, "title"), text(item, "description"), text(item, "link"), text(item, "pubDate")));
        }
        return items;
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, so a nested element
     * with the same tag can also supply the value.
     */
    private static String text(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
