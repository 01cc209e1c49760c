/*
 * Builds a one-page PDF report of an insulation test session, saves it and passes the file to
 * shareFile. writeReport drives the drawing state inherited from ReportPainter: before each block
 * it sets a cell with setTop, setLeft, setRight and setBottom, then draws into it. offsetY is
 * reset here and read back later to size the charts and the table. The content area is split into
 * a left column three quarters wide, holding the summary rows, images and charts, and a right
 * column holding the reading table. Progress strings are posted through handler as each stage
 * starts.
 */
package com.soldarix.bluelogg.insulation;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.util.Log;

import com.soldarix.bluelogg.extended.PaperSize;
import com.soldarix.bluelogg.extended.ReportPainter;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ReportPdfWriter extends ReportPainter {

    private final String TAG = "ReportPDF";

    public ReportPdfWriter(Activity activity, File documentDir, File exportDir, MD10KVx.UiHandler uiHandler) {
        super(activity, documentDir, exportDir, uiHandler);
    }

    /**
     * pic and map may be null or missing and are then left out, and charts may hold fewer than
     * four files. session must hold at least one result, because the final reading is fetched by
     * index. All work, including the file write, runs on the calling thread.
     */
    public void writeReport(MD10KVx md, TestSession session, File pic, File map, File[] charts) {
        // Messages with what 5 carry progress text for each stage; what 4 is posted once the save
        // has ended.
        handler.obtainMessage(5, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

        PdfDocument document = new PdfDocument();

        PdfDocument.PageInfo pageInfo = null;

        // Only the language is compared, so every English locale, whatever its region, gets Letter
        // pages and every other locale gets A4.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pageInfo = new PdfDocument.PageInfo.Builder(PaperSize.LETTER.getWidthPoints(), PaperSize.LETTER.getHeightPoints(), 1).create();
        }
        else {
            pageInfo = new PdfDocument.PageInfo.Builder(PaperSize.A4.getWidthPoints(), PaperSize.A4.getHeightPoints(), 1).create();
        }

        // Reset the inherited offsets so nothing left from an earlier call shifts this page.
        offsetY = 0;
        offsetX = 0;

        // keep 14 pt margins on each side for tables
        pageWidth = pageInfo.getPageWidth() - 28;
        pageHeight = pageInfo.getPageHeight() - 28;

        // Start a page
        PdfDocument.Page page = document.startPage(pageInfo);

        // canvas is the inherited field that every draw call paints on, and it is only valid until
        // finishPage.
        canvas = page.getCanvas();

        // don't draw on margins
        translate(14.0f, 14.0f);

        // set column to start from top on page

        setTop(0);

        setLeft(0);

        setRight(pageWidth);

        setBottom(pageHeight);

        drawCellBorder();

        handler.obtainMessage(5, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();

        // The cell bounds are set again before each block rather than relying on what the previous
        // draw left behind; a 20-pt bottom gives one text row.
        setTop(0);

        setLeft(0);

        setRight(pageWidth);

        setBottom(20);

        // print main header
        drawTitle(activity.getString(R.string.md_insulation_test_report));

        ArrayList<String> labels = new ArrayList<>();

        ArrayList<String> values = new ArrayList<>();

        labels.add(activity.getString(R.string.md_model));
        labels.add(activity.getString(R.string.md_serial));
        labels.add(activity.getString(R.string.md_test_number));
        labels.add(activity.getString(R.string.md_test_date));
        values.add(session.getModel());
        values.add(session.getSerial());
        // The value list holds text only, so the numeric test number is concatenated into a
        // string.
        values.add("" + session.getTestNumber());
        values.add(session.getDisplayDateTime());


        setTop(0);

        setLeft(0);

        setRight(pageWidth);

        setBottom(20);


        drawLabelledRow(labels, values);

        // The GPS row is drawn only when an accuracy value is present.
        if ( ! session.getGpsAccuracy().equals("") ) {

            final ArrayList<String> labels2 = new ArrayList<>();

            final ArrayList<String> values2 = new ArrayList<>();

            labels2.add(activity.getString(R.string.md_latitude));
            labels2.add(activity.getString(R.string.md_longitude));
            labels2.add(activity.getString(R.string.md_altitude));
            labels2.add(activity.getString(R.string.md_gps_accuracy));
            values2.add(session.getGpsLatitude());
            values2.add(session.getGpsLongitude());
            values2.add(session.getAltitudeText());
            values2.add(session.getAccuracyText());

            setLeft(0);

            setTop(0);

            setRight(pageWidth);

            setBottom(20);


            drawLabelledRow(labels2, values2);

        }

        final ArrayList<String> labels3 = new ArrayList<>();

        final ArrayList<File> images3 = new ArrayList<>();

        labels3.add(activity.getString(R.string.picture));
        labels3.add(activity.getString(R.string.map));

        images3.add(pic);
        images3.add(map);

        setLeft(0);

        setTop(0);

        setRight(pageWidth);

        // The image row gets a 200-pt tall cell.
        setBottom(200);


        // When both images exist they are drawn side by side with their captions, when only one
        // exists it is drawn alone with its caption, and when neither exists nothing is drawn.
        if ( pic != null && pic.exists() && map != null && map.exists() ) {
            drawLabelledImageRow(labels3, images3);
        }
        else if ( pic != null && pic.exists() ) {
            drawCaptionWithImageAndAdvance(labels3.get(0), pic);

        }
        else if ( map != null && map.exists() ) {
            drawCaptionWithImageAndAdvance(labels3.get(1), map);
        }

        // Saved here so the right-hand table can later be drawn from this same state, once the
        // left column is finished.
        saveCanvasState();

        // The left column gets three quarters of the content width and the table gets the rest;
        // for example, a 584-pt width gives left = 438 and a 146-pt table column.
        final int left       = (int) ((double) pageWidth * 0.75);

        setLeft(0);

        setTop(0);

        setRight(left);

        setBottom(20);

        // The final reading supplies the test duration and the resistance shown as the result.
        TestSession.TestResult result = session.getResults().get(session.getResults().size() - 1);

        final int duration = Integer.parseInt(result.getFirst());
        final float last_ohms = Float.parseFloat(result.getSecond());
        // The first field is in milliseconds, so 125000 becomes 125 s and "02:05". Minutes do not
        // wrap into hours, so 3725000 ms shows "62:05".
        final String duration_mmss = String.format(Locale.US, "%02d", (duration / 1000) / 60) + ":" + String.format(Locale.US, "%02d", (duration / 1000) % 60);
        final String displayResistance = md.formatResistance(last_ohms);
        String minDisplayResistance = "";
        String maxDisplayResistance = "";

        // Starting from the extreme doubles lets the first reading set both min and max. When
        // values are equal, the earlier reading keeps its text.
        double minOhms = Double.MAX_VALUE;
        double maxOhms = -Double.MAX_VALUE;

        for ( TestSession.TestResult result2 : session.getResults() ) {

            final float ohms = Float.valueOf(result2.getSecond());
            final double dOhms = (double) ohms;

            if ( dOhms < minOhms ) {
                minOhms = dOhms;
                minDisplayResistance = md.formatResistance(ohms);
            }

            if ( dOhms > maxOhms ) {
                maxOhms = dOhms;
                maxDisplayResistance = md.formatResistance(ohms);
            }

        }

        final ArrayList<String> labels4 = new ArrayList<>();
        final ArrayList<String> values4 = new ArrayList<>();

        labels4.add(activity.getString(R.string.test_duration_mmss));
        labels4.add(activity.getString(R.string.resistance));
        labels4.add(activity.getString(R.string.minimum_resistance));
        labels4.add(activity.getString(R.string.maximum_resistance));
        values4.add(duration_mmss);
        values4.add(displayResistance);
        values4.add(minDisplayResistance);
        values4.add(maxDisplayResistance);



        drawLabelledRow(labels4, values4);

        final ArrayList<String> labels5 = new ArrayList<>();
        final ArrayList<String> values5 = new ArrayList<>();

        // Each of the four indices always gets a column, with the dashes string shown when the
        // session has no value, so the row layout stays fixed.
        if ( ! session.getDai().equals("") ) {
            labels5.add(activity.getString(R.string.DAI));
            values5.add(session.getDai());
        }
        else {
            labels5.add(activity.getString(R.string.DAI));
            values5.add(activity.getString(R.string.dashes));
        }

        if ( ! session.getPi().equals("") ) {
            labels5.add(activity.getString(R.string.PI));
            values5.add(session.getPi());
        }
        else {
            labels5.add(activity.getString(R.string.PI));
            values5.add(activity.getString(R.string.dashes));
        }

        if (!session.getSvt().equals("")) {
            labels5.add(activity.getString(R.string.SVT));
            values5.add(session.getSvt());
        }
        else {
            labels5.add(activity.getString(R.string.SVT));
            values5.add(activity.getString(R.string.dashes));
        }

        if ( ! session.getCapacitance().equals("") ) {
            labels5.add(activity.getString(R.string.md_capacitance).toUpperCase());
            values5.add(session.getCapacitance());
        }
        else {
            labels5.add(activity.getString(R.string.md_capacitance));
            values5.add(activity.getString(R.string.dashes));
        }

        drawLabelledRow( labels5, values5 );

        setLeft(0);

        setTop(0);

        setRight(left);

        // Each chart row gets half of the height left below the summary rows, so the two rows fill
        // the rest of the left column.
        setBottom((pageHeight - offsetY) / 2);

        // The first row holds only the charts that exist (zero to two entries). The second row
        // always passes two entries, with null where charts has fewer than three or four elements.
        ArrayList<File> imageRow1 = new ArrayList<>();
        if (charts.length > 0) {
            imageRow1.add(charts[0]);
        }
        if (charts.length > 1) {
            imageRow1.add(charts[1]);
        }
        drawImages(imageRow1);

        ArrayList<File> imageRow2 = new ArrayList<>();
        imageRow2.add(charts.length > 2 ? charts[2] : null);
        imageRow2.add(charts.length > 3 ? charts[3] : null);
        drawImages(imageRow2);

        handler.obtainMessage(5, 1, -1, activity.getString(R.string.report_tables)).sendToTarget();

        // bring back tops, bottoms, left, right, canvas
        restoreCanvasState();

        // Shift the origin right by the left-column width so the table, with its own left at 0,
        // lands in the remaining quarter.
        translate(left, 0.0f);

        setLeft(0);

        setTop(0);

        setRight(pageWidth - left);

        // A 10-pt cell height is used for the header and for each table row.
        setBottom(10);

        ArrayList<String> labels6 = new ArrayList<>();

        labels6.add(activity.getString(R.string.MMSS));
        labels6.add(activity.getString(R.string.V));
        labels6.add(activity.getString(R.string.ohm));
        labels6.add(activity.getString(R.string.A));

        // headers
        drawTextColumns(Typeface.DEFAULT_BOLD, labels6);   // build header

        // Number of rows that fit below the header while keeping 25 pt spare: the remaining height
        // divided by the height of one drawn row.
        int rowsThatFitPerView = (pageHeight - offsetY - 25) / getBounds().height();

        // draw rows
        ArrayList<TestSession.TestResult> results = session.getResults();
        // When there are more readings than fit, the start and end of the test are shown and the
        // middle is left out; for example, 31 fitting rows gives firstRows 15 and lastRows 16.
        if (results.size() > rowsThatFitPerView) {

            int firstRows = rowsThatFitPerView / 2;
            int lastRows = rowsThatFitPerView - firstRows;

            // show the first rows
            for (int i = 0; i < firstRows; i++) {
                // add to rows
                final int durationRow = Integer.parseInt(results.get(i).getFirst());
                final float ohms          = Float.valueOf(results.get(i).getSecond());
                final float volts         = Float.valueOf(results.get(i).getThird());
                // Current is derived rather than read, as the normalized voltage divided by the
                // resistance.
                final float amps          = md.normalizeVoltage(volts) / ohms;

                // A resistance of 1E13 ohms or more, or a negative derived current, is printed as
                // above range with zero current in place of the formatted values.
                boolean ohmsOverflow = ohms >= 1E13f;
                boolean ampsOverflow = amps < 0f;

                String insRes = md.formatResistance(ohms);

                String milisToHHMMSS = String.format(Locale.US, "%02d", (durationRow / 1000) / 60) + ":" + String.format(Locale.US, "%02d", (durationRow / 1000) % 60);

                // Voltage is stored in volts and shown in kilovolts.
                String insVolts = md.formatNumber(volts / 1000f) + " kV";

                String current = md.formatCurrent(amps);

                if ( ohmsOverflow || ampsOverflow ) {
                    insRes = ">10T" + "\u03a9";

                    current = "0" + "" + "nA";
                }

                ArrayList<String> array = new ArrayList<>();
                array.add(milisToHHMMSS);
                array.add(insVolts);
                array.add(insRes);
                array.add(current);
                drawTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), array);
            }

            // show the last rows
            for (int i = results.size() - 1 - lastRows; i < results.size(); i++) {
                // add to rows
                final int durationRow = Integer.parseInt(results.get(i).getFirst());
                final float ohms          = Float.valueOf(results.get(i).getSecond());
                final float volts         = Float.valueOf(results.get(i).getThird());
                final float amps          = md.normalizeVoltage(volts) / ohms;

                boolean ohmsOverflow = ohms >= 1E13f;
                boolean ampsOverflow = amps < 0f;

                String insRes = md.formatResistance(ohms);

                String milisToHHMMSS = String.format(Locale.US, "%02d", (durationRow / 1000) / 60) + ":" + String.format(Locale.US, "%02d", (durationRow / 1000) % 60);

                String insVolts = md.formatNumber(volts / 1000f) + " kV";

                String current = md.formatCurrent(amps);

                if (ohmsOverflow || ampsOverflow) {
                    insRes = ">10T" + "\u03a9";

                    current = "0" + "" + "nA";
                }

                ArrayList<String> array = new ArrayList<>();
                array.add(milisToHHMMSS);
                array.add(insVolts);
                array.add(insRes);
                array.add(current);
                drawTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), array);
            }

        }
        else {
            // All readings fit, so every one gets a row, using the same per-row conversion as
            // above.
            for (int i = 0; i < results.size(); i++) {
                // add to rows
                final int durationRow = Integer.parseInt(results.get(i).getFirst());
                final float ohms            = Float.valueOf(results.get(i).getSecond());
                final float volts           = Float.valueOf(results.get(i).getThird());
                final float amps            = md.normalizeVoltage(volts) / ohms;

                boolean ohmsOverflow = ohms >= 1E13f;
                boolean ampsOverflow = amps < 0f;

                String insRes = md.formatResistance(ohms);

                String milisToHHMMSS = String.format(Locale.US, "%02d", (durationRow / 1000) / 60) + ":" + String.format(Locale.US, "%02d", (durationRow / 1000) % 60);

                String insVolts = md.formatNumber(volts / 1000f) + " kV";

                String current = md.formatCurrent(amps);

                if (ohmsOverflow || ampsOverflow) {
                    insRes = ">10T" + "\u03a9";
                    current = "0" + "" + "nA";
                }

                ArrayList<String> array = new ArrayList<>();
                array.add(milisToHHMMSS);
                array.add(insVolts);
                array.add(insRes);
                array.add(current);
                drawTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), array);
            }
        }

        // The footer is drawn after the table and before the page is finished.
        drawFooter();

        // Finish the page
        document.finishPage(page);

        handler.obtainMessage(5, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();

        // The name is built from model, serial, test number and date, so a second report for the
        // same session replaces the first file.
        String fName = "Report_"  + session.getModel() + "_" + session.getSerial() + "_" + session.getTestNumber() + "_" + session.getDate() + ".pdf";

        final File file = new File(primaryFile + "/" + fName);

        // Write the document content
        FileOutputStream out = null;
        // document.close and shareFile run only after a successful write. On IOException the error
        // is logged and the completion message is still posted.
        try {
            out = new FileOutputStream(file);
            document.writeTo(out);

            // Close the document
            document.close();

            handler.obtainMessage(4, 1, -1, activity.getString(R.string.finished)).sendToTarget();

            shareFile(file);
        }
        catch (IOException e) {
            Log.e(TAG, "error " + e.toString());
            handler.obtainMessage(4, 1, -1, activity.getString(R.string.finished)).sendToTarget();
        }
    }
}
