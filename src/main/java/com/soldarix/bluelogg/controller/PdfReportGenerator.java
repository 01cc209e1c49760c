/*
 * Renders one observation's insulation test as a single-page PDF, saves it and passes the file to
 * shareFile. generatePdf draws onto the page canvas through the inherited cell-box helpers. It
 * starts with a page frame, a title, instrument and test info rows, and optional GPS and photo
 * rows. It then fills a left column with results, indices and up to four chart images, a right
 * column with the sample table, and a footer. Progress goes out as handler messages whose what is
 * 0 while working, 1 after the file is written and 2 if writing fails, and matchesTestStep picks
 * the table rows drawn in bold.
 */
package com.soldarix.bluelogg.controller;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.util.Log;

import com.soldarix.bluelogg.extended.PaperSize;
import com.soldarix.bluelogg.extended.ReportPainter;
import com.soldarix.device.control.DeviceController;
import com.soldarix.device.control.Measurement;
import com.soldarix.device.control.Observation;
import com.soldarix.measure.MinutesValue;
import com.soldarix.measure.SecondsValue;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Drawing state such as canvas, pageWidth, offsetX, offsetY and margin is inherited and rewritten
 * by every generatePdf call, so calls must not overlap on one instance.
 */
public class PdfReportGenerator extends ReportPainter {
    private final String logTag = "ReportPDF";

    public PdfReportGenerator(Activity activity, File targetDir, File chartDir, Handler handler) {
        super(activity, targetDir, chartDir, handler);
    }

    public void generatePdf(Observation observation, DeviceController deviceController, File fileImg, File fileMap, File[] mpChart) {
        // Each progress message carries what=0, arg1=1 and a text; only the what value changes
        // once the file is written or fails.
        handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

        PdfDocument document = new PdfDocument();

        // Page size depends on the device language only: any English locale, regional variants
        // included, gets Letter, and every other language gets A4; page number 1 because the
        // report is a single page.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PaperSize.A4.getWidthPoints(), PaperSize.A4.getHeightPoints(), 1).create();
        if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
            pageInfo = new PdfDocument.PageInfo.Builder(PaperSize.LETTER.getWidthPoints(), PaperSize.LETTER.getHeightPoints(), 1).create();
        }
        // These offsets are inherited fields, reset so a previous report's position does not carry
        // into this one.
        offsetY = 0;
        offsetX = 0;

        // The margin is removed on both sides, so cell geometry below works inside the
        // margin once the canvas is translated.
        pageWidth = pageInfo.getPageWidth() - 2 * margin;
        pageHeight = pageInfo.getPageHeight() - 2 * margin;

        // startPage must come before any drawing; the canvas obtained here is only valid until
        // finishPage further down.
        PdfDocument.Page page = document.startPage(pageInfo);
        canvas = page.getCanvas();
        // From here on every coordinate is relative to the inside of the margin.
        translate(margin, margin);

        setTop(0);
        setLeft(0);
        setRight(pageWidth);
        setBottom(pageHeight);
        // This first box spans the whole usable area and gives the page frame.
        drawCellBorder();

        handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();

        // Titulo
        setTop(0);
        setLeft(0);
        setRight(pageWidth);
        setBottom(20);
        drawTitle(activity.getString(R.string.md_insulation_test_report));

        // Informacao gerais do instrumento e do teste
        ArrayList<String> labelInfGer = new ArrayList<>();
        ArrayList<String> valueInfGer = new ArrayList<>();
        labelInfGer.add(activity.getString(R.string.md_model));
        labelInfGer.add(activity.getString(R.string.md_serial));
        labelInfGer.add(activity.getString(R.string.md_test_number));
        labelInfGer.add(activity.getString(R.string.md_test_date));

        valueInfGer.add(observation.getTransport().getModel());
        valueInfGer.add(observation.getTransport().getSerial());
        valueInfGer.add(observation.getStationId() + "");
        valueInfGer.add(observation.formatTimestamp(deviceController.getDateFormatter()));

        // Firmware is inserted at index 2 of both lists so labels and values stay paired: the row
        // reads model, serial, firmware, test number, date when firmware is known, and has four
        // cells otherwise.
        if (observation.getTransport().getFirmware() != null) {
            // firmware
            labelInfGer.add(2, "FIRMWARE");
            valueInfGer.add(2, observation.getTransport().getFirmware());
        }

        setTop(0);
        setLeft(0);
        setRight(pageWidth);
        setBottom(20);
        drawLabelledRow(labelInfGer, valueInfGer);

