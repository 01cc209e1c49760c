/*
 * Checks that ReportPainter's drawing calls produce a one-page A4 PDF that PDFBox can read, with
 * ink in the title band and none lower on the page, and that shareFile then opens a chooser for
 * it. OnePageReport sets the inherited canvas, page size and origin before it draws, then writes
 * and closes the PdfDocument. The test renders the written file with PDFBox and counts dark pixels
 * in two horizontal bands. It then reads the chooser intent that Robolectric recorded for
 * shareFile.
 */
package com.soldarix.bluelogg.extended;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** PDF report: cells painted by ReportPainter on an A4 page are in the written PDF, which is shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportPainterTest {

    /** A one-page report through ReportPainter's drawing calls, as the report writers make them. */
    static class OnePageReport extends ReportPainter {
        OnePageReport(Activity activity) {
            super(activity);
        }

        void write(File pdf) throws Exception {
            PdfDocument document = new PdfDocument();
            PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(
                    PaperSize.A4.getWidthPoints(), PaperSize.A4.getHeightPoints(), 1).create();
            PdfDocument.Page page = document.startPage(info);
            // The inherited drawing calls paint on this canvas, so it must be set before any of
            // them runs.
            canvas = page.getCanvas();
            // The drawable area is the page less one margin on each side, and translate(margin,
            // margin) moves the origin there so the cells below start at 0,0.
            pageWidth = info.getPageWidth() - 2 * margin;
            pageHeight = info.getPageHeight() - 2 * margin;
            resetOffsets();
            translate(margin, margin);
            // The title cell runs from top 0 to bottom 30 across the whole drawable width, which
            // is the 30-point band the rendering check looks at.
            setLeft(0).setTop(0).setRight(pageWidth).setBottom(30);
            drawTitle("TEST REPORT");
            setBottom(25);
            drawLabelledRow(new ArrayList<>(Arrays.asList("Model", "Serial")),
                    new ArrayList<>(Arrays.asList("MD10KVR", "1234")));
            drawPageCounter(1, 1, pageWidth);
            drawFooter();
            document.finishPage(page);
            document.writeTo(new FileOutputStream(pdf));
            document.close();
        }
    }

    /**
     * Counts the pixels whose lowest byte, the blue channel, is below 128, over the full width and
     * from fromY up to but not including toY. For black ink on white paper, that one channel is
     * enough to tell ink from paper.
     */
    private static int darkPixels(BufferedImage image, int fromY, int toY) {
        int dark = 0;
        for (int y = fromY; y < toY; y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xFF) < 128) dark++;
        return dark;
    }

    @Test
    public void reportIsWrittenAsAPdfAndShared() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        File pdf = new File(activity.getFilesDir(), "report.pdf");
        OnePageReport report = new OnePageReport(activity);
        report.write(pdf);

        try (PDDocument read = Loader.loadPDF(pdf)) {
            assertEquals(1, read.getNumberOfPages());
            // The media box width is a float, so it is rounded before it is compared with the A4
            // width of 595 points.
            assertEquals(595, Math.round(read.getPage(0).getMediaBox().getWidth()));
            // At 144 DPI one point becomes two pixels. Pixel rows 28 to 88 are therefore points 14
            // to 44, and rows 400 to 1400 are points 200 to 700.
            BufferedImage image = new PDFRenderer(read).renderImageWithDPI(0, 144);
            // The bold title sits in the first 30 points below the margin; below the rows the
            // page is blank.
            assertTrue(darkPixels(image, 28, 88) > 200);
            // The page counter and the footer must both fall outside points 200 to 700 for this
            // count to stay at zero.
            assertEquals(0, darkPixels(image, 400, 1400));
        }

        report.shareFile(pdf);
        // getNextStartedActivity removes the intent it returns, so the chooser can be read only
        // once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream must be a content URI rather than a file path.
        assertEquals("content", uri.getScheme());
        // The MIME type is read from the first initial intent, so this line throws if the chooser
        // carries no initial intents.
        assertEquals("application/pdf", ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getType());
    }
}
