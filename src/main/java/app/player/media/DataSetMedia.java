package app.player.media;

public class DataSetMedia extends WebViewMedia {

    public final String logTag = "XFA:DataSet";

    @Override
    public void initialise() {
        // Run the parents prepare method
        super.initialise();

        // refresh (which will sort out our URI and cause the HTML to be built)
        refresh();

        // Once set, preload returns at once and skips both the WebView build and a second
        // refresh.
        ready = true;
    }

    @Override
    public void preload() {
        if (ready) return;

        super.preload();

        refresh();
    }
}
