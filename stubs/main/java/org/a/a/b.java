/*
 * Stand-in for the chart library that the app imports as org.a (see org.a.a_2). a.b: a time chart
 * that draws each series as a line over time labels, with axes, grid and titles.
 */
package org.a.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class b extends a {

    protected final org.a.b.d dataset;
    protected final org.a.c.e renderer;
    private final SimpleDateFormat format;

    public b(org.a.b.d dataset, org.a.c.e renderer, String format) {
        this.dataset = dataset;
        this.renderer = renderer;
        this.format = new SimpleDateFormat(format, Locale.getDefault());
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        org.a.c.e r = renderer;
        int[] m = r.margins;
        if (Color.alpha(r.marginsColor) > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.marginsColor);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        float left = x + m[1];
        float top = y + m[0] + r.chartTitleSize;
        float right = x + width - m[3];
        float bottom = y + height - m[2] - r.labelsSize * 1.5f;
        if (right <= left || bottom <= top) return;

        // Ranges: the renderer's values where set, else the data's.
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (org.a.b.e s : dataset.getSeries()) {
            for (int i = 0; i < s.g(); i++) {
                minX = Math.min(minX, s.b(i));
                maxX = Math.max(maxX, s.b(i));
            }
            if (s.g() > 0) {
                minY = Math.min(minY, s.i());
                maxY = Math.max(maxY, s.k());
            }
        }
        if (!Double.isNaN(r.xMin)) minX = r.xMin;
        if (!Double.isNaN(r.yMin)) minY = r.yMin;
        if (!Double.isNaN(r.yMax)) maxY = r.yMax;
        if (Double.isInfinite(minX)) minX = 0;
        if (Double.isInfinite(maxX) || maxX <= minX) maxX = minX + 1000;
        if (Double.isInfinite(minY)) minY = 0;
        if (Double.isInfinite(maxY) || maxY <= minY) maxY = minY + 1;

        if (r.applyBackground && Color.alpha(r.backgroundColor) > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.backgroundColor);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        // Grid and labels.
        paint.setStrokeWidth(1f);
        paint.setTextSize(r.labelsSize);
        // Only every n-th time label, so that neighbours do not overlap.
        float labelWidth = paint.measureText(format.format(new Date((long) maxX)));
        int every = (int) Math.ceil(labelWidth * 1.2f * Math.max(1, r.xLabels) / Math.max(1f, right - left));
        for (int i = 0; i <= Math.max(1, r.xLabels); i++) {
            float px = left + (right - left) * i / Math.max(1, r.xLabels);
            if (r.showGrid) {
                paint.setColor(r.gridColor);
                canvas.drawLine(px, top, px, bottom, paint);
            }
            double value = minX + (maxX - minX) * i / Math.max(1, r.xLabels);
            paint.setColor(r.xLabelsColor);
            paint.setTextAlign(Paint.Align.CENTER);
            if (i % Math.max(1, every) == 0) {
                canvas.drawText(format.format(new Date((long) value)), px, bottom + r.labelsSize * 1.2f, paint);
            }
        }
        for (int i = 0; i <= Math.max(1, r.yLabels); i++) {
            float py = bottom - (bottom - top) * i / Math.max(1, r.yLabels);
            if (r.showGrid) {
                paint.setColor(r.gridColor);
                canvas.drawLine(left, py, right, py, paint);
            }
            double value = minY + (maxY - minY) * i / Math.max(1, r.yLabels);
            paint.setColor(r.yLabelsColor);
            paint.setTextAlign(r.yLabelsAlign);
            float tx = r.yLabelsAlign == Paint.Align.RIGHT ? left - 4
                    : r.yLabelsAlign == Paint.Align.LEFT ? x + 2 : (x + left) / 2;
            canvas.drawText(String.format(Locale.US, "%.4g", value), tx, py + r.labelsSize / 3, paint);
        }
        paint.setColor(r.axesColor);
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // Titles.
        paint.setColor(r.labelsColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r.chartTitleSize);
        canvas.drawText(r.chartTitle, (left + right) / 2, y + m[0] + r.chartTitleSize * 0.8f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(r.axisTitleSize);
        canvas.drawText(r.yTitle, x + 2, top - 4, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(r.xTitle, right, y + height - 2, paint);

        // Series.
        canvas.save();
        canvas.clipRect(left - 4, top - 4, right + 4, bottom + 4);
        for (int n = 0; n < dataset.getSeries().size(); n++) {
            org.a.b.e s = dataset.getSeries().get(n);
            org.a.c.f sr = n < r.renderers.size() ? r.renderers.get(n) : new org.a.c.f();
            paint.setColor(sr.getColor());
            paint.setStrokeWidth(sr.getLineWidth());
            Path path = new Path();
            for (int i = 0; i < s.g(); i++) {
                float px = (float) (left + (s.b(i) - minX) * (right - left) / (maxX - minX));
                float py = (float) (bottom - (s.getY(i) - minY) * (bottom - top) / (maxY - minY));
                if (i == 0) path.moveTo(px, py);
                else path.lineTo(px, py);
                if (sr.isFillPoints()) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(px, py, sr.getLineWidth() + 1, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
    }
}