        // coordenadas
        if (observation.getAccuracy() > 0) {
            ArrayList<String> labelGPS = new ArrayList<>();
            ArrayList<String> valueGPS = new ArrayList<>();

            labelGPS.add(activity.getString(R.string.md_latitude));
            labelGPS.add(activity.getString(R.string.md_longitude));
            labelGPS.add(activity.getString(R.string.md_altitude));
            labelGPS.add(activity.getString(R.string.md_gps_accuracy));

            valueGPS.add(observation.formatLatitude());
            valueGPS.add(observation.formatLongitude());
            valueGPS.add(observation.formatAltitude());
            valueGPS.add(observation.formatAccuracy());

            setLeft(0);
            setTop(0);
            setRight(pageWidth);
            setBottom(20);
            drawLabelledRow(labelGPS, valueGPS);
        }

        // Fotos
        ArrayList<String> labelFoto = new ArrayList<>();
        ArrayList<File> imageFileFoto = new ArrayList<>();
        labelFoto.add(activity.getString(R.string.picture));
        labelFoto.add(activity.getString(R.string.map));
        imageFileFoto.add(fileImg);
        imageFileFoto.add(fileMap);
        setLeft(0);
        setTop(0);
        setRight(pageWidth);
        // The photo row gets a 200-high box instead of the 20 used for text rows.
        setBottom(200);

        // Both files present: one labelled row holding both images; only one present: that image
        // with its own caption; neither: nothing is drawn here.
        if (fileImg.exists() && fileMap.exists()) {
            drawLabelledImageRow(labelFoto, imageFileFoto);
        } else if (fileImg.exists()) {
            drawCaptionWithImageAndAdvance(labelFoto.get(0), fileImg);
        } else if (fileMap.exists()) {
            drawCaptionWithImageAndAdvance(labelFoto.get(1), fileMap);
        }

        // Prepara o canva
        saveCanvasState();

        // ponto de separacao de coluna
        int separation = (int) (pageWidth * 0.75);

        setLeft(0);
        setTop(0);
        setRight(separation);
        setBottom(20);

        //Informacoes sobre resultados do teste
        ArrayList<String> labelInfTes = new ArrayList<>();
        ArrayList<String> valueInfTes = new ArrayList<>();

        labelInfTes.add(activity.getString(R.string.md_mode));
        // getCount is used as an index into op_modes, so it must lie inside that array or this
        // line throws.
        valueInfTes.add(activity.getResources().getStringArray(R.array.op_modes)[observation.getCount()].toUpperCase());
        drawLabelledRow(labelInfTes, valueInfTes);

        // Informacoes obtidas durante o teste.
        String duration = observation.getLatestSample().formatRange();
        String value = observation.getLatestSample().formatSummary();
        // The start values are the extremes so the first sample sets both; -Double.MAX_VALUE is
        // used because Double.MIN_VALUE is positive. Strict comparisons keep the first sample on
        // ties, and with no samples both strings stay empty.
        double minumum = Double.MAX_VALUE;
        double maximum = -Double.MAX_VALUE;
        String minumumP = "";
        String maximumP = "";

        for (Measurement measurement : observation.getSamples()) {

            if (measurement.getResistance() < minumum) {
                minumum = measurement.getResistance();
                minumumP = measurement.formatSummary();
            }

            if (measurement.getResistance() > maximum) {
                maximum = measurement.getResistance();
                maximumP = measurement.formatSummary();
            }
        }

        ArrayList<String> labelTenRes = new ArrayList<>();
        ArrayList<String> valueTenRes = new ArrayList<>();

        labelTenRes.add(activity.getString(R.string.test_duration_mmss));
        labelTenRes.add(activity.getString(R.string.resistance));
        labelTenRes.add(activity.getString(R.string.minimum_resistance));
        labelTenRes.add(activity.getString(R.string.maximum_resistance));
        valueTenRes.add(duration);
        valueTenRes.add(value);
        valueTenRes.add(minumumP);
        valueTenRes.add(maximumP);
        drawLabelledRow(labelTenRes, valueTenRes);

        // Indices calculados a partir do teste.
        ArrayList<String> labelRes = new ArrayList<>();
        ArrayList<String> valueRes = new ArrayList<>();

