/*
 * Builds a PDF report of one saved test folder with Android's PdfDocument. It draws through
 * ReportPainter helpers and inherited fields such as canvas, offsetX/offsetY, pageWidth,
 * pageHeight and handler. Page 1 holds the title, header, date and equipment, operator, an
 * optional map snapshot and the comments. Each object id in the folder then gets its own page with
 * its location, a readings table and an optional photo pinned to the bottom. Progress strings are
 * posted as message 0 with arg1 set to 1. The document replaces any earlier file of the same name
 * in the company directory and is then shared.
 */
package com.soldarix.bluelogg.em4058;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Handler;
import android.util.Log;

import com.soldarix.bluelogg.AppUtils;
import com.soldarix.bluelogg.extended.PaperSize;
import com.soldarix.bluelogg.extended.ReportPainter;
import com.sourcetronic.remote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PdfReportGenerator extends ReportPainter {
	private final String tag = "ReportPDF";

	/**
	 * The inherited handler must be set here, because generateReport posts on it from its first
	 * line.
	 */
	public PdfReportGenerator(Activity activity, Handler handler) {
		super(activity);
		this.handler = handler;
	}

	/**
	 * The name is cleaned with AppUtils.toFileName, and ".pdf" is appended under root. A cleaned
	 * name X in root R gives R/X.pdf.
	 */
	private String createReportFile(File root, String fileName) {
		// correct the file name
		fileName = AppUtils.toFileName(fileName);
		File pdf = new File(root, fileName + ".pdf");
		return pdf.toString();
	}

	public void generateReport(final TestFileManager fileManager, final String fileName) {
		handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_creating_file)).sendToTarget();

		// pdf document
		PdfDocument mDoc = new PdfDocument();

		String langCode = Locale.getDefault().getLanguage();

		// page size depends on the language
		PdfDocument.PageInfo pageInfo;
		// English-language devices get the PaperSize.LETTER page; every other language gets
		// PaperSize.A4.
		if (langCode.equals(Locale.ENGLISH.getLanguage())) {
			pageInfo = new PdfDocument.PageInfo.Builder(PaperSize.LETTER.getWidthPoints(), PaperSize.LETTER.getHeightPoints(), 1).create();
		} else {
			pageInfo = new PdfDocument.PageInfo.Builder(PaperSize.A4.getWidthPoints(), PaperSize.A4.getHeightPoints(), 1).create();
		}

		PdfDocument.Page mPage;

		// constants
		final int RIGHT_MARGIN = 14;
		final int LEFT_MARGIN = 14;
		final int TOP_MARGIN = 14;
		final int BOTTOM_MARGIN = 14;

		// pdf starts coordinate point at top left of page
		// x increases to the right
		// y increases down the page
		// start at 0,0 with canvas.
		offsetY = 0;
		offsetX = 0;
		// The usable area is the page less 14 points on each side, so both width and height shrink
		// by 28.
		pageWidth = pageInfo.getPageWidth() - LEFT_MARGIN - RIGHT_MARGIN;
		pageHeight = pageInfo.getPageHeight() - TOP_MARGIN - BOTTOM_MARGIN;

		mPage = mDoc.startPage(pageInfo);
		canvas = mPage.getCanvas();

		// The origin moves inside the margins, so the later cells are given relative to the inner
		// top-left corner.
		translate(LEFT_MARGIN, TOP_MARGIN);
		setTop(0);
		setLeft(0);
		setRight(pageWidth);
		setBottom(pageHeight);
		// The border frames the whole usable area of the first page.
		drawCellBorder();
		handler.obtainMessage(0, 1, -1, activity.getString(R.string.report_general_info)).sendToTarget();

		// Each block resets its cell to top 0 instead of tracking a running y, so its placement
		// relies on where earlier drawing left the origin.
		setTop(0);
		setLeft(0);
		setRight(pageWidth);
		setBottom(20);

		drawTitle(activity.getString(R.string.ground_tester_report).toUpperCase());

		drawReportHeader(fileManager, fileName);

		// date
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		ArrayList<String> keys = new ArrayList<>();
		ArrayList<String> values = new ArrayList<>();
		keys.add(activity.getString(R.string.date).toUpperCase());
		keys.add(activity.getString(R.string.equipment).toUpperCase());
		values.add(dateFormat.format(new Date()));
		values.add(fileManager.getEquipmentLabel());

		setLeft(0);
		setTop(0);
		setRight(pageWidth);
		setBottom(20);

		drawAlignedLabelledRow(keys, values, 0);

		// operator
		keys.clear();
		keys.add(activity.getString(R.string.operator).toUpperCase());

		values.clear();
		// The operator array must hold at least three entries. They are joined as "a / b / c".
		String[] operator = fileManager.getTestOperatorInfo(fileName);
		values.add(operator[0] + " / " + operator[1] + " / " + operator[2]);

		setLeft(0);
		setTop(0);
		setRight(pageWidth);
		setBottom(20);

		drawAlignedLabelledRow(keys, values, 0);

		// map picture
		File file = fileManager.getSnapshotFile(fileName);
		// The map is drawn only when a snapshot file exists, in a cell 300 points high.
		if (file != null && file.exists()) {
			setLeft(0);
			setTop(0);
			setRight(pageWidth);
			setBottom(300);

			drawCaptionWithImageAndAdvance(activity.getString(R.string.map).toUpperCase(), file);
		}

		// comments
		setLeft(0);
		setTop(0);
		setRight(pageWidth);
		setBottom(20);

		drawParagraph(activity.getString(R.string.comments).toUpperCase(), fileManager.readComments(fileName), false);

		drawFooter();

		// individual pages
		String[] objectsNames = fileManager.getObjectIdsInFolder(fileName);
		// Page 1 is the summary, so object pages start at 2 and the total is the object count plus
		// one. With 3 objects, the counters read 1/4 through 4/4.
		int currentPage = 2;

		int total = objectsNames.length + 1;

		drawPageCounter(1, total, 0);

		mDoc.finishPage(mPage);

		for (String objectsName : objectsNames) {
			// get a reference to the page
			mPage = mDoc.startPage(pageInfo);

			// get a reference to the canvas
			canvas = mPage.getCanvas();
			// A new page has a fresh canvas, so offsets left from the previous page are cleared
			// before moving into the margin.
			resetOffsets();

			// margins
			translate(LEFT_MARGIN, TOP_MARGIN);
			// The saved state is the inner-margin origin. The photo block restores it to place the
			// picture regardless of how far the table has grown.
			saveCanvasState();
			setTop(0);
			setLeft(0);
			setRight(pageWidth);
			setBottom(pageHeight);
			drawCellBorder();

			// positioning
			setTop(0);
			setLeft(0);
			setRight(pageWidth);
			setBottom(20);
			// header
			drawTitle(activity.getString(R.string.ground_tester_report).toUpperCase());

			// positioning
			setTop(0);
			setLeft(0);
			setRight(pageWidth);
			setBottom(20);
			// object info
			drawAlignedLabelledValueAndAdvance(activity.getString(R.string.object_name).toUpperCase(), objectsName.toUpperCase(), 0);

			// object location
			String[] location = fileManager.readObjectLocation(objectsName, fileName);
			keys.clear();
			keys.add(activity.getString(R.string.latitude).toUpperCase());
			keys.add(activity.getString(R.string.longitude).toUpperCase());
			keys.add(activity.getString(R.string.altitude).toUpperCase());
			keys.add(activity.getString(R.string.accuracy).toUpperCase());

			values.clear();
			// The labels map latitude to index 1 and longitude to index 0. Altitude and accuracy
			// follow at indexes 2 and 3.
			values.add(location[1]);
			values.add(location[0]);
			values.add(location[2]);
			values.add(location[3]);

			setLeft(0);
			setTop(0);
			setRight(pageWidth);
			setBottom(20);

			drawAlignedLabelledRow(keys, values, 0);

			// Leaves a 20-point gap between the location row and the readings table.
			translate(0, 20);

			// There are eleven widths, one per header column below, and they sum to 490. Each
			// reading's getValues() has to supply its columns in the same order.
			int[] columnWidths = new int[]{25, 50, 115, 40, 40, 45, 35, 35, 35, 35, 35};
			// table header
			values.clear();
			values.add("#");
			values.add(activity.getString(R.string.date).toUpperCase());
			values.add(activity.getString(R.string.type).toUpperCase());
			values.add(activity.getString(R.string.distance).toUpperCase());
			values.add(activity.getString(R.string.frequency).toUpperCase());
			values.add(activity.getString(R.string.result).toUpperCase());
			values.add("270 Hz");
			values.add("570 Hz");
			values.add("870 Hz");
			values.add("1170 Hz");
			values.add("1470 Hz");

			setLeft(0);
			setTop(0);
			setRight(pageWidth);
			setBottom(10);

			drawWeightedTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), columnWidths, values);

			// table data
			for (TestFileManager.Reading measure : fileManager.getReadingsFromFolder(fileName, objectsName)) {
				values.clear();
				values.addAll(Arrays.asList(measure.getValues()));

				setLeft(0);
				setTop(0);
				setRight(pageWidth);
				setBottom(10);

				drawWeightedTextColumns(Typeface.create("sans-serif-condensed", Typeface.NORMAL), columnWidths, values);
			}

			// object picture
			file = fileManager.getTestPhotoFile(fileName, objectsName);
			if (file != null && file.exists()) {
				restoreCanvasState();
				saveCanvasState();
				// From the restored inner origin, the cell moves down pageHeight - 300, so its
				// 300-point height ends exactly at the bottom margin.
				translate(0, pageHeight - 300);

				setLeft(0);
				setTop(0);
				setRight(pageWidth);
				setBottom(300);

				drawCaptionWithImageAndAdvance(activity.getString(R.string.picture).toUpperCase(), file);

				// Restoring again undoes the photo translation before the page counter is drawn.
				restoreCanvasState();
			}

			drawPageCounter(currentPage, total, 0);

			// finish the page
			mDoc.finishPage(mPage);
			currentPage++;
		}

		handler.obtainMessage(0, 1, -1, activity.getString(R.string.saving_file)).sendToTarget();

		// write the document content
		String filePath = createReportFile(fileManager.getCompanyDir(), fileName);
		File report = new File(filePath);
		// A report with the same name is deleted first, and the result of the delete is not
		// checked.
		if (report.exists()) {
			//noinspection ResultOfMethodCallIgnored
			report.delete();
		}
		try {
			mDoc.writeTo(new FileOutputStream(report));
			mDoc.close();
			handler.obtainMessage(0, 1, -1, activity.getString(R.string.finished)).sendToTarget();
			shareFile(report);
		} catch (IOException e) {
			Log.e(tag, "error " + e.toString());
			// The finished message is posted on both success and failure, so a listener waiting
			// for it gets it either way. Only success shares the file.
			handler.obtainMessage(0, 1, -1, activity.getString(R.string.finished)).sendToTarget();
		}
	}
}
