/*
 * Drives a PDFView with no screen: it loads the file, lays the view out at 400 x 600, then zooms
 * and scrolls it. After each step it runs the rendering and main loopers until they are idle,
 * draws the view into a PNG and prints the scale, the scroll and the cache counts.
 */
package com.library.viewer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows page 0 of the PDF given as -Dpdf=FILE in a 400 x 600 px PDFView at scale 1, then zoomed to
 * 2 and scrolled, and writes each state to target/viewer-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerExample {

    private PDFView view;

    @Test
    public void run() throws Exception {
        view = new PDFView(RuntimeEnvironment.getApplication(), null);
        // load runs before layout, while the view width is still 0, so page sizes come out as 0
        // and loadPages returns at once; the real load starts when layout calls onSizeChanged.
        if (!view.load(System.getProperty("pdf"))) {
            System.out.println("cannot open " + System.getProperty("pdf"));
            return;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 600);
        show("viewer-scale1.png");

        view.zoomTo(2);
        show("viewer-zoomed.png");

        // The visible rect becomes (300, 400, 700, 1000), and the view reloads only if that rect
        // is not inside the one loaded at zoom 2.
        view.scrollTo(300, 400);
        show("viewer-scrolled.png");
    }

    /**
     * Lets the renders finish, then draws the view as its parent would.
     */
    private void show(String name) throws Exception {
        // The rendering looper runs first so that its finished tasks post their results, and then
        // the main looper hands those results to onRenderingTaskDone.
        shadowOf(view.renderingHandler.getLooper()).idle();
        shadowOf(getMainLooper()).idle();

        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.LTGRAY);
        // The view draws in content coordinates, so shifting by the scroll moves the visible area
        // to the bitmap's origin; after scrollTo(300, 400), content point (300, 400) lands at (0,
        // 0).
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        File png = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("scale " + view.getScale() + ", scroll " + view.getScrollX() + "," + view.getScrollY()
                + ": " + view.cacheManager.getPageParts().size() + " parts, " + (view.pagesLoader.getCacheOrder() - 1)
                + " cells, all rendered: " + (view.pagesLoader.allCellsRendered() == -1) + ", " + png);
    }
}
