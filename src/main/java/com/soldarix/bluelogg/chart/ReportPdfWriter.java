/*
 * Draws a one-page glove test report onto an Android PdfDocument and saves it to a file, reporting
 * progress through the handler inherited from ReportPainter. Each block first sets its bounds with
 * setTop, setLeft, setRight and setBottom and then calls an inherited draw method, while offsetY
 * is read to work out the height still free. Full-width blocks come first (title, device data,
 * optional GPS, pictures). Then the canvas state is saved, the glove result, measurement summary
 * and glove photos fill the left three quarters, and the state is restored and shifted right so
 * the measurement table fills the last quarter. The finished page is written under primaryFile and
 * shared, and the contents of secondaryFile are deleted.
 */
package com.soldarix.bluelogg.chart;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.util.Log;

import com.soldarix.b.session.DeviceState;
import com.soldarix.b.session.Measurement;
import com.soldarix.b.session.TestSession;
import com.soldarix.b.session.ValueFormatter;
import com.soldarix.bluelogg.extended.PaperSize;
import com.soldarix.bluelogg.extended.ReportPainter;
import com.soldarix.meter.HexCodec;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class ReportPdfWriter
        extends ReportPainter {
    private final String logTag = "ReportPDF";
    /**
     * Formats the dates, times, voltages and currents for every text cell in the report.
     */
    protected ValueFormatter layout;

    /**
     * Creates the PDF report writer.
     * @param a Activity
     */
    public ReportPdfWriter(Activity a, File pictureFile, File mapFile, Handler h) {
        super(a, pictureFile, mapFile, h);
        layout = new ValueFormatter();
    }

    /**
     * Draws the glove test report on a single page and saves it as a PDF file.
     * @param s
     * @param d
     * @param pictureFile
     * @param mapFile
     * @param images
     */
    public void writeReport(final TestSession s, final DeviceState d, File pictureFile, File mapFile, File[] images) {

        // Progress messages use what 0 while drawing, 1 once the file is written and 2 when
        // writing fails; arg1 is always 1 and the object is a localized status string.
        handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

        // Conjunto responsável por armazenar os dados do documento
        final PdfDocument pdf = new PdfDocument();

        // Cria uma página Letter (inglês) ou A4 (demais idiomas)
        PdfDocument.PageInfo info;
        // Only the language is compared, so any English locale, en_GB as well as en_US, gets a
        // Letter page and every other language gets an A4 page.
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()))
            info = new PdfDocument.PageInfo.Builder(PaperSize.LETTER.getWidthPoints(), PaperSize.LETTER.getHeightPoints(), 1).create();
        else
            info = new PdfDocument.PageInfo.Builder(PaperSize.A4.getWidthPoints(), PaperSize.A4.getHeightPoints(), 1).create();

        // controla o vertical offset da página
        offsetY = 0;
        offsetX = 0;

        // 28 points are taken from each dimension and the canvas is then moved by 14 points on
        // both axes, leaving a 14-point margin on every side; every later bound is measured inside
        // that area.
        pageWidth = info.getPageWidth() - 28;
        pageHeight = info.getPageHeight() - 28;
        PdfDocument.Page page = pdf.startPage(info);

        // Obtém o canvas da página para que possamos ter um alvo de pintura
        canvas = page.getCanvas();
        translate(14, 14);
        setTop(0);
        setLeft(0);
        setRight(pageWidth);
        setBottom(pageHeight);
        // With the bounds covering the whole usable area, the border frames the full page.
        drawCellBorder();

        //
        // GENERAL INFORMATION
        //

        // Inicia a escrita das informações gerais na página do relatório
        handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();

        // LABEL DATA
        setTop(0);
        setLeft(0);
        setRight(pageWidth);
        setBottom(20);
        drawTitle(activity.getString(R.string.glove_test).toUpperCase());

        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();

        labels.add(activity.getString(R.string.md_model));
        labels.add(activity.getString(R.string.md_serial));
        labels.add(activity.getString(R.string.md_test_number));
        labels.add(activity.getString(R.string.md_test_date));

        values.add(s.getModelName());
        values.add(s.getSerialNumber());
        values.add(s.getType() + "");
        values.add(layout.formatDate(s.getTimestamp(), d.getDateFormat(), d.getTimeFormat()));

        // Firmware is inserted at index 2 of both lists so labels and values stay paired, giving
        // model, serial, firmware, test number, date; without a version the row has four cells.
        if (s.hasVersion()) {
            labels.add(2, "FIRMWARE");
            values.add(2, s.getVersionString());
        }

        setTop(0);
        setLeft(0);
        setRight(pageWidth);
        setBottom(20);
        drawLabelledRow(labels, values);

        //
        // Informações de Geolocalização
        //

        if (s.getAccuracy() > 0)
        {
            // This block runs only when accuracy is above zero; otherwise no GPS row is drawn.
            ArrayList<String> gpsLabels = new ArrayList<String>();
            ArrayList gpsValues = new ArrayList<String>();
            gpsLabels.add(activity.getString(R.string.md_latitude));
            gpsLabels.add(activity.getString(R.string.md_longitude));
            gpsLabels.add(activity.getString(R.string.md_altitude));
            gpsLabels.add(activity.getString(R.string.md_gps_accuracy));

            gpsValues.add(s.getLatitude() + "");
            gpsValues.add(s.getLongitude() + "");
            gpsValues.add(s.getAltitude() + " m");
            // The accuracy gets a plus-minus sign in front, so 4.5 becomes "±4.5 m".
            gpsValues.add("\u00B1" + s.getAccuracy() + " m");

            setLeft(0);
            setTop(0);
            setRight(pageWidth);
            setBottom(20);

            drawLabelledRow(gpsLabels, gpsValues);
        }


        //
        // Pictures.
        //

        ArrayList<String> imageLabels = new ArrayList<String>();
        ArrayList<File> imageFiles = new ArrayList<File>();

        imageLabels.add(activity.getString(R.string.picture));
        imageLabels.add(activity.getString(R.string.map));

        imageFiles.add(pictureFile);
        imageFiles.add(mapFile);

        setLeft(0);
        setTop(0);
        setRight(pageWidth);
        setBottom(200);

        // When both files exist they are drawn side by side with both captions; when only one
        // exists it is drawn alone with its own caption; when neither exists no image is drawn.
        if (pictureFile.exists() && mapFile.exists())
            drawLabelledImageRow(imageLabels, imageFiles);
        else if (pictureFile.exists())
            drawCaptionWithImageAndAdvance(imageLabels.get(0), pictureFile);
        else if (mapFile.exists())
            drawCaptionWithImageAndAdvance(imageLabels.get(1), mapFile);

        //
        // SUB REPORT.
        //

        // Salva a posição da página atual no stack
        saveCanvasState();

        // The left part spans 75% of the usable width, truncated to an int, so a width of 567
        // gives 425; the right part, pageWidth - left, later holds the measurement table.
        final int left = (int) ((double) pageWidth * 0.75); // 75% da largura atual.

        //
        // PRIMEIRA PARTE.
        //

        // LABELS
        setLeft(0);
        setTop(0);
        setRight(left);
        setBottom(20);

        ArrayList<String> sagLabels = new ArrayList<String>();
        ArrayList<String> sagValues = new ArrayList<String>();

        sagLabels.add(activity.getString(R.string.glove_serial));
        sagLabels.add(activity.getString(R.string.type));
        sagLabels.add(activity.getString(R.string.result));
        sagLabels.add(activity.getString(R.string.reason));

