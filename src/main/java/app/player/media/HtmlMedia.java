package app.player.media;

public class HtmlMedia extends WebViewMedia {
    public final String logTag = "XFA:Html";
    private boolean contentLoaded = false;

    public HtmlMedia() {
    }

    @Override
    public void initialise() {
        super.initialise();

        // Determine whether we should be transparent or not.
        transparent = options.getInt("transparency", 1) == 1;

        refresh();

        contentLoaded = true;
    }

    @Override
    public void preload() {
        // After initialise has loaded the content, preload neither readies the base class nor
        // refreshes again.
        if (!contentLoaded) {
            super.preload();
            refresh();
        }
    }

    @Override
    public boolean isLoaded() {
        return isPaused();
    }
}
