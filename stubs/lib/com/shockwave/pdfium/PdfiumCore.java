/*
 * Stand-in for pdfium-android's PdfiumCore (com.shockwave.pdfium; the served AAR's native
 * libraries are built for Android and don't load on the JVM that runs the app here): opening,
 * measuring and rendering PDF pages, handed on to android.graphics.pdf.PdfRenderer
 * (which holds one open page at a time, so opening a page closes the one open before).
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class PdfiumCore {

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        return new PdfDocument(new PdfRenderer(fd));
    }

    public int getPageCount(PdfDocument doc) {
        return doc.renderer.getPageCount();
    }

    /** Opens the page for the calls below; returns its index. */
    public long openPage(PdfDocument doc, int pageIndex) {
        page(doc, pageIndex);
        return pageIndex;
    }

    /** Page width in points (1/72 inch). */
    public int getPageWidthPoint(PdfDocument doc, int index) {
        return page(doc, index).getWidth();
    }

    /** Page height in points (1/72 inch). */
    public int getPageHeightPoint(PdfDocument doc, int index) {
        return page(doc, index).getHeight();
    }

    /** Draws the page on a white background, scaled to drawSizeX x drawSizeY at (startX, startY). */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY) {
        PdfRenderer.Page page = page(doc, pageIndex);
        Matrix matrix = new Matrix();
        matrix.setScale((float) drawSizeX / page.getWidth(), (float) drawSizeY / page.getHeight());
        matrix.postTranslate(startX, startY);
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
    }

    public void closeDocument(PdfDocument doc) {
        if (doc.openPage != null) {
            doc.openPage.close();
            doc.openPage = null;
        }
        doc.renderer.close();
    }

    private static PdfRenderer.Page page(PdfDocument doc, int index) {
        if (doc.openPage != null && doc.openPage.getIndex() == index) {
            return doc.openPage;
        }
        if (doc.openPage != null) {
            doc.openPage.close();
        }
        doc.openPage = doc.renderer.openPage(index);
        return doc.openPage;
    }
}
