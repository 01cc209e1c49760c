/*
 * Stand-in for the host: a Robolectric shadow of android.graphics.pdf.PdfDocument, whose native
 * writer Robolectric lacks. Each page is drawn on a bitmap canvas (two pixels per point); writeTo
 * puts each finished page into a real PDF as one image, through PDFBox. Registered for the whole
 * run in src/test/resources/robolectric.properties.
 */
package com.soldarix.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private static final int SCALE = 2;

    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private Bitmap currentBitmap;
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        checkOpen();
        if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
        if (currentPage != null) throw new IllegalStateException("Previous page not finished!");
        currentBitmap = Bitmap.createBitmap(pageInfo.getPageWidth() * SCALE,
                pageInfo.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(currentBitmap);
        canvas.scale(SCALE, SCALE);
        Rect content = pageInfo.getContentRect();
        if (content != null) {
            canvas.translate(content.left, content.top);
            canvas.clipRect(0, 0, content.width(), content.height());
        }
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        checkOpen();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != currentPage) throw new IllegalStateException("invalid page");
        pages.add(page.getInfo());
        bitmaps.add(currentBitmap);
        currentPage = null;
        currentBitmap = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        checkOpen();
        if (out == null) throw new IllegalArgumentException("out cannot be null!");
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < pages.size(); i++) {
                PdfDocument.PageInfo info = pages.get(i);
                PDPage page = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
                pdf.addPage(page);
                // Unlike Android's PdfDocument, which writes what is drawn as vector content, each
                // page here reaches the PDF only as one lossless image at two pixels per point.
                // Its text therefore cannot be searched or extracted from the file, and detail
                // finer than half a point is lost.
                PDImageXObject image = LosslessFactory.createFromImage(pdf, toImage(bitmaps.get(i)));
                try (PDPageContentStream content = new PDPageContentStream(pdf, page)) {
                    content.drawImage(image, 0, 0, info.getPageWidth(), info.getPageHeight());
                }
            }
            pdf.save(out);
        }
        out.flush();
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
        closed = true;
        currentPage = null;
        currentBitmap = null;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    private static BufferedImage toImage(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        return image;
    }
}
