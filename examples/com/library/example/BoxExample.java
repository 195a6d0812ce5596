/*
 * Reads the crop box of page 0 with PDFBox to get the page size in points, then has ReactHost
 * create five boxes that each cover one quarter of the page; the fifth repeats the first quarter
 * but is hidden. After waiting for the fourth box's event, it saves every box that holds a bitmap
 * as a PNG and prints each box's id, key, visibility and image size.
 */
package com.library.example;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.library.pdf.pdfbox.PdfBox;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders the four quarters of page 0 of the PDF given as -Dpdf=FILE as four RCTPdfBox views, the
 * first one queued (bottom right) with skipEmpty, so that it keeps no image when that quarter is
 * empty, plus one hidden box, and writes each drawn box to target/box-TAG.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoxExample {

    @Test
    public void run() throws Exception {
        String path = System.getProperty("pdf");
        PDRectangle page;
        // The document is read only for its size and is closed again before any box is created.
        try (PDDocument document = Loader.loadPDF(new File(path))) {
            page = document.getPage(0).getCropBox();
        }
        double width = page.getWidth() / 2;
        double height = page.getHeight() / 2;

        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication());
        List<PdfBox> boxes = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // The origin comes from (3 - i % 4) with integer division: i = 0 gives 3, so x = width
            // and y = height; i = 1 gives (0, height), i = 2 gives (width, 0), i = 3 gives (0, 0),
            // and i = 4 wraps around to the quarter of i = 0.
            boxes.add(host.createBox(JavaOnlyMap.of("path", path,
                    "pageSize", JavaOnlyMap.of("width", (double) page.getWidth(), "height", (double) page.getHeight()),
                    "coordinates", JavaOnlyMap.of("origin", JavaOnlyMap.of("x", (3 - i % 4) % 2 * width, "y", (3 - i % 4) / 2 * height),
                            "size", JavaOnlyMap.of("width", width, "height", height)),
                    "scale", 1.0, "pageId", 1, "artId", i, "visible", i < 4, "skipEmpty", i == 0)));
        }
        // Box 3 is the last visible box queued, so by ReactHost's ordering its event means boxes 0
        // to 2 have rendered as well.
        host.awaitEventFrom(boxes.get(3));

        for (PdfBox box : boxes) {
            String shown = "no image";
            if (box.getDrawable() != null) {
                Bitmap bitmap = ((BitmapDrawable) box.getDrawable()).getBitmap();
                // FileOutputStream does not create directories, so the target directory must
                // already exist.
                File png = new File("target", "box-" + box.getId() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                shown = bitmap.getWidth() + "x" + bitmap.getHeight() + " px in " + png;
            }
            System.out.println("box " + box.getId() + " " + box.getKey() + (box.getVisibility() == View.VISIBLE ? " visible, " : " gone, ") + shown);
        }
    }
}
