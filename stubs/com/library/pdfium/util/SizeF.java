/*
 * Stand-in for the native PDFium binding's size class: a width and a height in floats.
 */
package com.library.pdfium.util;

public class SizeF {

    private final float width;
    private final float height;

    public SizeF(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