//      Faz o parser do resultado
        String[] gloveClasses = activity.getResources().getStringArray(R.array.glove_class);
        // The result code is decoded the same way as in GloveTestTableAdapter.applyTestStatus:
        // flag 0, or else flag 1, picks the reason, and flags 2 and 3 pick pass, fail or aborted.
        // Unlike there, the reason starts from the placeholder, so a code with neither of the
        // first two flags prints dashes.
        int resultInt = s.getResult();
        boolean[] result = HexCodec.toBooleanArray(HexCodec.encode(resultInt, 4));

        String reason = " - - - ";
        if (result[0])
            reason = activity.getString(R.string.spark_detection).toUpperCase();
        else if (result[1])
            reason = activity.getString(R.string.overcurrent).toUpperCase();
        String r = " - - - ";
        if (result[2] && result[3])
            r = activity.getString(R.string.pass);
        else if (!result[2] && result[3])
            r = activity.getString(R.string.fail);
        else if (result[2])
            r = activity.getString(R.string.aborted);

        // LABELS VALUES
        sagValues.add (s.getGloveSerial().toUpperCase());
        // The glove class is used directly as an index into the glove_class string array, so a
        // class outside the array's range throws and no report is written.
        sagValues.add (gloveClasses[s.getGloveClass()]);
        sagValues.add (r);
        sagValues.add (reason);
        drawLabelledRow(sagLabels, sagValues);

        //
        // Measurement Info.
        //

        String duration = layout.formatTime((short) s.getLastMeasurement().getCycleCount());
        // Both maxima start at -Integer.MAX_VALUE, so any reading above that replaces them; with
        // an empty list that start value is what gets formatted.
        double maxLeakage = -Integer.MAX_VALUE;
        double maxBreakdown = -Integer.MAX_VALUE;

        for (Measurement m : s.getMeasurements()) {
            if (m.getLeakageCurrent() > maxLeakage) maxLeakage = m.getLeakageCurrent();
            if (m.getBreakdownVoltage() > maxBreakdown) maxBreakdown = m.getBreakdownVoltage();
        }

        String maxVoltage = layout.formatVoltage (maxLeakage);
        String maxCurrent = layout.formatCurrent (maxBreakdown);

        ArrayList<String> flr1Labels = new ArrayList<String>(); // First Label Row
        ArrayList<String> flr1Values = new ArrayList<String>();

        flr1Labels.add(activity.getString(R.string.test_duration_mmss));
        flr1Labels.add(activity.getString(R.string.maximum_voltage));
        flr1Labels.add(activity.getString(R.string.maximum_current));

        // LABELS VALUES
        flr1Values.add(duration);
        flr1Values.add(maxVoltage);
        flr1Values.add(maxCurrent);

        drawLabelledRow(flr1Labels, flr1Values);

        //
        // GLOVES IMAGES
        //

        setLeft(0);
        setTop(0);
        setRight(left);
        // The photos get half of the height still free below offsetY, for example 300 points when
        // 600 remain, and two drawImages calls follow.
        setBottom((pageHeight - offsetY) / 2);

        ArrayList<File> ims = new ArrayList<File>();
        // The first row holds at most two files and gets fewer entries when fewer images exist.
        if (images.length > 0) ims.add(images[0]);
        if (images.length > 1) ims.add(images[1]);
        drawImages(ims);

        ArrayList<File> ims2 = new ArrayList<File>();
        // The second row always holds two entries, with null in any slot whose image is missing;
        // three images give images[2] and null.
        if (images.length > 2) ims2.add(images[2]);
        else ims2.add(null);
        if (images.length > 3) ims2.add(images[3]);
        else ims2.add(null);

        drawImages(ims2);

        //
        // MAX CURRENT AND VOLTAGES
        //

        handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_tables)).sendToTarget();

        //
        // PRINT VALUES
        //

        restoreCanvasState();
        // Restoring returns to the state saved before the left column was drawn, and the shift by
        // left places the table to the right of that column.
        translate(left, 0);

        //
        // TABLE TITLES.
        //

        setLeft(0);
        setTop(0);
        // Bounds are relative to the shifted origin, so the width is just the remaining quarter of
        // the page.
        setRight(pageWidth - left);
        setBottom(10);

        ArrayList<String> headers = new ArrayList();
        headers.add(activity.getString(R.string.MMSS));
        headers.add(activity.getString(R.string.voltage));
        headers.add(activity.getString(R.string.current));

        drawTextColumns(Typeface.DEFAULT_BOLD, headers);

        // The rows that fit are the height left below offsetY, less 25 points, divided by one text
        // row's height and rounded down; for example 600 - 25 = 575 with 10-point rows gives 57.
        int lines = (pageHeight - offsetY - 25) / getBounds().height();
        ArrayList<Measurement> measurements = s.getMeasurements();
        ArrayList<String> l;

        // When the measurements don't fit, the first half of the allowed rows comes from the start
        // of the list and the rest from its end, dropping the middle; for example 57 rows split
        // into head 28 and tail 29.
        if (measurements.size() > lines) {
            int head = lines / 2;
            int tail = lines - head;

            for (int i = 0; i < head; i++) {
                int c = s.getMeasurements().get(i).getCycleCount();
                double voltage = s.getMeasurements().get(i).getLeakageCurrent();
                double current = s.getMeasurements().get(i).getBreakdownVoltage();

                String mmss = layout.formatTime(c);
                String v = layout.formatVoltage(voltage);
                String cur = layout.formatCurrent(current);
                l = new ArrayList<String>();
                l.add(mmss);
                l.add(v);
                l.add(cur);

                // Data rows use a condensed regular face while the title row uses the default bold
                // face.
                drawTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), l);
            }
            for (int i = measurements.size() - 1 - tail; i < measurements.size(); i++) {
                int c = s.getMeasurements().get(i).getCycleCount();
                double voltage = s.getMeasurements().get(i).getLeakageCurrent();
                double current = s.getMeasurements().get(i).getBreakdownVoltage();

                String mmss = layout.formatTime(c);
                String v = layout.formatVoltage(voltage);
                String cur = layout.formatCurrent(current);

                l = new ArrayList<String>();
                l.add(mmss);
                l.add(v);
                l.add(cur);

                drawTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), l);
            }
        } else {
            // Everything fits, so every measurement is listed in order.
            for (int i = 0; i < s.getMeasurements().size(); i++) {
                int c = s.getMeasurements().get(i).getCycleCount();
                double voltage = s.getMeasurements().get(i).getLeakageCurrent();
                double current = s.getMeasurements().get(i).getBreakdownVoltage();

                String mmss = layout.formatTime(c);
                String v = layout.formatVoltage(voltage);
                String cur = layout.formatCurrent(current);

                l = new ArrayList<String>();
                l.add(mmss);
                l.add(v);
                l.add(cur);

                drawTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), l);
            }
        }

        //
        // FOOTER
        //

        drawFooter();
        // The page must be finished before the document can be written.
        pdf.finishPage(page);

        handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();

        // Salva a página do documento no caminho especificado
        String fn = s.getModelName() + "_" + s.getSerialNumber() + "_" + s.getTimestamp2() + "_" + "report.pdf";
        // The file name is built from the model, serial number, second timestamp and a fixed
        // suffix, so a later report with the same values replaces the earlier file.
        File pdffile = new File(primaryFile + "/" + fn);
        // On success the document is closed, what 1 is sent, the file is shared and the contents
        // of secondaryFile are deleted; an IOException instead logs the error and sends what 2,
        // skipping the sharing and the deletion.
        try {
            pdf.writeTo(new FileOutputStream(pdffile));
            pdf.close ();
            handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished)).sendToTarget();

            shareFile (pdffile);
            if (secondaryFile != null) {
                for (File f : secondaryFile.listFiles()) f.delete();
            }
        } catch (IOException e) {
            Log.e(logTag, "error " + e.toString());
            handler.obtainMessage(2, 1, -1, activity.getString(R.string.finished)).sendToTarget();
        }
    }
}
