/*
 * Tests PDFView under Robolectric against a one-page letter PDF that PDFBox writes to a temporary
 * folder. Each test lays the view out at a fixed size and may zoom or scroll. It then drains the
 * rendering handler's looper and the main looper, and checks the cache manager's thumbnail and
 * page parts and the pages loader's cell bookkeeping. Tests that quit the rendering looper first
 * see only what was queued, since no render ever runs.
 */
package com.library.viewer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import com.library.pdf.pdfbox.PDFiumManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PDFViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PDFView view;

    /**
     * A letter page (612 x 792 pt) with its top-left 100 x 100 pt filled red, in a PDFView.
     */
    @Before
    public void setUp() throws Exception {
        // Clears the static instance field of PDFiumManager so that no object from an earlier test
        // carries over into this one.
        Field instance = PDFiumManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        File file = folder.newFile("letter.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.LETTER);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setNonStrokingColor(java.awt.Color.RED);
                // PDF user space has its origin at the bottom-left, so y = 692 (792 − 100) puts
                // the 100 pt square at the page's top-left corner.
                content.addRect(0, 692, 100, 100);
                content.fill();
            }
            document.save(file);
        }
        view = new PDFView(RuntimeEnvironment.getApplication(), null);
        assertTrue(view.load(file.getPath()));
    }

    /**
     * EXACTLY specs force the view to the given size whatever it would measure itself, and layout
     * then places it at the origin.
     */
    private void layout(int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    private void awaitRenders() {
        // Idling the rendering looper runs every queued render; the main looper is idled after it
        // so that any work those renders post there also runs.
        shadowOf(view.renderingHandler.getLooper()).idle();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void opensThePdfFittedToItsWidthWithAThumbnail() {
        layout(400, 600);
        awaitRenders();

        // Fitting 612 pt to the 400 px width scales by 400/612 ≈ 0.6536, so the 792 pt height
        // becomes about 517.6 px.
        assertEquals(517.6f, view.pdfFile.getPageSize(0).getHeight(), 0.1f);
        Bitmap thumbnail = view.cacheManager.getThumbnail().renderedBitmap;
        assertEquals(500, thumbnail.getWidth());
        // The thumbnail keeps the page's ratio: 500 × 792/612 ≈ 647.
        assertEquals(647, thumbnail.getHeight());
        assertTrue(view.cacheManager.getPageParts().isEmpty());
    }

    @Test
    public void doubleTruckDoublesTheThumbnailLimit() {
        view.setDoubleTruck(true);
        layout(400, 600);
        awaitRenders();

        // With double truck set, the thumbnail is 1000 px wide instead of 500.
        assertEquals(1000, view.cacheManager.getThumbnail().renderedBitmap.getWidth());
    }

    @Test
    public void zoomedInRendersThePartsAndClearsThemFromTheThumbnail() {
        layout(400, 600);
        view.zoomTo(2);
        awaitRenders();

        // 4 x 5 parts of 200 x 207 px on the 800 x 1035 px page; the visible 400 x 600 px plus
        // 20 px offset reaches into rows and columns 0 to 3.
        List<PagePart> parts = view.cacheManager.getPageParts();
        assertEquals(16, parts.size());
        assertEquals(-1, view.pagesLoader.allCellsRendered());
        PagePart first = parts.get(0);
        assertEquals(0f, first.pageRelativeBounds.left, 0f);
        assertEquals(256, first.renderedBitmap.getWidth());
        // Pixel (10, 10) lies inside the red square, while (200, 200) lies past it on blank page.
        assertEquals(Color.RED, first.renderedBitmap.getPixel(10, 10));
        assertEquals(Color.WHITE, first.renderedBitmap.getPixel(200, 200));

        final List<Rect> clipped = new ArrayList<>();
        // The canvas records each rectangle passed to clipOutRect, so the test can check that the
        // first one clipped is the thumbnail area the loader reports for page 0.
        view.draw(new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888)) {
            @Override
            public boolean clipOutRect(Rect rect) {
                clipped.add(rect);
                return super.clipOutRect(rect);
            }
        });
        assertEquals(new Rect(0, 0, 500, 517), view.pagesLoader.getThumbnailAreaToClear(0));
        assertEquals(view.pagesLoader.getThumbnailAreaToClear(0), clipped.get(0));
    }

    @Test
    public void scrollReusesCachedPartsAndZoomOutDropsThem() {
        layout(400, 600);
        view.zoomTo(2);
        awaitRenders();
        List<PagePart> before = view.cacheManager.getPageParts();

        // Rows 1 to 4 and columns 1 to 3: row 5 and column 4 lie past the page and are skipped.
        view.scrollTo(400, 400);
        awaitRenders();
        List<PagePart> after = view.cacheManager.getPageParts();
        assertEquals(13, view.pagesLoader.getCacheOrder());
        assertEquals(12, after.size());
        // retainAll keeps only the parts present in both lists. Rows 1 to 3 and columns 1 to 3
        // were already cached before the scroll, giving 3 × 3 = 9.
        after.retainAll(before);
        assertEquals(9, after.size());

        view.zoomTo(1);
        awaitRenders();
        assertTrue(view.cacheManager.getPageParts().isEmpty());
    }

    @Test
    public void loadingStopsAtTheCacheSize() {
        // With the rendering looper quit, queued renders never run, so the loader's counters show
        // only what was requested.
        view.renderingHandler.getLooper().quit();
        layout(4000, 4000);
        view.zoomTo(2);

        // A 4000 × 4000 view at zoom 2 asks for more parts than the cache holds, and the order
        // counter ends one past CACHE_SIZE.
        assertEquals(1 + com.library.viewer.util.Constants.CACHE_SIZE, view.pagesLoader.getCacheOrder());
    }

    @Test
    public void removedCellNoLongerHoldsBackAllCellsRendered() {
        view.renderingHandler.getLooper().quit();
        layout(400, 600);
        view.zoomTo(2);

        // Cells are numbered from 1 here. With nothing rendered the result is 1; after cells 1 to
        // 15 are marked it is 16, the only cell left; once 16 is removed, -1 reports nothing
        // pending.
        assertEquals(1, view.pagesLoader.allCellsRendered());
        for (int cell = 1; cell < 16; cell++) {
            view.pagesLoader.setCellRendered(cell);
        }
        assertEquals(16, view.pagesLoader.allCellsRendered());
        view.pagesLoader.removeCells(16);
        assertEquals(-1, view.pagesLoader.allCellsRendered());
    }
}