        // A summary value above -1 means the index exists, and the label then names both
        // intervals; otherwise the plain name is shown with dashes.
        if (observation.getPressureSummary().getValue() > -1) {
            String r2 = activity.getString(R.string.DAI) + " (R" + observation.getPressureSummary().formatFirstInterval() + " / ";
            labelRes.add(r2 + " R" + observation.getPressureSummary().formatSecondInterval() + ")");
            valueRes.add(observation.getPressureSummary().formatValue());
        } else {
            labelRes.add(activity.getString(R.string.DAI));
            valueRes.add(activity.getString(R.string.dashes));
        }

        if (observation.getWindSummary().getValue() > -1) {
            String r2 = activity.getString(R.string.PI) + " (R" + observation.getWindSummary().formatFirstInterval() + " / ";
            labelRes.add(r2 + " R" + observation.getWindSummary().formatSecondInterval() + ")");
            valueRes.add(observation.getWindSummary().formatValue());
        } else {
            labelRes.add(activity.getString(R.string.PI));
            valueRes.add(activity.getString(R.string.dashes));
        }


        // SVT needs a positive minimum, not just one above -1.
        if (observation.getMinimum() > 0) {
            labelRes.add(activity.getString(R.string.SVT));
            valueRes.add(observation.formatMinimum());
        } else {
            labelRes.add(activity.getString(R.string.SVT));
            valueRes.add(activity.getString(R.string.dashes));
        }


        if (observation.getOffset() > -1) {
            labelRes.add(activity.getString(R.string.md_capacitance).toUpperCase());
            valueRes.add(observation.formatOffset());
        } else {
            labelRes.add(activity.getString(R.string.md_capacitance));
            valueRes.add(activity.getString(R.string.dashes));
        }

        // Dielectric discharge has no dashes fallback: without it the row simply has one cell
        // fewer.
        if (observation.getMaximum() > -1) {
            labelRes.add(activity.getString(R.string.dielectric_discharge).toUpperCase());
            valueRes.add(observation.formatMaximum());
        }

        drawLabelledRow(labelRes, valueRes);

        setLeft(0);
        setTop(0);
        setRight(separation);
        // The box height is half of what is left below offsetY, sized for the two chart rows drawn
        // next; for example, pageHeight 750 with offsetY 350 gives 200.
        setBottom((pageHeight - offsetY) / 2);

        ArrayList<File> imageFileGraf = new ArrayList<>();
        // The first chart row takes up to two charts and may hold fewer. The second is padded with
        // null so it always has two slots: three charts give [c0, c1] and [c2, null].
        if (mpChart.length > 0)
            imageFileGraf.add(mpChart[0]);
        if (mpChart.length > 1)
            imageFileGraf.add(mpChart[1]);
        drawImages(imageFileGraf);

        ArrayList<File> imageFileGrafS = new ArrayList<>();
        if (mpChart.length > 2)
            imageFileGrafS.add(mpChart[2]);
        else
            imageFileGrafS.add(null);

        if (mpChart.length > 3)
            imageFileGrafS.add(mpChart[3]);
        else
            imageFileGrafS.add(null);
        drawImages(imageFileGrafS);

        handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_tables)).sendToTarget();

        // Returns to the state saved before the left column and shifts right by separation, so the
        // table sits beside the results instead of below them.
        restoreCanvasState();
        translate(separation, 0);

        setLeft(0);
        setTop(0);
        setRight(pageWidth - separation);
        setBottom(10);

        // Preenviche da tabela
        ArrayList<String> labelSam = new ArrayList<>();
        labelSam.add(activity.getString(R.string.MMSS));
        labelSam.add(activity.getString(R.string.V));
        labelSam.add(activity.getString(R.string.ohm));
        labelSam.add(activity.getString(R.string.A));
        drawTextColumns(Typeface.DEFAULT_BOLD, labelSam);

        // Rows that fit are the height left below offsetY, less a 25 reserve, divided by one row's
        // height with integer division; for example, pageHeight 750, offsetY 300 and row height 10
        // give 42.
        int linhasEspacoPossiveis = (pageHeight - offsetY - 25) / getBounds().height();

        ArrayList<Measurement> sample = observation.getSamples();
        if (sample.size() > linhasEspacoPossiveis) {
            // not enough room: print the first and the last samples only
            int linhasAcima = linhasEspacoPossiveis / 2;
            int linhasAbaixo = linhasEspacoPossiveis - linhasAcima;

            for (int i = 0; i < linhasAcima; i++) {
                String timeSam = observation.getSamples().get(i).formatRange();
                String resSam = observation.getSamples().get(i).formatSummary();
                String voltageSam = observation.getSamples().get(i).formatVoltage();
                String currentSam = observation.getSamples().get(i).formatCurrent();

                ArrayList<String> valueSam = new ArrayList<>();
                valueSam.add(timeSam);
                valueSam.add(voltageSam);
                valueSam.add(resSam);
                valueSam.add(currentSam);

                // Rows taken at a DAI or PI interval time are drawn bold; both branches pass the
                // same condensed typeface.
                if (matchesTestStep(observation.getPressureSummary(), sample.get(i)) || matchesTestStep(observation.getWindSummary(), sample.get(i))) {
                    drawBoldTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), valueSam);
                } else {
                    drawTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), valueSam);
                }
            }

            for (int i = sample.size() - 1 - linhasAbaixo; i < sample.size(); i++) {
                String timeSam = observation.getSamples().get(i).formatRange();
                String resSam = observation.getSamples().get(i).formatSummary();
                String voltageSam = observation.getSamples().get(i).formatVoltage();
                String currentSam = observation.getSamples().get(i).formatCurrent();

                ArrayList<String> valueSam = new ArrayList<>();
                valueSam.add(timeSam);
                valueSam.add(voltageSam);
                valueSam.add(resSam);
                valueSam.add(currentSam);

                if (matchesTestStep(observation.getPressureSummary(), sample.get(i)) || matchesTestStep(observation.getWindSummary(), sample.get(i))) {
                    drawBoldTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), valueSam);
                } else {
                    drawTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), valueSam);
                }
            }
        } else {
            // Everything fits, so every sample is printed in order.
            for (int i = 0; i < observation.getSamples().size(); i++) {
                String timeSam = observation.getSamples().get(i).formatRange();
                String resSam = observation.getSamples().get(i).formatSummary();
                String voltageSam = observation.getSamples().get(i).formatVoltage();
                String currentSam = observation.getSamples().get(i).formatCurrent();

                ArrayList<String> valueSam = new ArrayList<>();
                valueSam.add(timeSam);
                valueSam.add(voltageSam);
                valueSam.add(resSam);
                valueSam.add(currentSam);

                if (matchesTestStep(observation.getPressureSummary(), sample.get(i)) || matchesTestStep(observation.getWindSummary(), sample.get(i))) {
                    drawBoldTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), valueSam);
                } else {
                    drawTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), valueSam);
                }
            }
        }

        // Drawing Footer
        drawFooter();

        // The page has to be finished before writeTo, because PdfDocument does not write while a
        // page is still open.
        document.finishPage(page);
        handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();

        // The name is model_serial_<timestamp getTime()>_report.pdf, so writing the same
        // observation again replaces the earlier file.
        String fileName = observation.getTransport().getModel() + "_" + observation.getTransport().getSerial() + "_" + observation.getTimestamp().getTime() + "_report" + ".pdf";

        File attachement = new File(this.primaryFile + "/" + fileName);
        try {
            document.writeTo(new FileOutputStream(attachement));
            document.close();
            // Success is signalled with what=1 before sharing; a write failure sends what=2
            // instead, and nothing is shared.
            handler.obtainMessage(1, 1, -1, activity.getString(R.string.finished)).sendToTarget();

            shareFile(attachement);
        } catch (IOException e) {
            Log.e(logTag, "error " + e.toString());
            handler.obtainMessage(2, 1, -1, activity.getString(R.string.finished)).sendToTarget();
        }
    }

    /**
     * Tells whether sample s was taken at one of an index summary's two interval times.
     * SecondsValue compares its seconds and interval directly with s.getRange(), while
     * MinutesValue multiplies both by 60 first, so minutes 10 and interval 1 match ranges 600 and
     * 60. Value, time and interval must all be positive, so a zero index never highlights, and
     * null arguments or other types give false.
     */
    protected boolean matchesTestStep(Object pres, Measurement s) {
        if (pres == null || s == null) return false;
        if (pres instanceof SecondsValue) {
            SecondsValue p = (SecondsValue) pres;
            return p.getValue() > 0 && p.getSeconds() > 0 && p.getSecondInterval() > 0
                    && (p.getSeconds() == s.getRange() || p.getSecondInterval() == s.getRange());
        }
        if (pres instanceof MinutesValue) {
            MinutesValue p = (MinutesValue) pres;
            if (p.getValue() > 0 && p.getMinutes() > 0 && p.getSecondInterval() > 0) {
                return (p.getMinutes() * 60 == s.getRange() || p.getSecondInterval() * 60 == s.getRange());
            }
        }
        return false;
    }
}
