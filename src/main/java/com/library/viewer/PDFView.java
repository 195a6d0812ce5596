/*
 * Renders page 0 in background tiles and draws them over a scaled thumbnail. load opens the
 * document, fits the page to the view width and starts a rendering thread. Each load pass drops
 * the queued tasks, turns the current cache set into an earlier one and lets PagesLoader queue
 * renders for the visible area. RenderingHandler returns each result through onRenderingTaskDone,
 * which caches the part and marks its cell; once the whole pass is rendered, the earlier sets are
 * dropped. onDraw maps page-relative bounds onto the page size at the current zoom.
 */
package com.library.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.View;

import com.library.pdf.pdfbox.PDFiumManager;
import com.library.pdfium.PdfDocument;
import com.library.pdfium.util.SizeF;

/**
 * Shows page 0 of a PDF file fitted to the view's width: a thumbnail of the whole page and, when
 * zoomed in, the rendered parts around the visible area over it. Scrolling is the View's own.
 */
public class PDFView extends View {

    /**
     * These fields are package-private so the other viewer classes can reach them; pdfFile,
     * renderingHandler and pagesLoader stay null until load succeeds.
     */
    PdfFile pdfFile;
    final CacheManager cacheManager = new CacheManager();
    RenderingHandler renderingHandler;
    PagesLoader pagesLoader;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float zoom = 1f;
    private int thumbnailMaxWidth = 1000;
    private float thumbnailRatio = 1f;
    private boolean doubleTruck;
    private boolean bestQuality;
    private boolean annotationRendering;
    /**
     * Held in thumbnail pixels, because onDraw clips after it scales the canvas; null means the
     * whole thumbnail is drawn.
     */
    private Rect thumbnailAreaToClear;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the file and starts loading. Returns false when the file cannot be opened.
     */
    public boolean load(String path) {
        PDFiumManager manager = PDFiumManager.getInstance(getContext());
        PdfDocument document = manager.openDocument(path);
        // On failure nothing is set, so pdfFile stays null and both loadPages and onDraw do
        // nothing.
        if (document == null) {
            return false;
        }

        pdfFile = new PdfFile(manager.getCore(), document);
        // Before layout getWidth() is 0; onSizeChanged fits the page again once the width is
        // known.
        pdfFile.recalculatePageSizes(getWidth());
        HandlerThread renderingThread = new HandlerThread("PDF renderer");
        renderingThread.start();
        renderingHandler = new RenderingHandler(renderingThread.getLooper(), this);
        pagesLoader = new PagesLoader(this);
        loadPages();
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pdfFile != null) {
            pdfFile.recalculatePageSizes(w);
            loadPages();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        loadPagesIfMoved();
    }

    /**
     * The zoom is not clamped. A new value differs from the loaded scale, so loadPagesIfMoved
     * reloads, and invalidate redraws the thumbnail at the new size before any part arrives.
     */
    public void zoomTo(float zoom) {
        this.zoom = zoom;
        loadPagesIfMoved();
        invalidate();
    }

