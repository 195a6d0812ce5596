/*
 * Renders rectangles of PDF page 0 into bitmaps for PdfBox views, and keeps opened documents
 * cached by file path in one shared instance. A view update queues the view through addToList onto
 * a single worker thread. That thread reads the view's geometry, gets or opens the document
 * through getDocument, renders, and hands the bitmap back to the view. A repeating countdown timer
 * closes documents that have been idle for over a minute. The timer and getDocument share the
 * documents and access-time maps under the manager's lock.
 */
package com.library.pdf.pdfbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.library.pdf.Utils;
import com.library.pdfium.PdfDocument;
import com.library.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PDFiumManager {

    private final static String TAG = "PDFIUM_MANAGER";
    private static PDFiumManager instance;
    private PdfiumCore core;
    private WeakReference<Context> context;
    private ExecutorService executor;
    /**
     * The only page the private renderBmp draws; it is set to 0 in the constructor and never
     * changed in this class.
     */
    private int pageNumber;
    private CountDownTimer timer;
    /**
     * Keyed by file path. lastDocumentsAccess holds each key's last getDocument time, and a key
     * stays there after its document is removed.
     */
    private HashMap<String, PdfDocument> documents;
    private HashMap<String, Long> lastDocumentsAccess;

    private PDFiumManager(Context context) {
        core = new PdfiumCore(context);
        this.context = new WeakReference<>(context);
        // A single thread, so renders run one at a time, in the order submitted, off the caller's
        // thread.
        executor = Executors.newFixedThreadPool(1);
        pageNumber = 0;
        documents = new HashMap<>();
        lastDocumentsAccess = new HashMap<>();

        // Periodically close documents that have not been accessed for over a minute
        timer = new PdfDocumentTimer() {
            @Override
            public void onFinish() {
                try {
                    // Holds the manager's lock, so no render can fetch a document between its
                    // idle check and its close.
                    synchronized (PDFiumManager.this) {
                        if (core != null) {
                            for (String key : lastDocumentsAccess.keySet()) {
                                long delta = System.currentTimeMillis() - lastDocumentsAccess.get(key);
                                // With the 30 s timer period, a document is closed only after 60 s
                                // without use, and no later than about 90 s after its last access.
                                if (delta > 60 * 1000) {
                                    Log.d(TAG, "close document: " + key);
                                    // Later passes still visit this key after documents.remove,
                                    // but closeDocument then finds no document and does nothing.
                                    closeDocument(key);
                                    documents.remove(key);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This override replaces PdfDocumentTimer.onFinish, so the restart has to be
                // repeated here to keep the check running, also after a failed pass.
                timer.start();

            }
        }.start();
    }

    /**
     * Only the context from the first call is kept; the argument is ignored on later calls.
     */
    public static PDFiumManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PDFiumManager.class) {
                if (instance == null) {
                    instance = new PDFiumManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Opens the document on first use. The access time is refreshed on every call, so the idle
     * timer measures from the last render. If the open fails, null is cached and the open is
     * retried on the next call. Synchronized with the idle check, which closes documents.
     */
    private synchronized PdfDocument getDocument(String path) {
        if (documents.get(path) == null) {
            documents.put(path, openDocument(path));
        }

        lastDocumentsAccess.put(path, System.currentTimeMillis());
        Log.d(TAG, "get document: " + path);
        return documents.get(path);
    }

    public PdfiumCore getCore() {
        return core;
    }

    public PdfDocument openDocument(String path) {
        PdfDocument document = null;

        try {
            // The path is wrapped as a file URI and opened read-only through the content resolver.
            // On an IOException the method returns null, and getDocument caches that null.
            ParcelFileDescriptor fd = this.getContext().getContentResolver().openFileDescriptor(Uri.fromFile(new File(path)), "r");
            document = core.newDocument(fd);
            // Page 0 is opened at once because every render in this class draws page 0.
            core.openPage(document, 0);
            Log.d(TAG, "open document: " + path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return document;
    }

    private void closeDocument(String path) {
        if (core != null && documents.get(path) != null) {
            core.closeDocument(documents.get(path));
        }
    }

    void addToList(final PdfBox view) {
        // Called after each prop batch. A visible box gets a render queued, and a hidden box drops
        // its image and takes no layout space.
        if (view.isVisible()) {
            view.setVisibility(View.VISIBLE);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    renderBox(view);
                }
            });

        } else {
            view.setImageResource(0);
            view.setVisibility(View.GONE);
        }
    }


    public Bitmap getBitmap(PdfBox view, double scale) {
        Log.d("PDF_MANAGER_BOX", view.toString());

        PdfDocument document = getDocument(view.getPath());

        // Convert from 72 dpi page units to a 150 dpi render resolution
        scale = scale * 150 / 72.0;

        // The origin is negated so the page shifts left and up, which puts the box's top-left
        // corner at the bitmap's origin, while the page is drawn at its full scaled size. Example:
        // scale 2 gives 2 × 150 / 72 ≈ 4.167, so a 100 × 50 box at x 10 becomes a 416 × 208 bitmap
        // with the page drawn from x −41.
        return renderBmp(core, document,
                -(int) (view.getOriginLeft() * scale),
                -(int) (view.getOriginTop() * scale),
                (int) (view.getPageWidth() * scale),
                (int) (view.getPageHeight() * scale),
                (int) (view.getBoxWidth() * scale),
                (int) (view.getBoxHeight() * scale)
        );
    }


    private void renderBox(PdfBox view) {
        try {
            Log.d("PDF_MANAGER_BOX", view.toString());
            Bitmap bmp = getBitmap(view, view.getScale());

            // With skipEmpty set, a bitmap that Utils.isEmpty reports as empty is freed and never
            // shown, so the view keeps whatever image it had.
            if (view.isSkipEmpty() && Utils.isEmpty(bmp)) {
                bmp.recycle();
                Log.d("PDF_MANAGER_BOX", "skip " + view);

            } else {
                view.setBitmap(bmp);
            }

        } catch (Exception e) {
            // Any exception from fetching or rendering is reported to JavaScript as onPdfError
            // rather than leaving the worker thread.
            e.printStackTrace();
            view.sendEvent("onPdfError");
        }
    }


    /**
     * Takes coordinates already in pixels. The bitmap's density is set to the screen's so Android
     * draws it at the pixel size it was rendered at.
     */
    private Bitmap renderBmp(PdfiumCore core, PdfDocument document, int x, int y, int width, int height, int bitmapWidth, int bitmapHeight) {
        Bitmap bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        DisplayMetrics dm = this.getContext().getResources().getDisplayMetrics();
        bmp.setDensity(dm.densityDpi);
        core.renderPageBitmap(document, bmp, pageNumber, x, y, width, height);
        return bmp;
    }


    /**
     * Unlike getBitmap, this takes unscaled page units and the caller's context, scales the bitmap
     * size here too, and always draws page 0. Example: scale 1 gives 150 / 72 ≈ 2.083, so a
     * bitmapWidth of 72 becomes 150 pixels.
     */
    public Bitmap renderBmp(Context context, String path, int x, int y, int pageWidth, int pageHeight, int bitmapWidth, int bitmapHeight, double scale) {
        // Convert from 72 dpi page units to a 150 dpi render resolution
        scale = scale * 150 / 72.0;

        Bitmap bmp = Bitmap.createBitmap((int) (bitmapWidth * scale), (int) (bitmapHeight * scale), Bitmap.Config.ARGB_8888);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        bmp.setDensity(dm.densityDpi);
        PdfDocument document = getDocument(path);
        core.renderPageBitmap(document, bmp, 0, (int) (-x * scale), (int) (-y * scale), (int) (pageWidth * scale), (int) (pageHeight * scale));
        return bmp;
    }

    private Context getContext() {
        return this.context.get();
    }

    /**
     * Calls onFinish every 30 s. onTick gets no useful calls because the interval equals the whole
     * countdown. The base onFinish restarts the countdown, so a subclass that overrides it must
     * restart it itself.
     */
    abstract class PdfDocumentTimer extends CountDownTimer {
        public PdfDocumentTimer() {
            super(30 * 1000, 30 * 1000);
        }

        public void onTick(long millisUntilFinished) {
        }

        public void onFinish() {
            start();
        }
    }
}
