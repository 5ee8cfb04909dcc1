package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An ImageView for CachedBitmapDrawables: it lets go of its drawable when it leaves the window and
 * skips drawing one whose bitmap has already been recycled, which would otherwise throw.
 */
public class SelfRecyclingImageView extends ImageView {
    public SelfRecyclingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable instanceof CachedBitmapDrawable && !((CachedBitmapDrawable) drawable).isValid()) {
            return;
        }
        super.onDraw(canvas);
    }
}
