package com.library.viewer;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.library.pdfium.util.SizeF;
import com.library.viewer.exception.PageRenderingException;
import com.library.viewer.util.Constants;
import com.library.viewer.util.MathUtils;
import com.library.viewer.util.Util;

import java.util.HashMap;
import java.util.Iterator;

/** Class that loads the cache before it is displayed
 *
 */
public class PagesLoader {

    final static String TAG = "PAGES_LOADER";

    /**
     * Calculation holder object
     */
    private class Holder {
        int firstRow; // Element calc
        int lastRow; // Element calc
        int firstCol; // Element calc
        int lastCol; // Element calc
        int page; // Page calc
    }

    /**
     * Calculation holder object
     */
    private class GridSize {
        int rows; // Grid calc
        int cols; // Grid calc
    }

    /**
     * Page relative rect covering the whole page, used for the thumbnail
     */
    private final RectF thumbnailRect = new RectF(0, 0, 1, 1);

    /**
     * PdfView
     */
    private PDFView pdfView;

    /**
     * Currently visible rect
     */
    private Rect visible;

    /**
     * Preload offset in pixels
     */
    private final int preloadOffset;

    /**
     * Re-used grid calculations
     */
    private final Holder holder = new Holder();

    /**
     * Re-used grid calculations
     */
    private final GridSize firstGrid = new GridSize();

    /**
     * The current loaded scale (re-set for each preload)
     */
    private float scale;

    /**
     * Re-used part size that can change based on page width / height ratio
     */
    private float pageRelativePartWidth, pageRelativePartHeight;

    /**
     * Re-used part size that can change based on page width / height ratio
     */
    private float partRenderWidth, partRenderHeight;

    /**
     * Page row height calculated for re-use
     */
    private float rowHeight = 0f;

    /**
     * Page colomn width calculated for re-use
     */
    private float colWidth = 0f;

    /**
     * Visible area with added preload offset
     */
    private RectF visibleWithOffset;

    /**
     * Counter
     */
    private int cacheOrder;

    /**
     * Construct
     *
     * @param pdfView the pdfView
     */
    PagesLoader(PDFView pdfView) {
        this.pdfView = pdfView;
        // The preload offset is converted once to pixels for this context.
        preloadOffset = Util.getDP(pdfView.getContext(), Constants.PRELOAD_OFFSET);
    }

    /**
     * Get the page parts columns and rows
     *
     * @param grid The re-sued holder
     * @param pageIndex the document page index
     */
    private void getPageColsRows(GridSize grid, int pageIndex) {
        SizeF size = pdfView.pdfFile.getPageSize(pageIndex);

        // Image parts sized apropriately to PART_SIZE
        grid.rows = MathUtils.ceil(size.getHeight() * scale / Constants.PART_SIZE);
        grid.cols = MathUtils.ceil(size.getWidth() * scale / Constants.PART_SIZE);
    }

    /**
     * Get the page and the range of parts covered by the visible area plus preload offset
     *
     * @param holder The re-sued holder
     * @param grid The re-sued holder
     * @return The holder filled with the page and the first and last rows and cols
     */
    private Holder getPageAndCoordsByOffset(Holder holder, GridSize grid) {
        /**
         * Page and position on document
         */
        holder.page = 0;

        // Rows and columns
        getPageColsRows(grid, holder.page);
        SizeF scaledPageSize = pdfView.pdfFile.getScaledPageSize(holder.page, pdfView.getScale());

        // Height and Width of the page piece
        rowHeight = scaledPageSize.getHeight() / grid.rows;
        colWidth = scaledPageSize.getWidth() / grid.cols;

        // Add preload offfset setting to currently visible
        visibleWithOffset = new RectF();
        // Clamping to the page keeps the first row and column at 0 or more and the last at most
        // rows or cols.
        visibleWithOffset.left = Math.max(visible.left - preloadOffset, 0);
        visibleWithOffset.top = Math.max(visible.top - preloadOffset, 0);
        visibleWithOffset.right = Math.min(visible.right + preloadOffset, scaledPageSize.getWidth());
        visibleWithOffset.bottom = Math.min(visible.bottom + preloadOffset, scaledPageSize.getHeight());

        // Calculate first and last rows and cols
        holder.firstRow = MathUtils.floor(visibleWithOffset.top / rowHeight);
        holder.firstCol = MathUtils.floor(visibleWithOffset.left / colWidth);
        // ceil keeps a partly covered bottom or right part; the inclusive loops may reach one past
        // the grid, and loadCell skips that cell.
        holder.lastRow = MathUtils.ceil(visibleWithOffset.bottom / rowHeight);
        holder.lastCol = MathUtils.ceil(visibleWithOffset.right / colWidth);
        return holder;
    }

