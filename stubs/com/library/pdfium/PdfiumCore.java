/*
 * Stand-in for the native PDFium binding, which cannot load on a JVM: it opens, measures and
 * renders documents through Apache PDFBox instead, with only the members this project calls.
 */
package com.library.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.AnnotationFilter;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    /**
     * Throws an IOException when the file is no PDF.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        try {
            return new PdfDocument(fd, Loader.loadPDF(new RandomAccessReadBuffer(new FileInputStream(fd.getFileDescriptor()))));
        } catch (IOException e) {
            fd.close();
            throw e;
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the document has no such page.
     */
    public synchronized void openPage(PdfDocument document, int pageIndex) {
        document.document.getPage(pageIndex);
    }

    public synchronized int getPageWidthPoint(PdfDocument document, int pageIndex) {
        return (int) document.document.getPage(pageIndex).getCropBox().getWidth();
    }

    public synchronized int getPageHeightPoint(PdfDocument document, int pageIndex) {
        return (int) document.document.getPage(pageIndex).getCropBox().getHeight();
    }

    public void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY) {
        renderPageBitmap(document, bitmap, pageIndex, startX, startY, drawSizeX, drawSizeY, false);
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY with its top-left corner at (startX, startY) of
     * the bitmap. The background stays transparent, so a rectangle with nothing on it stays empty;
     * a bitmap without alpha (RGB_565) gets a white page instead of a black one.
     */
    public synchronized void renderPageBitmap(PdfDocument document, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY, final boolean renderAnnot) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        PDRectangle page = document.document.getPage(pageIndex).getCropBox();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(bitmap.getConfig() == Bitmap.Config.RGB_565 ? Color.WHITE : new Color(0, 0, 0, 0));
        graphics.translate(startX, startY);

        PDFRenderer renderer = new PDFRenderer(document.document);
        renderer.setAnnotationsFilter(new AnnotationFilter() {
            @Override
            public boolean accept(PDAnnotation annotation) {
                return renderAnnot;
            }
        });
        try {
            renderer.renderPageToGraphics(pageIndex, graphics, drawSizeX / page.getWidth(), drawSizeY / page.getHeight());
        } catch (IOException e) {
            throw new IllegalStateException("cannot render page " + pageIndex, e);
        } finally {
            graphics.dispose();
        }
        bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    public synchronized void closeDocument(PdfDocument document) {
        try {
            document.document.close();
            document.fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
