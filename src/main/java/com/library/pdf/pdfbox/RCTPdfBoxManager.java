/*
 * Exposes PdfBox to React Native as the native component "RCTPdfBox" and maps each JavaScript prop
 * to a setter on the box. After each batch of prop updates, it hands the box to the shared
 * PDFiumManager, which renders or hides it. It also declares the onBoxDrawn and onPdfError events
 * that the box sends back.
 */
package com.library.pdf.pdfbox;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class RCTPdfBoxManager extends SimpleViewManager<PdfBox> {

    private final static String REACT_CLASS = "RCTPdfBox";
    private final PDFiumManager mgrInstance;
    private Context context;
    /**
     * Holds only the most recently created box, and is set to null when any box is dropped.
     */
    private PdfBox pdfBox;

    public RCTPdfBoxManager(ReactApplicationContext reactContext) {
        this.context = reactContext;
        // If no earlier call created the singleton, this application context becomes its context.
        this.mgrInstance = PDFiumManager.getInstance(this.context);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public PdfBox createViewInstance(ThemedReactContext context) {
        pdfBox = new PdfBox(context);
        return pdfBox;
    }

    @Override
    public void onDropViewInstance(PdfBox pdfBox) {
        this.pdfBox = null;
    }

    @ReactProp(name = "path")
    public void setPath(PdfBox pdfBox, String path) {
        pdfBox.setPath(path);
    }


    @ReactProp(name = "coordinates")
    public void setCoordinates(PdfBox pdfBox, ReadableMap coordinates) {
        pdfBox.setCoordinates(coordinates);
    }


    @ReactProp(name = "pageSize")
    public void setPageSize(PdfBox pdfBox, ReadableMap pageSize) {
        pdfBox.setPageSize(pageSize);
    }


    @ReactProp(name = "scale")
    public void setScale(PdfBox pdfBox, float scale) {
        // PdfBox clamps the value to at least 1.
        pdfBox.setScale(scale);
    }

    @ReactProp(name = "pageId")
    public void setPageId(PdfBox pdfBox, int pageId) {
        Log.d(REACT_CLASS, "set page id: " + pageId);
        pdfBox.setPageId(pageId);
    }

    @ReactProp(name = "artId")
    public void setArtId(PdfBox pdfBox, int artId) {
        Log.d(REACT_CLASS, "set art id: " + artId);
        pdfBox.setArtId(artId);
    }

    @ReactProp(name = "visible")
    public void setVisible(PdfBox pdfBox, boolean visible) {
        pdfBox.setVisible(visible);
    }

    @ReactProp(name = "skipEmpty")
    public void setSkipEmpty(PdfBox box, boolean skipEmpty) {
        box.setSkipEmpty(skipEmpty);
    }

    @Override
    public void onAfterUpdateTransaction(PdfBox pdfBox) {
        super.onAfterUpdateTransaction(pdfBox);
        // Runs once per batch, after every prop in it is set, so a path and coordinates changed
        // together are rendered once with both new values. A render is queued on every batch, even
        // one that only changes pageId.
        mgrInstance.addToList(pdfBox);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Registers both direct events so JavaScript components receive them as the onBoxDrawn and
        // onPdfError props.
        return MapBuilder.<String, Object>builder()
                .put("onBoxDrawn", MapBuilder.of("registrationName", "onBoxDrawn"))
                .put("onPdfError", MapBuilder.of("registrationName", "onPdfError"))
                .build();
    }
}