    private Rect getVisibleRect() {
        return new Rect(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
    }

    private void loadPagesIfMoved() {
        Rect loaded = pagesLoader == null ? null : pagesLoader.getLoaded();
        // Reloads when nothing is loaded yet, when the visible rect leaves the loaded one, or when
        // the zoom differs from the scale that rect was loaded at.
        if (loaded == null || !loaded.contains(getVisibleRect()) || pagesLoader.getLoadedScale() != zoom) {
            loadPages();
        }
    }

    /**
     * Drops the pending render tasks and loads the visible area in a new set. Parts reused from
     * earlier sets are rendered already.
     */
    private void loadPages() {
        if (pdfFile == null || getWidth() == 0) {
            return;
        }

        // This removes only the tasks that have not started; a task that is already running still
        // posts its result.
        renderingHandler.removeCallbacksAndMessages(null);
        // The old parts stay drawable as an earlier set until the new pass is rendered, so the
        // page does not go blank while rendering.
        cacheManager.makeANewSet();
        pagesLoader.setLoaded(getVisibleRect());
        pagesLoader.loadPages();
        // Parts moved back from earlier sets are already rendered and no task will report them, so
        // their cells are marked here; without this, the pass would never count as done.
        for (PagePart part : cacheManager.getCurrentSet()) {
            pagesLoader.setCellRendered(part.cacheOrder);
        }
        dropEarlierSetsIfRendered();
    }

    /**
     * Takes a finished render task on the UI thread: its part, or null when it yielded none.
     */
    void onRenderingTaskDone(PagePart part, boolean thumbnail, int cacheOrder) {
        if (part == null) {
            // A null part means the render failed or its size rounded to 0; removing its cells
            // keeps the pass from waiting for it.
            if (!thumbnail) {
                pagesLoader.removeCells(cacheOrder);
            }
        } else if (thumbnail) {
            cacheManager.cacheThumbnail(part);
        } else {
            cacheManager.cachePart(part);
            pagesLoader.setCellRendered(cacheOrder);
        }
        dropEarlierSetsIfRendered();
    }

    /**
     * Once every cell of the pass is rendered, drops the earlier sets and, while zoomed in, notes the
     * thumbnail area that the parts cover.
     */
    private void dropEarlierSetsIfRendered() {
        // Cleared first, so that while a pass is still rendering the whole thumbnail is drawn
        // under the parts.
        thumbnailAreaToClear = null;
        if (pagesLoader.allCellsRendered() == -1) {
            cacheManager.dropEarlierSets();
            if (pagesLoader.mustClearVisibleAreaOnThumb()) {
                thumbnailAreaToClear = pagesLoader.getThumbnailAreaToClear(0);
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pdfFile == null) {
            return;
        }

        // Example: a 595 x 842 pt page in a 400 px wide view is 400 x 566 px at scale 1, and so
        // 800 x 1132 at zoom 2.
        SizeF size = pdfFile.getScaledPageSize(0, zoom);
        PagePart thumbnail = cacheManager.getThumbnail();
        if (thumbnail != null) {
            canvas.save();
            canvas.scale(size.getWidth() / thumbnail.renderedBitmap.getWidth(), size.getHeight() / thumbnail.renderedBitmap.getHeight());
            if (thumbnailAreaToClear != null) {
                canvas.clipOutRect(thumbnailAreaToClear);
            }
            canvas.drawBitmap(thumbnail.renderedBitmap, 0, 0, paint);
            canvas.restore();
        }

        for (PagePart part : cacheManager.getPageParts()) {
            RectF bounds = part.pageRelativeBounds;
            // Bounds run from 0 to 1 of the page, so (0.25, 0, 0.5, 0.25) on an 800 x 1132 page
            // becomes (200, 0, 400, 283); a null source rect stretches the whole bitmap into it.
            canvas.drawBitmap(part.renderedBitmap, null, new RectF(bounds.left * size.getWidth(), bounds.top * size.getHeight(),
                    bounds.right * size.getWidth(), bounds.bottom * size.getHeight()), paint);
        }
    }

    public float getScale() {
        return zoom;
    }

    /**
     * Parts are loaded only while zoomed in.
     */
    public boolean isThumbnailClear() {
        return zoom > 1f;
    }

    public int getThumbnailMaxWidth() {
        return thumbnailMaxWidth;
    }

    public void setThumbnailMaxWidth(int thumbnailMaxWidth) {
        this.thumbnailMaxWidth = thumbnailMaxWidth;
    }

    public float getThumbnailRatio() {
        return thumbnailRatio;
    }

    public void setThumbnailRatio(float thumbnailRatio) {
        this.thumbnailRatio = thumbnailRatio;
    }

    public boolean isDoubleTruck() {
        return doubleTruck;
    }

    public void setDoubleTruck(boolean doubleTruck) {
        this.doubleTruck = doubleTruck;
    }

    public boolean isBestQuality() {
        return bestQuality;
    }

    public void setBestQuality(boolean bestQuality) {
        this.bestQuality = bestQuality;
    }

    public boolean isAnnotationRendering() {
        return annotationRendering;
    }

    public void setAnnotationRendering(boolean annotationRendering) {
        this.annotationRendering = annotationRendering;
    }
}
