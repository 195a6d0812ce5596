/*
 * Registers the library with a React Native host: it adds no native modules and a single view
 * manager, RCTPdfBoxManager.
 */
package com.library.pdf;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.library.pdf.pdfbox.RCTPdfBoxManager;

import java.util.Collections;
import java.util.List;

/**
 * The library's entry point for React Native: hands the host the RCTPdfBox view manager.
 */
public class PdfBoxPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // ReactHost takes get(0) and casts it to RCTPdfBoxManager, so this manager must stay first
        // in the list.
        return Collections.<ViewManager>singletonList(new RCTPdfBoxManager(reactContext));
    }
}