    private void calculatePartSize(GridSize grid) {
        pageRelativePartWidth = 1f / grid.cols;
        pageRelativePartHeight = 1f / grid.rows;
        // Full-page render width at which each part is PART_SIZE pixels wide. With 4 columns
        // relative width is 0.25, so this is 4 * PART_SIZE; loadCell multiplies back by 0.25.
        partRenderWidth = Constants.PART_SIZE / pageRelativePartWidth;
        partRenderHeight = Constants.PART_SIZE / pageRelativePartHeight;
    }

    /**
     * Load all the pages in the visible area that is after the offset
     */
    private void loadVisible() {
        // Calculate page and grid coords
        getPageAndCoordsByOffset(holder, firstGrid);

        try {
            // Load the page so thumbnail setting can be done
            pdfView.pdfFile.openPage(0);
        } catch (PageRenderingException e) {
            e.printStackTrace();
        }

        // Load thumbnail of the page if it is not rendered
        loadThumbnail(holder.page);

        // All parts of page
        if (mustClearVisibleAreaOnThumb()) {
            loadPageCenter(holder, firstGrid, Constants.CACHE_SIZE);
        }
    }

    public boolean mustClearVisibleAreaOnThumb() {
        Log.d(TAG, "mustClearVisibleAreaOnThumb scale: " + scale);
        return pdfView.isThumbnailClear();
    }

    /**
     * Load the center part of the pdf page
     *
     * @param firstHolder the pdf holder containing row and col data
     * @param grid the grid holder containing row and col data
     * @param nbOfPartsLoadable the amount of pdf parts loaded
     * @return the amount of parts loaded
     */
    private int loadPageCenter(Holder firstHolder, GridSize grid, int nbOfPartsLoadable) {
        // Load the center parts
        calculatePartSize(grid);

        // Load all the parts on the page that are visible or cached
        return loadPage(firstHolder.page, firstHolder.firstRow, firstHolder.lastRow, firstHolder.firstCol, firstHolder.lastCol,
                nbOfPartsLoadable);
    }

