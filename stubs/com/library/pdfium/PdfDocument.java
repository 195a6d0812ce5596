/*
 * Stand-in for the native PDFium binding's open document: holds the PDFBox document and the file
 * descriptor it was read from.
 */
package com.library.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

    final ParcelFileDescriptor fileDescriptor;
    final PDDocument document;

    PdfDocument(ParcelFileDescriptor fileDescriptor, PDDocument document) {
        this.fileDescriptor = fileDescriptor;
        this.document = document;
    }
}
