package com.library.viewer;

import android.graphics.Bitmap;

import com.library.pdfium.PdfDocument;
import com.library.pdfium.PdfiumCore;
import com.library.pdfium.util.SizeF;
import com.library.viewer.exception.PageRenderingException;

/**
 * An open document with its pages fitted to the view width.
 */
class PdfFile {

    private final PdfiumCore pdfiumCore;
    private final PdfDocument pdfDocument;
    private SizeF pageSize;

    PdfFile(PdfiumCore pdfiumCore, PdfDocument pdfDocument) {
        this.pdfiumCore = pdfiumCore;
        this.pdfDocument = pdfDocument;
    }

    /**
     * Fits page 0 to the view width once, so that drawing does not wait on a render for the page's
     * size.
     */
    void recalculatePageSizes(int viewWidth) {
        pageSize = new SizeF(viewWidth, (float) viewWidth * getPageHeightPoint(0) / getPageWidthPoint(0));
    }

    int getPageWidthPoint(int pageIndex) {
        return pdfiumCore.getPageWidthPoint(pdfDocument, pageIndex);
    }

    int getPageHeightPoint(int pageIndex) {
        return pdfiumCore.getPageHeightPoint(pdfDocument, pageIndex);
    }

    /**
     * Page 0 in pixels at scale 1: as wide as the view, with the page's aspect. The viewer shows
     * only page 0.
     */
    SizeF getPageSize(int pageIndex) {
        return pageSize;
    }

    SizeF getScaledPageSize(int pageIndex, float scale) {
        SizeF size = getPageSize(pageIndex);
        return new SizeF(size.getWidth() * scale, size.getHeight() * scale);
    }

    void openPage(int pageIndex) throws PageRenderingException {
        try {
            pdfiumCore.openPage(pdfDocument, pageIndex);
        } catch (Exception e) {
            throw new PageRenderingException(pageIndex, e);
        }
    }

    void renderPageBitmap(Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY, boolean annotationRendering) {
        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY, annotationRendering);
    }
}
