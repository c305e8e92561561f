/*
 * Stand-in for pdfium-android's PdfDocument (com.shockwave.pdfium; the served AAR's native
 * libraries are built for Android and don't load on the JVM that runs the app here): an open
 * document, held as an android.graphics.pdf.PdfRenderer and its open page.
 */
package com.shockwave.pdfium;

import android.graphics.pdf.PdfRenderer;

public class PdfDocument {

    final PdfRenderer renderer;
    PdfRenderer.Page openPage;

    PdfDocument(PdfRenderer renderer) {
        this.renderer = renderer;
    }
}
