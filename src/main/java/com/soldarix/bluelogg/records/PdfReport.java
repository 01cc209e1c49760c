/*
 * Builds a PDF test report from a survey in two passes, writes it under the inherited primary
 * directory and then shares it. The first pass estimates each shot's height and groups shots into
 * page lists. The second pass draws every page using the inherited canvas, offsets and cell
 * bounds. Each page gets the header and surveyor rows, plus GPS and media on the first page only,
 * then the shot tables, the page counter and the footer. Progress goes to the handler as messages
 * with what 0, success with what 1, and an IO failure with what 2.
 */
package com.soldarix.bluelogg.records;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.util.Log;

import com.soldarix.bluelogg.extended.PaperSize;
import com.soldarix.bluelogg.extended.ReportPainter;
import com.soldarix.meter.display.Measurement;
import com.soldarix.meter.display.Shot;
import com.soldarix.meter.display.Survey;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class PdfReport extends ReportPainter{

    private final String logTag = "ReportPDF";

    private final int sectionSpacing = 20;
    private final int rowSpacing = 15;
    private final int itemSpacing = 10;
    private final int photoHeight = 200;

    public PdfReport(Activity act, File imgFile, File mapFile, Handler handler) {
        super(act, imgFile, mapFile, handler);
    }

    public void generateReport(Survey survey, File imgFile, File mapFile) {
        // Every progress message uses what 0 and arg1 1; only the final messages change what.
        handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

        // create the pdf document
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo;

        // English default locales get Letter paper and all others A4, and this single pageInfo is
        // reused for every page.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pageInfo = new PdfDocument.PageInfo.Builder(PaperSize.LETTER.getWidthPoints(), PaperSize.LETTER.getHeightPoints(), 1).create();

        } else {
            pageInfo = new PdfDocument.PageInfo.Builder(PaperSize.A4.getWidthPoints(), PaperSize.A4.getHeightPoints(), 1).create();
        }

        offsetY = 0;
        offsetX = 0;

        // The margin is removed from both sides, so pageWidth and pageHeight are the drawable area
        // that all later bounds and the page-break test use.
        pageWidth = pageInfo.getPageWidth() - 2 * margin;
        pageHeight = pageInfo.getPageHeight() - 2 * margin;

        // height taken on the first page by the GPS coordinates and media rows
        int mediaHeight = 0;

        // add the first page to the list of pages
        ArrayList<ArrayList> pages = new ArrayList<>();
        // The first page list exists before the loop, so pages.get(pages.size()-1) always has a
        // target.
        pages.add(new ArrayList<Shot>());

        // The GPS row is reserved under the same accuracy condition that later decides whether the
        // first page draws it.
        if (survey.getAccuracy() > 0) {
            mediaHeight += itemSpacing * 2;
        }

        // One photo row is reserved if either file exists, matching the first-page branch that
        // draws one image or both side by side.
        if (imgFile.exists() || mapFile.exists()) {
            mediaHeight += photoHeight;
        }

        // usedHeight is used to control the page break, starting with the page header
        int usedHeight = 60;

        for (Shot shot : survey.getShots()) {
            // The estimate is section spacing plus 25 for the shot's header rows plus one
            // itemSpacing per reading, so a shot with 5 readings needs 20 + 25 + 50 = 95.
            int shotHeight = sectionSpacing + 25 + (shot.getReadings().size() * itemSpacing);
            usedHeight += shotHeight;

            // Once a second page exists, the reserved GPS and media height no longer counts,
            // because only page index 0 draws them.
            if (pages.size() > 1) {
                mediaHeight = 0;
            }

            // if the current page has no room left for this shot, start a new page with it
            if (mediaHeight + usedHeight > pageHeight) {
                pages.add(new ArrayList<Shot>());
                // The new page starts at 60 for the page header plus the height of the shot that
                // did not fit.
                usedHeight = 60 + shotHeight;
            }

            pages.get(pages.size()-1).add(shot);
        }

        handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();

        // each page in the report
        for (int i =0; i< pages.size(); i++) {
            PdfDocument.Page page = document.startPage(pageInfo);
            // The inherited canvas is replaced for each page, so all following draw calls go to
            // the page just started.
            canvas = page.getCanvas();

            // Offsets are reset before translating by the margin, so no position carries over from
            // the previous page.
            resetOffsets();

            translate(margin, margin);

            // Each draw call reads the cell bounds set just before it, which is why the bounds are
            // set again before every element.
            setTop(0); setLeft(0); setRight(pageWidth); setBottom(pageHeight);
            drawCellBorder();

            setTop(0); setLeft(0); setRight(pageWidth); setBottom(sectionSpacing);
            drawTitle(activity.getString(R.string.test_report).toUpperCase());

            ArrayList<String> labels = new ArrayList<>();
            ArrayList<String> values = new ArrayList<>();

            /**
             * Draw header (test information)
             */
            String fullModelName = activity.getString(R.string.md_model);
            labels.add(fullModelName);
            labels.add(activity.getString(R.string.md_serial));
            labels.add("FIRMWARE");

            values.add (survey.getInstrument());
            values.add(survey.getRemark());
            // The firmware cell joins three survey values with dots.
            values.add(survey.getTripIndex() + "." + survey.getUnit() + "." + survey.getMode());

            setTop(0);  setLeft(0); setRight(pageWidth); setBottom(sectionSpacing);
            drawLabelledRow(labels, values);
            /**
             * End of test information
             */

            /**
             * Draw the header (surveyors)
             */
            labels = new ArrayList<>();
            values = new ArrayList<>();

            labels.add(activity.getString(R.string.record_name));
            values.add(survey.getSurveyor());

            setTop(0); setLeft(0); setRight(pageWidth); setBottom(sectionSpacing);
            drawAlignedLabelledRow(labels, values, 0);
            /**
             * End of the header for surveyors
             */

            if (i == 0) {

                /**
                 * Draw GPS coordinates, if applicable
                 */
                if (survey.getAccuracy() > 0) {
                    labels = new ArrayList<>();
                    values = new ArrayList<>();

                    labels.add(activity.getString(R.string.md_latitude));
                    labels.add(activity.getString(R.string.md_longitude));
                    labels.add(activity.getString(R.string.md_altitude));
                    labels.add(activity.getString(R.string.md_gps_accuracy));

                    values.add(survey.latitudeText());
                    values.add(survey.longitudeText());
                    values.add(survey.altitudeText());
                    values.add(survey.accuracyText());

                    setLeft(0); setTop(0); setRight(pageWidth); setBottom(sectionSpacing);
                    drawLabelledRow(labels, values);
                }

                /**
                 * If both image and map are present in the survey, draw in one row, side by side, using drawLabelledImageRow()
                 */
                labels = new ArrayList<>();
                ArrayList<File> files = new ArrayList<>();

                labels.add(activity.getString(R.string.picture));
                labels.add(activity.getString(R.string.map));
                files.add(imgFile); files.add(mapFile);

                // The bottom bound equals photoHeight, the same height reserved for media in the
                // pagination pass.
                setLeft(0); setTop(0); setRight(pageWidth); setBottom(photoHeight);

                if (imgFile.exists() && mapFile.exists()) {
                    drawLabelledImageRow(labels, files);
                } else if (imgFile.exists()) {
                    drawCaptionWithImageAndAdvance(labels.get(0), imgFile);
                } else if (mapFile.exists()) {
                    drawCaptionWithImageAndAdvance(labels.get(1), mapFile);
                }
                /**
                 * End of drawing GPS coordinates and/or media
                 */
            }

            // The canvas state is saved before the table is shifted right, so the translation does
            // not affect what was drawn before it.
            saveCanvasState();

            // translate the table to the right by a 32% offset
            int tableLeft = (int) (pageWidth * .32);

            translate(tableLeft, 0);
            setLeft(0); setTop(0);  setRight(pageWidth - (tableLeft * 2));  setBottom(sectionSpacing);


            String[] modes = activity.getResources().getStringArray(R.array.mpkxx5r_mode_auto_manual);

            // The cast is needed because pages holds raw lists.
            for (Shot shot : (ArrayList<Shot>) pages.get(i)) {
                // Each shot is preceded by sectionSpacing, the same value counted in that shot's
                // height estimate.
                advanceVertical(sectionSpacing);
                setBottom(rowSpacing);

                labels = new ArrayList<>();
                values = new ArrayList<>();

                labels.add(activity.getString(R.string.test_number));
                labels.add(activity.getString(R.string.date));
                labels.add(activity.getString(R.string.time));
                labels.add(activity.getString(R.string.md_mode));
                labels.add(activity.getString(R.string.md_timer));

                // each shot's values stays here
                values.add("" + shot.getTestNumber());

                // the formatted date holds the date and the time, which may have a second part
                String[] dateTime = shot.formatDate().split(" ");

                String timeText = dateTime[1];

                if (dateTime.length > 2) {
                    timeText += " " +dateTime[2];
                }

                values.add(dateTime[0]);
                values.add(timeText);

                // A mode outside the mode array, including negative values, is shown as dashes
                // instead of throwing.
                String modeText = shot.getMode() > -1 && shot.getMode() < modes.length ?
                        modes[shot.getMode()] : "- - -";

                values.add(modeText);

                // Only shots with the timer enabled have a timer value. Other shots show dashes.
                String timerText = shot.isTimerEnabled() ? shot.getTimer() + " s" : "- - -";

                values.add(timerText);

                // The shot's header row uses a condensed 7-size typeface, with 1 passed as the
                // row's style argument.
                drawStyledLabelledRow(labels, values, 1, Typeface.create("sans-serif-condensed",  Typeface.NORMAL), 7);

                setBottom(itemSpacing);

                labels = new ArrayList<>();
                labels.add(activity.getString(R.string.mmss));
                labels.add(activity.getString(R.string.letter_R));
                labels.add(activity.getString(R.string.letter_It));
                labels.add(activity.getString(R.string.letter_Ig));

                // The bold column headings come first, then one condensed row per reading,
                // matching the per-reading itemSpacing in the estimate.
                drawTextColumns(Typeface.DEFAULT_BOLD, labels);

                for (Measurement measurement : shot.getReadings()) {
                    values = new ArrayList<>();

                    values.add(measurement.formatTime());
                    values.add(measurement.formatValue());
                    values.add(measurement.formatCurrentValue());
                    // The fourth column's content depends on whether the shot has BSG enabled.
                    values.add(measurement.formatCurrentOrDash(shot.isBsgEnabled()));

                    drawTextColumns(Typeface.create("sans-serif-condensed",  Typeface.NORMAL), values);
                }
            }

            // draws the page count
            drawPageCounter(i+1, pages.size(), 0);

            // draws the footer
            drawFooter();

            // PdfDocument allows only one open page at a time, so finishPage must come before the
            // next startPage.
            document.finishPage(page);
        }

        handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();

        String instrument = survey.getInstrument().trim();
        String name = survey.getRemark().trim();

        // An instrument "X1", a remark "Site" and a code 7 give "X1_Site_ID7_report.pdf".
        String fileName = instrument + "_" + name + "_ID" + survey.getCode() + "_report.pdf";

        File pdfFile = new File(primaryFile + "/" + fileName);

        try {
            // write the pdf document to file
            document.writeTo(new FileOutputStream(pdfFile));
            document.close();

            // The success message is sent before the file is shared.
            handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished)).sendToTarget();
            shareFile(pdfFile);

            // delete the files left in the secondary directory
            if (secondaryFile != null) {
                // If listFiles returns null, requireNonNull throws a NullPointerException, which
                // the IOException handler below does not catch.
                for (File file : Objects.requireNonNull(secondaryFile.listFiles())) {
                    file.delete();
                }
            }

        } catch (IOException e) {
            Log.e(logTag, "error " + e.toString());
            // On failure the message uses what 2 and the same finished text, so the receiver must
            // tell the outcome from what alone.
            handler.obtainMessage(2, 1, -1, activity.getString(R.string.finished)).sendToTarget();
        }
    }
}
