package com.library.viewer;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * A rendered rectangle of a page; its bounds are relative to the page (0 to 1).
 */
class PagePart {

    final int page;
    final Bitmap renderedBitmap;
    final RectF pageRelativeBounds;
    final boolean thumbnail;
    int cacheOrder;

    PagePart(int page, Bitmap renderedBitmap, RectF pageRelativeBounds, boolean thumbnail, int cacheOrder) {
        this.page = page;
        this.renderedBitmap = renderedBitmap;
        this.pageRelativeBounds = pageRelativeBounds;
        this.thumbnail = thumbnail;
        this.cacheOrder = cacheOrder;
    }
}
