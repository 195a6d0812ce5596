package com.library.viewer;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * Rendered parts on the UI thread. Each loading pass starts a new set; parts of earlier sets are
 * still drawn, and reused when the new pass asks for the same bounds, until they are dropped.
 */
class CacheManager {

    private final List<PagePart> earlierSets = new ArrayList<>();
    private final List<PagePart> currentSet = new ArrayList<>();
    private PagePart thumbnail;

    void makeANewSet() {
        earlierSets.addAll(currentSet);
        currentSet.clear();
    }

    void dropEarlierSets() {
        for (PagePart part : earlierSets) {
            part.renderedBitmap.recycle();
        }
        earlierSets.clear();
    }

    void cachePart(PagePart part) {
        currentSet.add(part);
    }

    void cacheThumbnail(PagePart part) {
        if (thumbnail != null) {
            thumbnail.renderedBitmap.recycle();
        }
        thumbnail = part;
    }

    /**
     * Moves a part with these bounds from an earlier set into the current one, under the new order.
     */
    boolean upPartIfContained(int page, RectF pageRelativeBounds, int toOrder) {
        for (PagePart part : earlierSets) {
            if (part.page == page && part.pageRelativeBounds.equals(pageRelativeBounds)) {
                earlierSets.remove(part);
                part.cacheOrder = toOrder;
                currentSet.add(part);
                return true;
            }
        }
        return false;
    }

    boolean containsThumbnail(int page, RectF pageRelativeBounds) {
        return thumbnail != null && thumbnail.page == page && thumbnail.pageRelativeBounds.equals(pageRelativeBounds);
    }

    PagePart getThumbnail() {
        return thumbnail;
    }

    List<PagePart> getCurrentSet() {
        return currentSet;
    }

    /**
     * Earlier sets first, so the current set is drawn over them.
     */
    List<PagePart> getPageParts() {
        List<PagePart> parts = new ArrayList<>(earlierSets);
        parts.addAll(currentSet);
        return parts;
    }
}
