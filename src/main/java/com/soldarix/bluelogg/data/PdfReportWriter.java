/*
 * Renders a ground tester report into an Android PdfDocument and saves it next to the input file.
 * writeReport draws a summary first page with the title, parties, date, equipment, operator, an
 * optional map snapshot and comments. It then draws one page per sample group with the object
 * name, coordinates, a six-column sample table and an optional photo. Every draw call reads shared
 * inherited painter state (canvas, offsets, page size and the cell bounds from
 * setTop/setLeft/setRight/setBottom), so the bounds are set before each call. Progress and the
 * outcome go to the handler, and the file is shared on success.
 */
package com.soldarix.bluelogg.data;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.util.Log;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.extended.PaperSize;
import com.soldarix.bluelogg.extended.ReportPainter;
import com.soldarix.protocol.meter.Document2;
import com.soldarix.protocol.meter.Sample;
import com.soldarix.protocol.meter.SampleGroup;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PdfReportWriter extends ReportPainter {

    private final String tag = "ReportPDF";


    /**
     * The handler receives progress messages with what 0 while working, 1 after a successful save
     * and 2 after a write error, each with arg1 set to 1 and a localized text as obj.
     */
    public PdfReportWriter(final Activity activity, final Handler handler) {
        super(activity);
        this.handler = handler;
    }

    /**
     * Returns "<sessionFile>/<name>.pdf", with the name passed through AppUtils.toFileName.
     * writeReport passes the input file as the parent and its own name, so the PDF path is the
     * input file's path plus one more segment.
     */
    private String buildFileName(final File sessionFile, final String inputFile) {

        String fileNamePrefix = AppUtils.toFileName(inputFile);
        return new File(sessionFile, fileNamePrefix + ".pdf").toString();
    }

    public void writeReport(final TestDatabase database, final Document2 document,
                            final ArrayList<SampleGroup> sampleGroupList) {

        handler.obtainMessage(0, 1, -1,
                activity.getString(R.string.report_creating_file)).sendToTarget();

        PdfDocument pdfDocument = new PdfDocument();

        PdfDocument.PageInfo attrs;
        Locale currentLocale = Locale.getDefault();
        // Only the language is compared, so every English locale, whatever its country, gets
        // Letter and every other language gets A4. The same attrs object is reused for all pages.
        if (currentLocale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            attrs = new PdfDocument.PageInfo.Builder(
                    PaperSize.LETTER.getWidthPoints(),
                    PaperSize.LETTER.getHeightPoints(),
                    1).create();
        } else {
            attrs = new PdfDocument.PageInfo.Builder(
                    PaperSize.A4.getWidthPoints(),
                    PaperSize.A4.getHeightPoints(),
                    1).create();
        }

        offsetY = 0;
        offsetX = 0;
        // This is the drawable size inside a margin on each side; for example, a 612-point-wide
        // page with a margin of 36 leaves 540.
        pageWidth = attrs.getPageWidth() - 2 * margin;
        pageHeight = attrs.getPageHeight() - 2 * margin;

        PdfDocument.Page firstPage = pdfDocument.startPage(attrs);
        canvas = firstPage.getCanvas();

        translate(margin, margin);

        /**
         *------------------PAGE HEADER DRAWING-----------------------
         */

        setTop(0);
        setLeft(0);
        setRight(pageWidth);
        setBottom(pageHeight);
        drawCellBorder();

        handler.obtainMessage(0, 1, -1,
                activity.getString(R.string.report_general_info)).sendToTarget();

        // Each block is drawn into a cell running from 0 to pageWidth across with a given height,
        // 20 here. The bounds are set again before every draw because the draw methods read them
        // from shared state.
        setTop(0);
        setLeft(0);
        setRight(pageWidth);
        setBottom(20);
        drawTitle(activity.getString(R.string.ground_tester_report).toUpperCase());

        drawPartiesHeader(database, document);

        SimpleDateFormat outputDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm", Locale.US);

        ArrayList<String> list = new ArrayList<>();
        ArrayList<String> details = new ArrayList<>();

        list.add(activity.getString(R.string.date).toUpperCase());
        list.add(activity.getString(R.string.equipment).toUpperCase());

        // The report date is the time the file is written, not a time from the document, and it is
        // formatted with a fixed US locale.
        details.add(outputDateFormat.format(new Date()));
        details.add(document.getEquipmentModel() + " - " + document.getEquipmentSerial());

        setLeft(0);
        setTop(0);
        setRight(pageWidth);
        setBottom(20);
        drawAlignedLabelledRow(list, details, 0);

        list.clear();
        list.add(activity.getString(R.string.operator).toUpperCase());

        details.clear();
        details.add(document.getOperatorName() + " / " + document.getOperatorExtension() + " / " + document.getOperatorEmail());

        setLeft(0);
        setTop(0);
        setRight(pageWidth);
        setBottom(20);
        drawAlignedLabelledRow(list, details, 0);

        // The map block, in a 300-high cell, is drawn only when a snapshot file is known and
        // exists on disk.
        File image = database.getSnapshotFile(document.getInputFile());

        if ((image != null) && (image.exists())) {

            setLeft(0);
            setTop(0);
            setRight(pageWidth);
            setBottom(300);
            drawCaptionWithImageAndAdvance(activity.getString(R.string.map).toUpperCase(), image);

        }

        setLeft(0);
        setTop(0);
        setRight(pageWidth);
        setBottom(20);
        drawParagraph(activity.getString(R.string.comments).toUpperCase(),
                database.getComments(document.getOutputFile()), false);

        drawFooter();

        // The total is one summary page plus one page per group. For example, with 3 groups the
        // summary is page 1 of 4, and the group pages are numbered 2 to 4 through index.
        drawPageCounter(1, sampleGroupList.size() + 1, 0);

        pdfDocument.finishPage(firstPage);

        /**
         * ------- CONTENT -------------------
         */

        int[] weightRatioList;

        int index = 2;
        for (SampleGroup sampleGroup : sampleGroupList) {

            PdfDocument.Page page = pdfDocument.startPage(attrs);
            canvas = page.getCanvas();

            // Each page has a new canvas, so the offsets are reset and the margin translation is
            // applied again. The state saved right after this is what the photo block restores to.
            resetOffsets();
            translate(margin, margin);
            saveCanvasState();

            /**
             *------------------PAGE HEADER DRAWING-----------------------
             */

            setTop(0);
            setLeft(0);
            setRight(pageWidth);
            setBottom(pageHeight);
            drawCellBorder();

            setTop(0);
            setLeft(0);
            setRight(pageWidth);
            setBottom(20);
            drawTitle(activity.getString(R.string.ground_tester_report).toUpperCase());

            setTop(0);
            setLeft(0);
            setRight(pageWidth);
            setBottom(20);
            drawAlignedLabelledValueAndAdvance(
                    activity.getString(R.string.object_name).toUpperCase(),
                    sampleGroup.getName(), 0);

            String[] coordinates = database.getObjectCoordinates(document.getOutputFile(), sampleGroup.getName());
            list.clear();
            list.add(activity.getString(R.string.latitude).toUpperCase());
            list.add(activity.getString(R.string.longitude).toUpperCase());
            list.add(activity.getString(R.string.altitude).toUpperCase());
            list.add(activity.getString(R.string.accuracy).toUpperCase());

            details.clear();
            // The coordinate array is read out of its order: index 1 goes under latitude, 0 under
            // longitude, 2 under altitude and 3 under accuracy.
            details.add(coordinates[1]);
            details.add(coordinates[0]);
            details.add(coordinates[2]);
            details.add(coordinates[3]);


            setLeft(0);
            setTop(0);
            setRight(pageWidth);
            setBottom(20);
            drawAlignedLabelledRow(list, details, 0);

            translate(0.0F, 20.0F);

            // These are the relative widths of the six columns, shared by the header and every
            // row. The header cells match label, timestamp, resistance, impedance, capacitance and
            // inductance, in that order.
            weightRatioList = new int[]{35, 60, 45, 45, 45, 45};

            details.clear();

            details.add("#");
            details.add(activity.getString(R.string.date).toUpperCase());

            details.add("R");
            details.add("Rc");
            details.add("C");
            details.add("L");

            setLeft(0);
            setTop(0);
            setRight(pageWidth);
            setBottom(10);
            drawWeightedTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL),
                    weightRatioList, details);

            for (Sample sample : sampleGroup.getSamples()) {

                details.clear();
                details.add(sample.getLabel());
                details.add(sample.getTimestamp());
                details.add(sample.getResistance());
                details.add(sample.getImpedance());
                details.add(sample.getCapacitance());
                details.add(sample.getInductance());

                setLeft(0);
                setTop(0);
                setRight(pageWidth);
                setBottom(10);
                drawWeightedTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL),
                        weightRatioList, details);

            }

            File photoFile = database.getPhotoFile(document.getInputFile(), sampleGroup.getName());

            if ((photoFile != null) && (photoFile.exists())) {

                // Restoring drops the translations made while drawing the rows, and saving again
                // keeps the margin-only state for the final restore. This places the photo the
                // same way whatever the number of samples.
                restoreCanvasState();
                saveCanvasState();

                // Places the 300-high photo cell against the bottom of the drawable area; for
                // example, with pageHeight 720 it starts at 420.
                translate(0.0F, pageHeight - 300);

                setLeft(0);
                setTop(0);
                setRight(pageWidth);
                setBottom(300);
                drawCaptionWithImageAndAdvance(activity.getString(R.string.picture).toUpperCase(), photoFile);

                restoreCanvasState();

            }

            drawPageCounter(index, sampleGroupList.size() + 1, 0);
            index++;

            pdfDocument.finishPage(page);

        }

        handler.obtainMessage(0, 1, -1,
                activity.getString(R.string.saving_file)).sendToTarget();

        String filePath = buildFileName(document.getInputFile(), document.getInputFile().getName());
        File pdfFile = new File(filePath);

        // An existing report with the same name is deleted first, so it is replaced rather than
        // appended to.
        if (pdfFile.exists()) {

            pdfFile.delete();

        }

        try {
            // On success the document is closed, the handler gets what 1 and the file is shared.
            // An IOException is logged and reported with what 2 instead.
            pdfDocument.writeTo(new FileOutputStream(pdfFile));
            pdfDocument.close();

            handler.obtainMessage(1, 1, -1,
                    activity.getString(R.string.finished)).sendToTarget();

            shareFile(pdfFile);

        } catch (IOException e) {

            Log.e(tag, "error " + e.toString());
            handler.obtainMessage(2, 1, -1,
                    activity.getString(R.string.finished)).sendToTarget();

        }

    }

}
