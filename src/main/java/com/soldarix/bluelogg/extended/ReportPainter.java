/*
 * Draws ruled report pages onto an Android Canvas, cell by cell, and hands finished report files
 * to other apps. Every drawing call works inside the shared `bounds` rectangle, which the caller
 * shapes with the fluent `setLeft`/`setRight`/`setTop`/`setBottom` setters. Row methods split that
 * rectangle into cells, draw each cell, then restore it. They then translate the canvas down by
 * the row height, so the next row again starts at y = 0 and `offsetX`/`offsetY` stay equal to the
 * total translation. `drawPageCounter` and `drawFooter` rely on that sum to return to the page
 * origin. `shareFile` works apart from the drawing state.
 */
package com.soldarix.bluelogg.extended;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.soldarix.bluelogg.data.TestDatabase;
import com.soldarix.bluelogg.em4058.TestFileManager;
import com.soldarix.protocol.meter.Document2;
import com.sourcetronic.remote.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class ReportPainter {

    /**
     * Scales the computed vertical-centre baseline by 1.015, pushing text 1.5% further down; a
     * baseline of 12.5 becomes 12.6875.
     */
    private final double offsetRatio = 0.015;
    /**
     * Page margin in canvas units, added by the page counter and footer when they place items
     * relative to the page origin.
     */
    protected final int margin = 14;
    /**
     * Distance the footer block sits above the bottom of the page area (`margin + pageHeight`).
     */
    protected final int footerOffset = 25;
    /**
     * Page size used to centre weighted columns, to wrap paragraphs, and to place the footer and
     * page counter.
     */
    protected int pageWidth;
    protected int pageHeight;
    /**
     * Running sum of every translation made through `translate`, `advanceVertical` and the row
     * methods; the page counter and footer translate by its negative to reach the page origin.
     */
    protected int offsetX = 0;
    protected int offsetY = 0;
    protected Canvas canvas;
    protected Activity activity;
    protected Handler handler;
    /**
     * Current cell rectangle in translated canvas coordinates; row methods move its left and right
     * edges while drawing and put them back afterwards.
     */
    private Rect bounds;
    private TextPaint paint;
    /**
     * Single save slot for `saveCanvasState`/`restoreCanvasState`.
     */
    private int savedOffsetY;
    private int savedOffsetX;
    /**
     * Single save slot for `saveBounds`/`restoreBounds`, so those two calls cannot be nested.
     */
    private Rect savedBounds;
    protected File primaryFile;
    protected File secondaryFile;

    /**
     * Moves the canvas and records the move in the offsets. Compound assignment narrows each sum
     * back to int. Nothing happens while `canvas` is null.
     */
    protected void translate(float x, float y)
    {
        if(canvas != null)
        {
            offsetX += x;
            offsetY += y;
            canvas.translate(x,y);
        }
    }

    protected void drawPageCounter(int currentPage,int totalPages,int totalWidth)
    {
        // Saves the canvas so the temporary origin change and drawing are undone by the restore at
        // the end.
        canvas.save();
        // Cancels the accumulated row translations, putting the origin back at the page corner.
        canvas.translate(-offsetX,-offsetY);
        float textSize = paint.getTextSize();
        int color = paint.getColor();
        int height = 10;
        canvas.translate(margin,margin);
        canvas.translate(0,pageHeight - height);
        // Uses the shared paint, which has the default fill style and black colour, so this is a
        // solid 30 by 10 box behind the counter text.
        canvas.drawRect(0,0,30,height,paint);
        paint.setTextSize(8);
        paint.setColor(0xFFFFFFFF);
        String text = currentPage + "/" + totalPages;
        // Vertical placement: `r` is half the space left after three text heights, clamped to 0,
        // and the baseline sits `r` below the box top plus the ascent. If `h` were 3, `r` = (10 -
        // 9) / 2 = 0.5.
        float h = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
        float baseLine = (paint.getFontMetrics().ascent * -1);
        float r = (height - h * 3) / 2;
        r = (r < 0)?0:r;
        baseLine = r + baseLine;
        // 15 is half the box width, so the text is centred horizontally in the box.
        int centerX = (int)(15 - (paint.measureText(text) / 2));
        canvas.drawText(text, centerX, 0f + baseLine,paint);
        // Puts back the size and colour taken above, because every other method shares this paint.
        paint.setTextSize(textSize);
        paint.setColor(color);
        canvas.restore();
    }

    protected void drawCellText(Typeface typeface, String text)
    {
            if (canvas != null && bounds != null && paint != null) {
                drawCellBorder();
                paint.setTypeface(typeface);
                paint.setTextSize(7);

                Rect rect = new Rect();
                paint.getTextBounds(text, 0, text.length(), rect);
                // Baseline that centres the glyph box: half the cell height minus the mean of
                // ascent (negative) and descent. With height 20, ascent -7 and descent 2 it gives
                // 10 + 2.5 = 12.5.
                double left = (((bounds.height() / 2f) - ((paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2)));
                canvas.drawText(text, bounds.left + 2, (float) (left + (offsetRatio * left)), paint);

                // Returns the shared paint to the default face at 8 points for the next caller.
                paint.setTypeface(Typeface.DEFAULT);
                paint.setTextSize(8);
            }
    }

    /**
     * Splits the cell rectangle into equal columns, one per value, then advances one row. With
     * left 0, width 100 and three values: w = 33 and d = 1, giving cells 0-33, 33-66 and 66-100.
     * An empty list divides by zero.
     */
    protected void drawTextColumns(Typeface typeface, ArrayList<String> values)
    {
        if (canvas != null && bounds != null && paint != null)
        {
            saveBounds();
            int w = bounds.width()/values.size();
            int d = (bounds.width() - (w * values.size()));
            // The first column ends at `w`, so the equal split above holds when `bounds.left` is
            // 0.
            bounds.right = w;

            for(int i = 0; i < values.size(); i++)
            {
                // The last column absorbs the integer-division remainder so the row fills the full
                // width.
                if(i == values.size() - 1)
                    bounds.right += d;
                drawCellText(typeface,values.get(i));
                bounds.left += w;
                bounds.right += w;
            }

            // Bounds are restored before advancing, so the advance uses the row's original height.
            restoreBounds();
            offsetY += bounds.height();
            canvas.translate(0f,bounds.height());
        }
    }

    /**
     * `weights` are absolute widths rather than ratios; the whole block is centred on the page.
     * With pageWidth 500 and weights {100, 200}: start = 100, giving cells 100-200 and 200-400.
     * `weights` needs at least as many entries as `values`.
     */
    protected void drawWeightedTextColumns(Typeface typeface, int[] weights, ArrayList<String> values)
    {
        if (canvas != null && bounds != null && paint != null)
        {
            saveBounds();
            int totalWidth = 0;
            for(int i : weights)
            {
                totalWidth += i;
            }

            int start = (pageWidth-totalWidth)/2;
            bounds.left = start;

            for(int i = 0; i < values.size(); i++)
            {
                bounds.right = bounds.left + weights[i];
                drawCellText(typeface,values.get(i));
                bounds.left += weights[i];
            }

            restoreBounds();
            offsetY += bounds.height();
            canvas.translate(0f,bounds.height());
        }
    }

    /**
     * Draws the whole row outline with three times the stroke width, then draws the normal columns
     * on top. The default 0.3 stroke becomes 0.9 for the outline.
     */
    protected void drawBoldTextColumns(Typeface typeface, ArrayList<String> values)
    {
        if (canvas != null && bounds != null && paint != null)
        {
            float w = paint.getStrokeWidth();
            paint.setStrokeWidth(3 * w);
            drawCellBorder();
            // Stroke width goes back to its old value before the inner cells are drawn, so only
            // the outline is heavy.
            paint.setStrokeWidth(w);
            drawTextColumns(typeface,values);
        }
    }

    /**
     * Draws a 70-unit-high two-cell header: company details on the left and test-site details on
     * the right. Text baselines are fixed at y = 5 to 60 from the row origin.
     */
    protected void drawReportHeader(TestFileManager manager, String placeID)
    {
        if (canvas != null && bounds != null && paint != null) {

            saveBounds();

            paint.setTypeface(Typeface.DEFAULT);

            int w = bounds.width()/2;
            int d = (bounds.width() - (w * 2));

            bounds.right = w;

            // Forces the header height; it is used for both cell borders and for the advance
            // below.
            bounds.bottom = 70;
            drawCellBorder();
            paint.setTextSize(5);
            // Small upper-case caption in the top-left corner of the cell, at the same position
            // every labelled cell uses.
            canvas.drawText(activity.getString(R.string.firm).toUpperCase(), bounds.left + 3, 5, paint);

            // When present, the array is read at indexes 0 to 6: two single lines, three joined
            // with " - ", then phone and fax.
            String[] firmDetails = manager.getCompanyInfo();
            if(firmDetails != null)
            {
                paint.setTextSize(8);
                canvas.drawText(firmDetails[0],bounds.left + 8,20,paint);
                canvas.drawText(firmDetails[1],bounds.left + 8,30,paint);
                canvas.drawText(firmDetails[2] + " - " + firmDetails[3] + " - " + firmDetails[4],bounds.left + 8,40,paint);
                canvas.drawText(activity.getString(R.string.phone) + " " + firmDetails[5]+ " / " + activity.getString(R.string.fax) + " " + firmDetails[6],bounds.left + 8,50,paint);
            }

            // Shifts into the right half; that cell spans from `w` to `2w + d`, so the remainder
            // width goes to the right cell.
            bounds.left += w;
            bounds.right += w + d;

            drawCellBorder();
            paint.setTextSize(5);
            canvas.drawText(activity.getString(R.string.test_site).toUpperCase(), bounds.left + 3, 5, paint);

            // Read at indexes 0 to 7 with no null check, unlike the company array above.
            String[] sitedetails = manager.readTestSiteInfo(placeID);
            paint.setTextSize(8);
            canvas.drawText(sitedetails[0],bounds.left + 8,20,paint);
            canvas.drawText(sitedetails[1],bounds.left + 8,30,paint);
            canvas.drawText(sitedetails[2],bounds.left + 8,40,paint);
            canvas.drawText(sitedetails[3] + " - " + sitedetails[4] + " - " + sitedetails[5],bounds.left + 8,50,paint);
            canvas.drawText(activity.getString(R.string.phone) + " " + sitedetails[6]+ " / " + activity.getString(R.string.fax) + " " + sitedetails[7],bounds.left + 8,60,paint);

            // Advances before `restoreBounds`, so the row moves down by the forced 70-unit height,
            // not the height the caller had set.
            offsetY += bounds.height();
            canvas.translate(0f,bounds.height());

            restoreBounds();
        }
    }

    /**
     * Same layout as `drawReportHeader`, but takes the company array from the database and the
     * site fields from the `Document2` header.
     */
    protected void drawPartiesHeader(TestDatabase reportData, Document2 reportHeader)
    {
            if (canvas != null && bounds != null && paint != null) {

                saveBounds();

                paint.setTypeface(Typeface.DEFAULT);

                int w = bounds.width()/2;
                int d = (bounds.width() - (w * 2));

                bounds.right = w;

                bounds.bottom = 70;
                drawCellBorder();
                paint.setTextSize(5);
                canvas.drawText(activity.getString(R.string.firm).toUpperCase(), bounds.left + 3, 5, paint);

                // Read at indexes 0 to 6 only when it is not null.
                String[] firmDetails = reportData.getCompanyDetails();
                if(firmDetails != null)
                {
                    paint.setTextSize(8);
                    canvas.drawText(firmDetails[0],bounds.left + 8,20,paint);
                    canvas.drawText(firmDetails[1],bounds.left + 8,30,paint);
                    canvas.drawText(firmDetails[2] + " - " + firmDetails[3] + " - " + firmDetails[4],bounds.left + 8,40,paint);
                    canvas.drawText(activity.getString(R.string.phone) + " " + firmDetails[5]+ " / " + activity.getString(R.string.fax) + " " + firmDetails[6],bounds.left + 8,50,paint);
                }

                bounds.left += w;
                bounds.right += w + d;

                drawCellBorder();
                paint.setTextSize(5);
                canvas.drawText(activity.getString(R.string.test_site).toUpperCase(), bounds.left + 3, 5, paint);

                paint.setTextSize(8);
                canvas.drawText(reportHeader.getSiteName(),bounds.left + 8,20,paint);
                canvas.drawText(reportHeader.getSiteContact(),bounds.left + 8,30,paint);
                canvas.drawText(reportHeader.getSiteAddress(),bounds.left + 8,40,paint);
                canvas.drawText(reportHeader.getSiteState() + " - " + reportHeader.getSiteCity() + " - " + reportHeader.getSiteZip(),bounds.left + 8,50,paint);
                canvas.drawText(activity.getString(R.string.phone) + " " + reportHeader.getSitePhone()+ " / " + activity.getString(R.string.fax) + " " + reportHeader.getSiteFax(),bounds.left + 8,60,paint);

                offsetY += bounds.height();
                canvas.translate(0f,bounds.height());

                restoreBounds();
            }
    }

    /**
     * Draws a bordered title row in 14-point bold, centred both ways, then advances by the cell
     * height.
     */
    protected void drawTitle(String title)
    {
        if (canvas != null && bounds != null && paint != null)
        {
            drawCellBorder();
            // Each space is doubled to widen the gaps between words.
            String text = title.replaceAll(" ","  ");
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(14);

            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);
            // Horizontal centre measured from x = 0 of the cell width; adding `rect.left` accounts
            // for the glyph's own left bearing.
            float left = ((bounds.width() / 2f) - (rect.width() / 2f) + rect.left);
            double top = (((bounds.height() / 2f) - ((paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2)));
            canvas.drawText(text,left,(float)(top + (offsetRatio * top)),paint);

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(8);
            offsetY += bounds.height();
            canvas.translate(0f,bounds.height());
        }
    }

    /**
     * Draws one bordered cell with a 5-point caption at the top-left and an 8-point value centred
     * both ways. It does not advance; the row methods do that.
     */
    protected void drawLabelledValue(String caption,String value)
    {
        if (canvas != null && bounds != null && paint != null)
        {
            drawCellBorder();
            String s_caption = caption.replaceAll(" ","  ").toUpperCase();
            String s_value = value.replaceAll(" ","  ");

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(5);
            // Half the caption's ascent, measured at 5 points; it is added to the value's baseline
            // so the value sits a little lower, below the caption.
            float baseline = (paint.getFontMetrics().ascent * -1) / 2;
            canvas.drawText(s_caption, bounds.left + 3, 5, paint);

            paint.setTextSize(8);

            Rect rect = new Rect();
            paint.getTextBounds(s_value, 0, s_value.length(), rect);
            // Centred offset within the cell; it is added to `bounds.left` below, so it works for
            // any column.
            float left = ((bounds.width() / 2f) - (rect.width() / 2f) + rect.left);
            double top = (((bounds.height() / 2f) - ((paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2)));
            canvas.drawText(s_value,bounds.left + left,(float)(top + (offsetRatio * top)) + baseline,paint);

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(8);
        }
    }

    /**
     * Draws equal-width labelled cells, then advances one row. If the two lists differ in size it
     * returns before drawing or advancing. Two empty lists divide by zero.
     */
    protected void drawLabelledRow(ArrayList<String> captions,ArrayList<String> values)
    {
        if (canvas != null && bounds != null && paint != null) {

            saveBounds();
            if(captions.size() != values.size())
                return;

            int w = bounds.width()/captions.size();
            int d = (bounds.width() - (w * captions.size()));

            bounds.right = w;

            for(int i = 0; i < captions.size(); i++)
            {
                if(i == captions.size() - 1)
                    bounds.right += d;
                drawLabelledValue(captions.get(i),values.get(i));
                bounds.left += w;
                bounds.right += w;
            }

            restoreBounds();
            offsetY += bounds.height();
            canvas.translate(0f,bounds.height());
        }
    }

    /**
     * Same cell layout as `drawLabelledValue`, but the value's horizontal position depends on
     * `alignment`.
     */
    protected void drawAlignedLabelledValue(String caption,String value, int alignment)
    {
        if (canvas != null && bounds != null && paint != null)
        {
            drawCellBorder();
            String s_caption = caption.replaceAll(" ","  ").toUpperCase();
            String s_value = value.replaceAll(" ","  ");

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(5);
            float baseline = (paint.getFontMetrics().ascent * -1) / 2;
            canvas.drawText(s_caption, bounds.left + 3, 5, paint);

            paint.setTextSize(8);

            Rect rect = new Rect();
            paint.getTextBounds(s_value, 0, s_value.length(), rect);
            float left;
            // 1 centres the value in the cell, anything else keeps it left-aligned
            if(alignment == 1)
                left = ((bounds.width() / 2f) - (rect.width() / 2f) + rect.left);
            else
                left = 8;
            double top = (((bounds.height() / 2f) - ((paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2)));
            canvas.drawText(s_value,bounds.left + left,(float)(top + (offsetRatio * top)) + baseline,paint);

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(8);
        }
    }

    /**
     * Like `drawAlignedLabelledValue`, with the value drawn in the given typeface and size; the
     * caption stays in the default face at 5 points.
     */
    protected void drawStyledLabelledValue(String caption,String value, int alignment, Typeface typeface, float fontSize)
    {
        if (canvas != null && bounds != null && paint != null)
        {
            drawCellBorder();
            String s_caption = caption.replaceAll(" ","  ").toUpperCase();
            String s_value = value.replaceAll(" ","  ");

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(5);
            float baseline = (paint.getFontMetrics().ascent * -1) / 2;
            canvas.drawText(s_caption, bounds.left + 3, 5, paint);

            // Font metrics read below now come from the requested size, so vertical centring
            // adapts to `fontSize`.
            paint.setTypeface(typeface);
            paint.setTextSize(fontSize);

            Rect rect = new Rect();
            paint.getTextBounds(s_value, 0, s_value.length(), rect);
            float left;
            // 1 centres the value in the cell, anything else keeps it left-aligned
            if(alignment == 1)
                left = ((bounds.width() / 2f) - (rect.width() / 2f) + rect.left);
            else
                left = 8;
            double top = (((bounds.height() / 2f) - ((paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2)));
            canvas.drawText(s_value,bounds.left + left,(float)(top + (offsetRatio * top)) + baseline,paint);

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(8);
        }
    }

    /**
     * Equal-width row of `drawAlignedLabelledValue` cells, with the same size check, remainder
     * handling and advance as `drawLabelledRow`.
     */
    protected void drawAlignedLabelledRow(ArrayList<String> captions,ArrayList<String> values, int alignment)
    {
        if (canvas != null && bounds != null && paint != null) {

            saveBounds();
            if(captions.size() != values.size())
                return;

            int w = bounds.width()/captions.size();
            int d = (bounds.width() - (w * captions.size()));

            bounds.right = w;

            for(int i = 0; i < captions.size(); i++)
            {
                if(i == captions.size() - 1)
                    bounds.right += d;
                drawAlignedLabelledValue(captions.get(i),values.get(i),alignment);
                bounds.left += w;
                bounds.right += w;
            }

            restoreBounds();
            offsetY += bounds.height();
            canvas.translate(0f,bounds.height());
        }
    }

    /**
     * Equal-width row of `drawStyledLabelledValue` cells, with the same size check and advance as
     * `drawLabelledRow`.
     */
    protected void drawStyledLabelledRow(ArrayList<String> captions,ArrayList<String> values, int alignment,Typeface typeface, float fontsize)
    {
        if (canvas != null && bounds != null && paint != null) {

            saveBounds();
            if(captions.size() != values.size())
                return;

            int w = bounds.width()/captions.size();
            int d = (bounds.width() - (w * captions.size()));

            bounds.right = w;

            for(int i = 0; i < captions.size(); i++)
            {
                if(i == captions.size() - 1)
                    bounds.right += d;
                drawStyledLabelledValue(captions.get(i),values.get(i),alignment,typeface,fontsize);
                bounds.left += w;
                bounds.right += w;
            }

            restoreBounds();
            offsetY += bounds.height();
            canvas.translate(0f,bounds.height());
        }
    }

    /**
     * Scales an image file into the cell, keeping its aspect ratio, with 5 units of padding on the
     * limiting side and centring on the other. If the file cannot be decoded, `decodeFile` returns
     * null and the next line throws.
     */
    protected void drawImage(File imageFile)
    {
            if (canvas != null && bounds != null && paint != null)
            {
                Bitmap bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

                Rect target = new Rect();

                // The outcome depends on comparing these two ratios. Both outer branches run the
                // same inner code.
                float ar_view = (float)bounds.width()/bounds.height();
                float ar_pic = (float)bmp.getWidth()/bmp.getHeight();

                if(ar_view > 1)
                {
                    // Cell wider than the picture, so height limits it. For a 200x100 cell and a
                    // 400x400 image: top 5, bottom 95, w = 90, d = 55, target 55-145.
                    if(ar_view > ar_pic)
                    {
                        target.top = bounds.top + 5;
                        // Bottom is taken from the cell height, not `bounds.bottom`, which matches
                        // when the row top is at y = 0.
                        target.bottom = bounds.height() - 5;
                        int w = (int) (target.height() * ar_pic);
                        int d = (bounds.width() - w)/2;
                        target.left = bounds.left + d;
                        target.right = bounds.left + d + w;
                    }
                    else
                    {
                        // Picture wider than the cell, so width limits it. For a 100x100 cell and
                        // a 400x200 image: left 5, right 95, h = 45, d = 27, target top 27 and
                        // bottom 72.
                        target.left = bounds.left + 5;
                        target.right = bounds.right - 5;
                        int h = (int) (target.width() / ar_pic);
                        int d = (bounds.height() - h)/2;
                        target.top = bounds.top + d;
                        target.bottom = bounds.top + d + h;
                    }
                }
                else
                {
                    if(ar_view > ar_pic)
                    {
                        target.top = bounds.top + 5;
                        target.bottom = bounds.height() - 5;
                        int w = (int) (target.height() * ar_pic);
                        int d = (bounds.width() - w)/2;
                        target.left = bounds.left + d;
                        target.right = bounds.left + d + w;
                    }
                    else
                    {
                        target.left = bounds.left + 5;
                        target.right = bounds.right - 5;
                        int h = (int) (target.width() / ar_pic);
                        int d = (bounds.height() - h)/2;
                        target.top = bounds.top + d;
                        target.bottom = bounds.top + d + h;
                    }
                }

                canvas.drawBitmap(bmp, src, target, paint);
            }
    }

    /**
     * Lays images out in equal columns, each fitted by `drawImage`, then advances one row. An
     * empty list divides by zero.
     */
    protected void drawImages(ArrayList<File> imageFiles)
    {
            if (canvas != null && bounds != null && paint != null) {

                saveBounds();
                int w,d;
                // Two images take half the width each, computed as quarters doubled. For width
                // 102: quarter 25, w = 50, d = 2, giving cells 0-50 and 50-102.
                if(imageFiles.size() == 2)
                {
                    w = bounds.width()/4;
                    d = (bounds.width() - (w * 4));
                    w = w + w;
                }
                else
                {
                    w = bounds.width() / imageFiles.size();
                    d = (bounds.width() - (w * imageFiles.size()));
                }

                bounds.right = w;

                for (int i = 0; i < imageFiles.size(); i++) {
                    if (i == imageFiles.size() - 1)
                        bounds.right += d;
                    // A null entry leaves its column blank but still takes its space.
                    if(imageFiles.get(i) != null)
                        drawImage(imageFiles.get(i));
                    bounds.left += w;
                    bounds.right += w;
                }

                restoreBounds();
                offsetY += bounds.height();
                canvas.translate(0f, bounds.height());
            }
    }

    /**
     * Draws a bordered cell with a caption and, if the file exists, the image scaled to the cell
     * height less 14 units top and bottom. The image is centred horizontally, with its width taken
     * from the aspect ratio. It does not advance.
     */
    protected void drawCaptionWithImage(String caption,File image)
    {
        if (canvas != null && bounds != null && paint != null)
        {
            drawCellBorder();

            String s_caption = caption.replaceAll(" ","  ").toUpperCase();

            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(5);
            canvas.drawText(s_caption, bounds.left + 3, 5, paint);

            paint.setTextSize(8);

            if(image != null && image.exists())
            {
                Bitmap bmp = BitmapFactory.decodeFile(image.getAbsolutePath());
                Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

                float ar_pic = (float)bmp.getWidth()/bmp.getHeight();

                Rect target = new Rect();

                target.top = bounds.top + 14;
                target.bottom = bounds.height() - 14;
                // Width comes only from the padded height and the image ratio. For a 100-high
                // cell: target height 100 - 28 = 72, and a 2:1 image gets width 144.
                int w = (int) (target.height() * ar_pic);
                int d = (bounds.width() - w)/2;
                target.left = bounds.left + d;
                target.right = bounds.left + d + w;

                canvas.drawBitmap(bmp, src, target, paint);
            }
        }
    }

    /**
     * Draws a caption and word-wrapped body text whose cell grows to fit, with an optional border,
     * then advances by the grown height. The cell bounds are not saved and restored, so the
     * enlarged bottom stays in effect for later calls.
     */
    protected void drawParagraph(String caption, String text, boolean drawBorder)
    {
        if(canvas != null && bounds != null && paint != null)
        {
            String s_caption = caption.replaceAll(" ","  ").toUpperCase();
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(5);
            float baseline = paint.getFontMetrics().ascent;
            canvas.drawText(s_caption,bounds.left + 3,5,paint);
            paint.setTextSize(8);

            String s_txt = text.replaceAll(" ","  ");

            TextPaint p = new TextPaint();
            p.setTypeface(Typeface.DEFAULT);
            p.setTextSize(8);
            // Wraps at `pageWidth - 8`, not the cell width, with 1.2 line spacing in a separate
            // 8-point paint, so the shared paint is unaffected.
            StaticLayout layout = new StaticLayout(s_txt, p, this.pageWidth - 8, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0.0f, false);

            // The cell height becomes the text height plus 20, leaving room for the caption above
            // and padding below.
            bounds.bottom = layout.getHeight() + 20;

            if(drawBorder)
                drawCellBorder();

            // Shifts to the text's start position and shifts straight back, so the offsets need no
            // update.
            canvas.translate(8,10);
            layout.draw(canvas);
            canvas.translate(-8,-10);

            offsetY += bounds.height();
            canvas.translate(0f,bounds.height());
        }
    }

    /**
     * Row of captioned images, using the same two-image half split and remainder rule as
     * `drawImages`. Nothing is drawn or advanced when the list sizes differ.
     */
    protected void drawLabelledImageRow(ArrayList<String> captions, ArrayList<File> imageFiles)
    {
        if (canvas != null && bounds != null && paint != null && captions.size() == imageFiles.size()) {

            saveBounds();
            int w,d;
            if(captions.size() == 2)
            {
                w = bounds.width()/4;
                d = (bounds.width() - (w * 4));
                w = w + w;
            }
            else
            {
                w = bounds.width() / captions.size();
                d = (bounds.width() - (w * captions.size()));
            }

            bounds.right = w;

            for (int i = 0; i < captions.size(); i++)
            {
                if (i == captions.size() - 1)
                    bounds.right += d;
                drawCaptionWithImage(captions.get(i),imageFiles.get(i));
                bounds.left += w;
                bounds.right += w;
            }

            restoreBounds();
            offsetY += bounds.height();
            canvas.translate(0f, bounds.height());
        }
    }

    /**
     * Single captioned image cell followed by a one-row advance.
     */
    protected void drawCaptionWithImageAndAdvance(String caption,File image)
    {
        if(canvas != null && bounds != null && paint != null)
        {
            drawCaptionWithImage(caption,image);
            offsetY += bounds.height();
            canvas.translate(0f,bounds.height());
        }
    }

    /**
     * Single aligned labelled cell followed by a one-row advance.
     */
    protected void drawAlignedLabelledValueAndAdvance(String caption,String value, int alignment)
    {
        if(canvas != null && bounds != null && paint != null)
        {
            drawAlignedLabelledValue(caption,value,alignment);
            offsetY += bounds.height();
            canvas.translate(0f,bounds.height());
        }
    }

    /**
     * Draws the bottom-right footer: a 20-unit-high brand icon with three 5-point lines beside it
     * (generated text, app name, version). It is positioned from the page origin after the row
     * offsets are undone.
     */
    protected void drawFooter()
    {
        if(canvas == null) return;

        canvas.save();

        canvas.translate(-offsetX,-offsetY);

        float textSize = paint.getTextSize();
        paint.setTextSize(5);

        try
        {
            Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.brand_report);
            Rect src = new Rect(0, 0,icon.getWidth(), icon.getHeight());
            Rect destination = new Rect();
            destination.top = 0;
            destination.left = 0;
            destination.bottom = 20;
            // Integer division, so an 50-high icon gives ratio 2, not 2.5. An icon shorter than 20
            // gives 0, and the float division below yields infinity.
            float ratio = icon.getHeight()/destination.bottom;
            // Width is scaled by the same ratio. A 120x60 icon gives ratio 3 and width 40.
            destination.right = (int)(icon.getWidth()/ratio);

            String genText = activity.getString(R.string.md_report_generated);
            String appName = activity.getString(R.string.app_name);
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            String version = activity.getString(R.string.version) + ": " + packageInfo.versionName;

            float h = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
            float iWidth = destination.width();
            float xOffset = iWidth + 5;
            float yOffset = (paint.getFontMetrics().ascent * -1);
            // Same vertical formula as the page counter, so the three lines share the icon's
            // 20-unit band.
            float r = (destination.bottom - 3 * h) / 2;
            r = (r < 0)?0:r;
            yOffset = r + yOffset;

            Rect textBounds = new Rect();
            paint.getTextBounds(genText,0,genText.length(),textBounds);

            // Right-aligns the block 5 units inside `margin + pageWidth`; the width is measured
            // from the generated-text line only.
            float x = (margin + pageWidth ) - (textBounds.width() + xOffset) - 5;
            float y = (margin + pageHeight)- footerOffset;

            canvas.translate(x,y);

            canvas.drawBitmap(icon, src, destination, paint);
            canvas.drawText(genText,xOffset,0f + yOffset,paint);
            canvas.drawText(appName,xOffset,h + yOffset,paint);
            canvas.drawText(version,xOffset,(2 * h) + yOffset,paint);
        }
        catch (Exception e) {

        }
        finally {
            // Runs even when decoding or `getPackageInfo` throws into the empty catch, so the text
            // size and canvas matrix always return to their state on entry.
            paint.setTextSize(textSize);
            canvas.restore();
        }
    }

    /**
     * Pairs a `canvas.save` with a copy of the offsets. Only one pair of offsets is kept, so a
     * nested save overwrites the outer pair while the canvas stack still nests.
     */
    protected void saveCanvasState()
    {
        if(canvas != null)
        {
            this.savedOffsetY = this.offsetY;
            this.savedOffsetX = this.offsetX;
            canvas.save();
        }
    }

    /**
     * Pops the canvas matrix and puts back the offsets recorded by the last `saveCanvasState`.
     */
    protected void restoreCanvasState()
    {
        if(canvas != null)
        {
            this.offsetY = this.savedOffsetY;
            this.offsetX = this.savedOffsetX;
            canvas.restore();
        }
    }

    /**
     * Clears the offsets without touching the canvas matrix; afterwards they describe a canvas
     * with no translation.
     */
    protected void resetOffsets()
    {
        this.offsetY = 0;
        this.offsetX = 0;
    }

    /**
     * Moves down by `units` and records the move, keeping `offsetY` equal to the canvas
     * translation.
     */
    protected void advanceVertical(int units)
    {
        if(canvas == null)
            return;

        this.offsetY += units;
        canvas.translate(0f,units);
    }

    /**
     * Copies the fields rather than the reference, so later edits to `bounds` do not alter the
     * saved copy.
     */
    private void saveBounds()
    {
        savedBounds.top = bounds.top;
        savedBounds.left = bounds.left;
        savedBounds.right = bounds.right;
        savedBounds.bottom = bounds.bottom;
    }

    /**
     * Returns the live rectangle, so changes by the caller affect the next cell drawn.
     */
    protected Rect getBounds() {
        return bounds;
    }

    private void restoreBounds()
    {
        bounds.top = savedBounds.top;
        bounds.left = savedBounds.left;
        bounds.right = savedBounds.right;
        bounds.bottom = savedBounds.bottom;
    }

    /**
     * Sets up the shared paint: anti-aliased, 8-point, left-aligned black text. The 0.3 stroke
     * width is the thin rule used by `drawCellBorder`.
     */
    public ReportPainter(Activity act)
    {
        this.activity = act;
        this.bounds = new Rect();
        this.savedBounds = new Rect();
        this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setTextSize(8);
        this.paint.setTextAlign(Paint.Align.LEFT);
        this.paint.setStrokeWidth(0.3f);
        this.paint.setColor(Color.BLACK);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Stores the handler and the two files for subclasses; nothing in this class reads them.
     */
    public ReportPainter(Activity act, File primary, File secondary, Handler handler)
    {
        this(act);
        this.handler = handler;
        this.primaryFile = primary;
        this.secondaryFile = secondary;
    }

    /**
     * Fluent setters that edit the cell rectangle in place; they can be chained before each row.
     */
    public ReportPainter setLeft(int left)
    {
        bounds.left = left;
        return this;
    }

    public ReportPainter setRight(int right)
    {
        bounds.right = right;
        return this;
    }

    public ReportPainter setTop(int top)
    {
        bounds.top = top;
        return this;
    }

    public ReportPainter setBottom(int bottom)
    {
        bounds.bottom = bottom;
        return this;
    }

    /**
     * Draws the four edges as separate lines with the current stroke width, so
     * `drawBoldTextColumns` can thicken them.
     */
    protected void drawCellBorder()
    {
        if(canvas != null && bounds != null && paint != null)
        {
            canvas.drawLines(new float[]{bounds.left,bounds.top,bounds.right,bounds.top},paint);
            canvas.drawLines(new float[]{bounds.left,bounds.top,bounds.left,bounds.bottom},paint);
            canvas.drawLines(new float[]{bounds.right,bounds.top,bounds.right,bounds.bottom},paint);
            canvas.drawLines(new float[]{bounds.left,bounds.bottom,bounds.right,bounds.bottom},paint);
        }
    }

    /**
     * Offers the file through a chooser built around a send intent. A view intent is added as an
     * extra initial choice, using a PDF MIME type for ".pdf" names and Word otherwise.
     */
    public void shareFile(File file)
    {
        // The authority is the package name. A file outside the provider's configured paths makes
        // this call throw, and it sits outside the try.
        Uri uri = FileProvider.getUriForFile(this.activity,
                this.activity.getApplicationContext().getPackageName(),
                file);

        Intent target = new Intent(Intent.ACTION_SEND);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The second `setType` replaces the first, so the send intent carries
        // "application/octet-stream".
        target.setType("plain/text");
        target.setType("application/octet-stream");
        target.putExtra(Intent.EXTRA_SUBJECT, "Report");
        target.putExtra(Intent.EXTRA_STREAM, uri);
        String mime = "application/msword";
        String ext = file.getName().toLowerCase();
        if(ext.endsWith(".pdf")) mime = "application/pdf";
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        view.setDataAndType(uri,mime);
        view.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent intent = Intent.createChooser(target, "Send report...");
        Intent[] array = {view};
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);

        try
        {
            // Grant permissions in all resolved handlers
            PackageManager packageManager = activity.getPackageManager();
            // Grants read and write access on the URI to each package whose activity resolves the
            // chooser intent, before the chooser starts.
            List<ResolveInfo> resInfoList =
                    packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                activity.grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException anf)
        {
            // Only a missing activity is caught; its stack trace is logged line by line under tag
            // "RE".
            StackTraceElement[] ste = anf.getStackTrace();
            for (StackTraceElement el : ste)
                Log.e("RE",el.toString());
        }
    }
}