    /**
     * Load the page rows and cols from a pdf
     *
     * @param page the position in the document
     * @param firstRow the first row
     * @param lastRow the last row
     * @param firstCol the first col
     * @param lastCol the last col
     * @param nbOfPartsLoadable the amount of parts loaded
     * @return the amount of parts loaded
     */
    private int loadPage(int page, int firstRow, int lastRow, int firstCol, int lastCol, int nbOfPartsLoadable) {
        int nbOfPartsLoaded = 0;

        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                if (loadCell(page, row, col, pageRelativePartWidth, pageRelativePartHeight))
                    nbOfPartsLoaded++;

                // Stops once nbOfPartsLoadable cells are accepted; skipped cells do not count.
                if (nbOfPartsLoaded >= nbOfPartsLoadable)
                    return nbOfPartsLoaded;
            }
        }

        return nbOfPartsLoaded;
    }

    /**
     * Load a page piece in the grid
     *
     * @param page position in the document
     * @param row the row
     * @param col the col
     * @param pageRelativePartWidth the page relative width coords
     * @param pageRelativePartHeight the page relative height coords
     * @return if the piece was loaded
     */
    private boolean loadCell(int page, int row, int col, float pageRelativePartWidth, float pageRelativePartHeight) {
        float relX = pageRelativePartWidth * col;
        float relY = pageRelativePartHeight * row;

        float relWidth = pageRelativePartWidth, relHeight = pageRelativePartHeight;

        float renderWidth = partRenderWidth;
        float renderHeight = partRenderHeight;

        // Clamps the last column or row to the page edge. With 3 columns, col 3 gives relX near 1
        // and a width of zero or less, so renderWidth fails the check below and the cell is
        // skipped.
        if (relX + relWidth > 1) relWidth = 1 - relX;
        if (relY + relHeight > 1) relHeight = 1 - relY;

        renderWidth *= relWidth;
        renderHeight *= relHeight;

        RectF pageRelativeBounds = new RectF(relX, relY, relX + relWidth, relY + relHeight);

        if (renderWidth > 0 && renderHeight > 0) {

            // A part already cached has its order moved to cacheOrder instead of being rendered
            // again.
            if (!pdfView.cacheManager.upPartIfContained(page, pageRelativeBounds, cacheOrder)) {
                Log.d(TAG, "cell: " + cacheOrder + " is a new box");
                try {
                    pdfView.renderingHandler.addRenderingTask(page, renderWidth, renderHeight, pageRelativeBounds, false,
                            cacheOrder, pdfView.isBestQuality(), pdfView.isAnnotationRendering());
                }
                catch (NullPointerException npe){
                    npe.printStackTrace();
                }
            } else {
                Log.d(TAG, "cell: " + cacheOrder + " is already in cache");
            }

            // Cached and newly queued cells both start as false and count as done only after
            // setCellRendered.
            cellsRendered.put(cacheOrder, false);

            cacheOrder++;

            return true;
        }

        return false;
    }

    /**
     * Load thumbnail and send it to render
     *
     * @param page the page to load
     */
    private void loadThumbnail(int page) {
        float[] wh = getThumbnailSize(page);

        if (!pdfView.cacheManager.containsThumbnail(page, thumbnailRect)) {
            try{
                pdfView.renderingHandler.addRenderingTask(page, wh[0], wh[1], thumbnailRect, true, 0, pdfView.isBestQuality(),
                        pdfView.isAnnotationRendering());

            }catch (NullPointerException npe){
                npe.printStackTrace();
            }

        }
    }

    private float[] getThumbnailSize(int page) {
        int pngWidthLimit = pdfView.getThumbnailMaxWidth();

        // Double it for double truck
        if (pdfView.isDoubleTruck()) {
            pngWidthLimit = pngWidthLimit * 2;
        }

        int pdfWidth = pdfView.pdfFile.getPageWidthPoint(page);
        int pdfHeight = pdfView.pdfFile.getPageHeightPoint(page);

        int pngWidth = pngWidthLimit;
        if (pdfView.getWidth() > 0) {
            pngWidth = pdfView.getWidth();
        }

        // The width is raised to at least half the limit, scaled by the thumbnail ratio, then
        // capped at the limit. With a limit of 1000 and a view 400 wide: 400 becomes 500, and a
        // ratio of 2 gives 1000.
        if (pngWidth < pngWidthLimit / 2) {
            pngWidth = pngWidthLimit / 2;
        }

        // Apply the thumbnail ratio to the width
        pngWidth = (int) (pdfView.getThumbnailRatio() * pngWidth);

        if (pngWidth > pngWidthLimit) {
            pngWidth = pngWidthLimit;
        }

        // Integer arithmetic keeps the page aspect: 1000 * 792 / 612 = 1294. A page width of 0
        // throws ArithmeticException.
        int pngHeight = pngWidth * pdfHeight / pdfWidth;
        return new float[] { pngWidth, pngHeight };
    }

    // Cache cells
    private HashMap<Integer, Boolean> cellsRendered;

    /**
     * Load the pages into cache
     */
    void loadPages() {
        // Cell orders start at 1 because the thumbnail task uses order 0, so 0 never names a cell.
        cacheOrder = 1;
        cellsRendered = new HashMap<Integer, Boolean>();
        scale = pdfView.getScale();
        loadVisible();
    }

    /**
     * Set the area to preload
     *
     * @param newVisibleRect the rect to preload
     */
    public void setLoaded(Rect newVisibleRect) {

        // Set current visible area
        visible = newVisibleRect;
    }

    /**
     * Get the preloaded rect
     *
     * @return null if no visible area is set, else the visible rect with preload offset
     */
    public Rect getLoaded() {
        // Return the visible dimension with preload offset
        if (visible != null) {
            Rect rectWithOffset = new Rect();
            // Unlike visibleWithOffset this is not clamped to the page, so edges can be negative
            // or past the page size.
            rectWithOffset.left = visible.left - preloadOffset;
            rectWithOffset.right = visible.right + preloadOffset;
            rectWithOffset.top = visible.top - preloadOffset;
            rectWithOffset.bottom = visible.bottom + preloadOffset;
            return rectWithOffset;
        }

        return visible;
    }

    /**
     * Get the area needing clear for thumbnail render
     *
     * @param page the page of the thumbnail
     * @return the loaded area in thumbnail coordinates
     */
    public Rect getThumbnailAreaToClear(int page) {

        // Get the thumbnail dimension
        float[] wh = getThumbnailSize(page);

        // VisibleWithOffset
        SizeF scaledPageSize = pdfView.pdfFile.getScaledPageSize(holder.page, pdfView.getScale());

        // Get ratio
        float widthRatio = wh[0] / scaledPageSize.getWidth();
        float heightRatio = wh[1] / scaledPageSize.getHeight();

        // Calculate real coords
        Rect loaded = new Rect();
        // Needs loadVisible to have run first, since visibleWithOffset, colWidth and rowHeight
        // come from it. Part boundaries in scaled-page pixels are converted to thumbnail pixels by
        // the ratios.
        loaded.left = (int) (MathUtils.floor(visibleWithOffset.left / colWidth) * colWidth * widthRatio);
        // The right and bottom edges extend one more part beyond the covering boundary.
        loaded.right = (int) ((MathUtils.ceil(visibleWithOffset.right / colWidth) * colWidth + colWidth) * widthRatio);
        loaded.top = (int) (MathUtils.floor(visibleWithOffset.top / rowHeight) * rowHeight * heightRatio);
        loaded.bottom = (int) ((MathUtils.ceil(visibleWithOffset.bottom / rowHeight) * rowHeight + rowHeight) * heightRatio);

        // Return a thumbnail offsets
        return loaded;
    }

    /**
     * Get the current loaded scale
     *
     * @return The current scale
     */
    public float getLoadedScale() {
        return scale;
    }

    /**
     * get the current cache order
     *
     * @return The current cache order
     */
    public int getCacheOrder() {
        return cacheOrder;
    }

    public void setCellRendered(int cell) {
        // Only cells issued by the current loadPages pass are flagged; keys from earlier passes
        // are ignored because the map is recreated each pass.
        if (cellsRendered != null && cellsRendered.containsKey(cell)) {
            cellsRendered.put(cell, true);
        }
    }

    public void removeCells(int cell) {
        if (cellsRendered != null && cellsRendered.containsKey(cell)) cellsRendered.remove(cell);
        // The counter is decremented even when the cell has no entry, so the size comparison in
        // allCellsRendered follows every call.
        cacheOrder--;
    }

    public int allCellsRendered() {
        if (cellsRendered != null) {
            Log.d(TAG, "cellsRendered size: "+cellsRendered.size());
            Log.d(TAG, "cacheOrder size: "+cacheOrder);
            Log.d(TAG, "cells state: "+cellsRendered.toString());

            // Every cell issued in this pass gets one map entry and one increment of cacheOrder,
            // which starts at 1. So size == cacheOrder - 1 means every issued cell still has an
            // entry. Returns the first cell not yet marked true, -1 when all are true, and 0 when
            // the counts differ or no pass has run.
            if (cellsRendered.size() == cacheOrder - 1) {
                Iterator<Integer> it = cellsRendered.keySet().iterator();
                while (it.hasNext()) {
                    Integer key = it.next();
                    if (cellsRendered.get(key) != Boolean.TRUE) return key;
                }
                return -1;
            }
        }
        return 0;
    }
}
