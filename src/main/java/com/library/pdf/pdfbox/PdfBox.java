/*
 * A React Native image view that describes one rectangle of a PDF page. Props set the file path,
 * the page size, the box's origin and size in page units, the scale and the visibility, and
 * PDFiumManager reads them back to render. Bitmaps come back from a worker thread and are shown on
 * the UI thread, which then sends onBoxDrawn to JavaScript.
 */
package com.library.pdf.pdfbox;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.library.pdf.Box;

public class PdfBox extends Box {

    private String path;
    private float scale;
    private double pageWidth;
    private double pageHeight;
    /**
     * top and left are the box's origin y and x on the page, in the same units as pageWidth and
     * pageHeight.
     */
    private double top;
    private double left;
    private double boxWidth;
    private double boxHeight;
    private int artId;
    private int pageId;
    private Bitmap bitmap;
    private boolean visible;

    public PdfBox(Context context) {
        super(context);
    }

    public void setPageSize(ReadableMap pageSize) {
        this.pageWidth = pageSize.getDouble("width");
        this.pageHeight = pageSize.getDouble("height");
    }

    public void setCoordinates(ReadableMap coordinates) {
        ReadableMap origin = coordinates.getMap("origin");
        this.top = origin.getDouble("y");
        this.left = origin.getDouble("x");

        ReadableMap size = coordinates.getMap("size");
        this.boxWidth = size.getDouble("width");
        this.boxHeight = size.getDouble("height");
    }


    public void setPageWidth(double pageWidth) {
        this.pageWidth = pageWidth;
    }

    public void setPageHeight(double pageHeight) {
        this.pageHeight = pageHeight;
    }

    public void setOrigY(double top) {
        this.top = top;
    }

    public void setOrigX(double left) {
        this.left = left;
    }

    public void setBoxWidth(double boxWidth) {
        this.boxWidth = boxWidth;
    }

    public void setBoxHeight(double boxHeight) {
        this.boxHeight = boxHeight;
    }

    public void setScale(float scale) {
        // Clamped to at least 1, so a prop of 0.5 or 0 renders at scale 1.
        this.scale = Math.max(scale, 1);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public float getScale() {
        return this.scale;
    }

    public double getPageWidth() {
        return this.pageWidth;
    }

    public double getPageHeight() {
        return this.pageHeight;
    }

    public double getOriginTop() {
        return this.top;
    }

    public double getOriginLeft() {
        return this.left;
    }

    public double getBoxWidth() {
        return this.boxWidth;
    }

    public double getBoxHeight() {
        return this.boxHeight;
    }

    public void setArtId(int artId) {
        this.artId = artId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    /**
     * Identifies the box's content; for example, scale 2, page 3 and art 7 give "2.0_3_7". Path
     * and coordinates are not part of the key.
     */
    public String getKey() {
        return scale + "_" + pageId + "_" + artId;
    }

    @Override
    public String toString() {
        return "PdfBox{" +
                "path='" + path + '\'' +
                ", scale=" + scale +
                ", pageWidth=" + pageWidth +
                ", pageHeight=" + pageHeight +
                ", top=" + top +
                ", left=" + left +
                ", boxWidth=" + boxWidth +
                ", boxHeight=" + boxHeight +
                ", artId=" + artId +
                ", pageId=" + pageId +
                ", skipEmpty='" + isSkipEmpty() + '\'' +
                '}';
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof PdfBox) {
            // Two boxes with the same scale, pageId and artId are equal even when their paths or
            // coordinates differ.
            return getKey().equals(((PdfBox) obj).getKey());
        }

        return false;
    }


    public void setBitmap(final Bitmap bmp) {
        // Posted to the UI thread because renderBox calls this from the manager's worker thread,
        // and views may only be changed on the UI thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImageBitmap(bmp);
                sendEvent("onBoxDrawn");
            }
        });
    }

    /**
     * Sends a direct event without payload to this view's JavaScript component.
     */
    void sendEvent(String name) {
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), name, null);
    }

    @Override
    public Bitmap getBitmap(int scale) {
        // Runs the render on the caller's thread rather than the worker. The int scale is widened,
        // and getBitmap then applies the 150 / 72 factor on top of it.
        return PDFiumManager.getInstance(this.getContext()).getBitmap(this, scale);
    }

    /**
     * PDFiumManager.addToList reads this after each prop update to decide between rendering and
     * hiding.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

}
