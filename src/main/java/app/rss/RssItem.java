package app.rss;

/**
 * One item of an RSS feed; a part the feed does not give is an empty string.
 */
public class RssItem {
    private final String title;
    private final String description;
    private final String link;
    private final String date;

    RssItem(String title, String description, String link, String date) {
        this.title = title;
        this.description = description;
        this.link = link;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getDate() {
        return date;
    }
}
