/*
 * Tests the RCTPdfBox view the way React Native drives it, through ReactHost. Each test writes
 * small PDFs with PDFBox into a temporary folder, creates or updates boxes with props, runs the
 * main looper until a box sends an event, and then checks the recorded events, the visibility and
 * the rendered pixels. Two tests instrument PDFiumManager to exercise how it closes idle
 * documents.
 */
package com.library.pdf.pdfbox;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.library.example.ReactHost;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PdfBoxTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReactHost host;

    @Before
    public void setUp() throws Exception {
        // PDFiumManager keeps one static instance; clearing it gives each test a new manager, so
        // documents opened by an earlier test are not reused.
        Field instance = PDFiumManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        host = new ReactHost(RuntimeEnvironment.getApplication());
    }

    /**
     * A 200 x 200 pt page whose top-left quarter is filled with the colour.
     */
    private String pdf(String name, java.awt.Color color) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 200));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setNonStrokingColor(color);
                // PDF y runs up from the bottom, so a rectangle from y 100 to 200 is the page's
                // upper half, and x 0 to 100 is its left half.
                content.addRect(0, 100, 100, 100);
                content.fill();
            }
            // Saving under an existing name overwrites the file, which the reuse test relies on.
            document.save(file);
        }
        return file.getPath();
    }

    private JavaOnlyMap props(String path, double x, boolean visible, boolean skipEmpty) {
        // x selects the red left quarter (0) or the empty right one (100); artId is always 2.
        return JavaOnlyMap.of("path", path,
                "pageSize", JavaOnlyMap.of("width", 200.0, "height", 200.0),
                "coordinates", JavaOnlyMap.of("origin", JavaOnlyMap.of("x", x, "y", 0.0),
                        "size", JavaOnlyMap.of("width", 100.0, "height", 100.0)),
                "scale", 1.0, "pageId", 1, "artId", 2, "visible", visible, "skipEmpty", skipEmpty);
    }

    private static Bitmap image(PdfBox box) {
        return ((BitmapDrawable) box.getDrawable()).getBitmap();
    }

    @Test
    public void packageHandsOverTheBoxManagerWithItsEvents() {
        assertEquals("RCTPdfBox", host.manager.getName());
        // The manager exports onPdfError as a direct event under the same registration name.
        assertEquals("onPdfError", ((Map<?, ?>) host.manager.getExportedCustomDirectEventTypeConstants().get("onPdfError")).get("registrationName"));
    }

    @Test
    public void visibleBoxRendersItsRectangleAndSendsOnBoxDrawn() throws Exception {
        PdfBox box = host.createBox(props(pdf("red.pdf", java.awt.Color.RED), 0, true, false));
        host.awaitEventFrom(box);

        // There is exactly one event, so a single render sends one onBoxDrawn.
        assertEquals(Arrays.asList(box.getId() + " onBoxDrawn"), host.events);
        assertEquals(View.VISIBLE, box.getVisibility());
        Bitmap bitmap = image(box);
        assertEquals(208, bitmap.getWidth());
        assertEquals(208, bitmap.getHeight());
        // (100, 100) lies inside the box, which covers the red quarter.
        assertEquals(Color.RED, bitmap.getPixel(100, 100));
    }

    @Test
    public void hiddenBoxLosesItsImageAndIsGone() throws Exception {
        String path = pdf("red.pdf", java.awt.Color.RED);
        PdfBox box = host.createBox(props(path, 0, true, false));
        host.awaitEventFrom(box);

        host.updateBox(box, props(path, 0, false, false));
        // Checked without waiting on the looper: hiding the box drops its image within
        // updateProperties.
        assertNull(box.getDrawable());
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void skipEmptyDropsOnlyEmptyRenders() throws Exception {
        String path = pdf("red.pdf", java.awt.Color.RED);
        PdfBox skipping = host.createBox(props(path, 0, true, true));
        host.awaitEventFrom(skipping);
        Bitmap red = image(skipping);

        // Moved to the empty right half; the plain box renders after it and does show the empty render.
        host.updateBox(skipping, props(path, 100, true, true));
        // The plain box is queued later, so once it has sent its event the skipping box's empty
        // render is done too.
        PdfBox plain = host.createBox(props(path, 100, true, false));
        host.awaitEventFrom(plain);

        // There are still only two events, so the dropped empty render sent no second onBoxDrawn.
        assertEquals(Arrays.asList(skipping.getId() + " onBoxDrawn", plain.getId() + " onBoxDrawn"), host.events);
        // assertSame shows that the box keeps the very bitmap of its first render, not a copy.
        assertSame(red, image(skipping));
        assertEquals(Color.TRANSPARENT, image(plain).getPixel(100, 100));
    }

    @Test
    public void unreadablePdfSendsOnPdfErrorWithoutImage() throws Exception {
        PdfBox box = host.createBox(props(new File(folder.getRoot(), "missing.pdf").getPath(), 0, true, false));
        host.awaitEventFrom(box);

        // A file that cannot be opened yields onPdfError instead of onBoxDrawn.
        assertEquals(Arrays.asList(box.getId() + " onPdfError"), host.events);
        assertNull(box.getDrawable());
    }

    @Test
    @Config(instrumentedPackages = "com.library.pdf.pdfbox.PDFiumManager")
    public void documentIsReusedUntilIdleForAMinuteThenReopened() throws Exception {
        String path = pdf("doc.pdf", java.awt.Color.RED);
        host.awaitEventFrom(host.createBox(props(path, 0, true, false)));

        // Overwrites the file in blue while the red document is still held open.
        pdf("doc.pdf", java.awt.Color.BLUE);
        PdfBox cached = host.createBox(props(path, 0, true, false));
        host.awaitEventFrom(cached);
        // Still red, because the second box used the open document instead of reading the file
        // again.
        assertEquals(Color.RED, image(cached).getPixel(100, 100));

        // The instrumented manager reads the clock that the main looper advances.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(91));
        PdfBox reopened = host.createBox(props(path, 0, true, false));
        host.awaitEventFrom(reopened);
        // Blue, because the idle document was closed and this box opened the rewritten file.
        assertEquals(Color.BLUE, image(reopened).getPixel(100, 100));
    }

    @Test
    @Config(instrumentedPackages = "com.library.pdf.pdfbox.PDFiumManager")
    public void idleCheckClosesEveryIdleDocumentWhileABoxOpensAnother() throws Exception {
        String first = pdf("first.pdf", java.awt.Color.RED), second = pdf("second.pdf", java.awt.Color.RED);
        String third = pdf("third.pdf", java.awt.Color.RED);
        host.awaitEventFrom(host.createBox(props(first, 0, true, false)));
        host.awaitEventFrom(host.createBox(props(second, 0, true, false)));

        // When the idle check logs its first close, a new box asks the worker to open a third document,
        // and the check waits up to a second for that open.
        final CountDownLatch opened = new CountDownLatch(1);
        final PdfBox[] late = new PdfBox[1];
        // Every Log call reaches this stream, so the callback runs on the thread that logs, while
        // the idle check is in progress.
        ShadowLog.stream = new PrintStream(System.out) {
            @Override
            public void println(String line) {
                if (line.contains("get document: " + third)) {
                    opened.countDown();
                } else if (line.contains("close document: ") && late[0] == null) {
                    late[0] = host.createBox(props(third, 0, true, false));
                    try {
                        // Waits at most one second; the test goes on whether or not the open
                        // happened in time.
                        opened.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        try {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(91));
        } finally {
            // Restored so that later tests log normally.
            ShadowLog.stream = null;
        }

        List<String> logs = ShadowLog.getLogsForTag("PDFIUM_MANAGER").stream().map(item -> item.msg).collect(Collectors.toList());
        // Both idle documents are closed even though an open arrived in the middle of the check.
        assertTrue(logs.contains("close document: " + first));
        assertTrue(logs.contains("close document: " + second));
        // The late box still renders from the third file.
        host.awaitEventFrom(late[0]);
        assertEquals(Color.RED, image(late[0]).getPixel(100, 100));
    }

    @Test
    public void synchronousRendersReturnTheRectangle() throws Exception {
        String path = pdf("red.pdf", java.awt.Color.RED);
        // Created hidden; getBitmap renders without any waiting on the looper.
        PdfBox box = host.createBox(props(path, 100, false, false));

        Bitmap right = box.getBitmap(2);
        // Width follows points times scale: the 100 pt box at scale 2 is 416 px, twice the 208 px
        // at scale 1, and the 200 pt page at scale 1 below is 416 px as well.
        assertEquals(416, right.getWidth());
        // The right quarter is empty, so its pixels stay transparent.
        assertEquals(Color.TRANSPARENT, right.getPixel(10, 10));

        Bitmap page = PDFiumManager.getInstance(box.getContext()).renderBmp(box.getContext(), path, 0, 0, 200, 200, 200, 200, 1);
        assertEquals(416, page.getWidth());
        assertEquals(Color.RED, page.getPixel(100, 100));
        // (300, 300) lies in the lower right quarter, outside the red fill.
        assertEquals(Color.TRANSPARENT, page.getPixel(300, 300));
    }

    @Test
    public void identityIsScalePageAndArt() {
        PdfBox box = host.createBox(props("a.pdf", 0, false, false));
        PdfBox other = host.createBox(props("b.pdf", 100, false, false));
        other.setScale(0.5f);

        assertEquals("1.0_1_2", other.getKey());
        // The two boxes are equal even though their path and x differ; changing artId makes them
        // unequal.
        assertEquals(box, other);
        other.setArtId(3);
        assertNotEquals(box, other);
        // toString shows the path even though the path is not part of equality.
        assertTrue(box.toString().contains("path='a.pdf'"));
    }
}
