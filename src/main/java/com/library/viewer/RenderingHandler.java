/*
 * Runs render tasks in the order they were posted on a background looper. Each task renders into a
 * new bitmap through PdfFile, then posts the part, or null when there is none, to the UI thread,
 * where PDFView.onRenderingTaskDone takes it.
 */
package com.library.viewer;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.library.viewer.exception.PageRenderingException;

/**
 * Renders parts on its own background looper and hands each back to the PDFView on the UI thread.
 */
class RenderingHandler extends Handler {

    private static final String TAG = "RENDERING_HANDLER";

    private final PDFView pdfView;
    /**
     * Results go through the main looper so that PDFView's caches change only on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    RenderingHandler(Looper looper, PDFView pdfView) {
        super(looper);
        this.pdfView = pdfView;
    }

    void addRenderingTask(final int page, final float width, final float height, final RectF bounds, final boolean thumbnail,
                          final int cacheOrder, final boolean bestQuality, final boolean annotationRendering) {
        post(new Runnable() {
            @Override
            public void run() {
                PagePart part = null;
                try {
                    part = proceed(page, width, height, bounds, thumbnail, cacheOrder, bestQuality, annotationRendering);
                } catch (PageRenderingException e) {
                    // The part stays null, so the view drops the task's cells instead of waiting
                    // for them.
                    Log.e(TAG, "cannot render part " + cacheOrder, e);
                }
                final PagePart renderedPart = part;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pdfView.onRenderingTaskDone(renderedPart, thumbnail, cacheOrder);
                    }
                });
            }
        });
    }

    /**
     * Renders the page at the size where bounds cover width x height pixels, shifted so that the
     * bounds' top-left corner lands at the bitmap's (0, 0). Null when the size rounds to 0.
     */
    private PagePart proceed(int page, float width, float height, RectF bounds, boolean thumbnail, int cacheOrder,
                             boolean bestQuality, boolean annotationRendering) throws PageRenderingException {
        // The page is opened before the size check, so a page that cannot be opened fails even
        // when the size would round to 0.
        pdfView.pdfFile.openPage(page);
        // Example: a width of 0.4 rounds to 0 and yields null, while 255.6 rounds to 256.
        int w = Math.round(width);
        int h = Math.round(height);
        if (w == 0 || h == 0) {
            return null;
        }

        // RGB_565 has no alpha and uses half the bytes per pixel; ARGB_8888 is used only for
        // bestQuality.
        Bitmap render = Bitmap.createBitmap(w, h, bestQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        // This is the page size in pixels that makes the bounds span the bitmap: w = 256 with
        // bounds 0.25 wide gives a 1024 px page.
        float pageWidth = w / bounds.width();
        float pageHeight = h / bounds.height();
        // Shifts the page left and up by the start of the bounds: left 0.5 on a 1024 px page gives
        // -512, so page x 512 lands on bitmap x 0.
        pdfView.pdfFile.renderPageBitmap(render, page, Math.round(-bounds.left * pageWidth), Math.round(-bounds.top * pageHeight),
                Math.round(pageWidth), Math.round(pageHeight), annotationRendering);
        return new PagePart(page, render, bounds, thumbnail, cacheOrder);
    }
}
