/*
 * A Runnable that makes sure a region has a ViewStub child in its layout, tagged with the region
 * id, and then starts the region's first media item. The region's layoutFilter wraps the
 * AbsoluteLayout that receives the stub.
 */
package app.display;

import android.view.View;
import android.view.ViewStub;

import app.log.Logger;

public final class CreateStubTask implements Runnable {
    public final Region region;

    public CreateStubTask(Region region) {
        this.region = region;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Region region = this.region;
        // The stub is built only once per region and only while a context exists; if that step is
        // skipped, media playback below still runs.
        if (region.viewStub == null && region.context != null) {
            Logger.tag("Scene").debug("createAndAddViewStub: %s, children: %s", region.getName(), Integer.valueOf(region.layoutFilter.getChildCount()));
            region.viewStub = new ViewStub(region.context.getApplicationContext());
            int childCount = region.layoutFilter.getChildCount();
            int i = region.viewIndex;
            // addView(view, index) needs an index no greater than the child count, so a viewIndex
            // past the end appends the stub instead. For example, with 2 children and viewIndex 5,
            // the stub lands at position 2.
            if (childCount < i) {
                LayoutChildFilter layoutChildFilter = region.layoutFilter;
                String tag = region.regionId + "_stub";
                View view = region.viewStub;
                layoutChildFilter.getClass();
                view.setTag(tag);
                layoutChildFilter.layout.addView(view);
            } else {
                LayoutChildFilter layoutChildFilter = region.layoutFilter;
                String tag = region.regionId + "_stub";
                View view = region.viewStub;
                layoutChildFilter.getClass();
                view.setTag(tag);
                layoutChildFilter.layout.addView(view, i);
            }
        }
        // Playback starts at item 0 only when the region has at least one media item.
        if (region.mediaCount > 0) {
            region.playMedia(0, 0L, true);
        }
    }
}
