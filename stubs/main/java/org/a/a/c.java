/*
 * Stand-in for the chart library that the app imports as org.a (see org.a.a_2). a.c: a dial gauge
 * with ticks, labels and a needle at the first value of its series.
 */
package org.a.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Locale;

public class c extends a {

    protected final org.a.b.a dataset;
    protected final org.a.c.c renderer;

    public c(org.a.b.a dataset, org.a.c.c renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    public void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
        org.a.c.c r = renderer;
        int[] m = r.margins;
        if (Color.alpha(r.backgroundColor) > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(r.backgroundColor);
            canvas.drawRect(x, y, x + width, y + height, paint);
        }
        float left = x + m[1], top = y + m[0];
        float right = x + width - m[3], bottom = y + height - m[2];
        double min = Double.isNaN(r.minValue) ? 0 : r.minValue;
        double max = Double.isNaN(r.maxValue) ? 10 : r.maxValue;
        if (max <= min) max = min + 1;
        double sweep = ((r.maxAngle - r.minAngle) % 360 + 360) % 360;
        if (sweep == 0) sweep = 360;

        // The centre sits where the arc (in radii above and below it, the title half a radius
        // below) fills the height, so a dial over the top half is drawn twice as large.
        double up = 0, down = 0.5;
        for (int k = 0; k <= 32; k++) {
            double cos = Math.cos(Math.toRadians(r.minAngle + sweep * k / 32));
            up = Math.max(up, cos);
            down = Math.max(down, -cos);
        }
        float pad = r.labelsSize * 2;
        paint.setTextSize(r.labelsSize);
        float side = r.labelsSize + Math.max(paint.measureText(String.format(Locale.US, "%.3g", min)),
                paint.measureText(String.format(Locale.US, "%.3g", max)));
        float radius = (float) Math.min((right - left) / 2 - side, (bottom - top - 2 * pad) / (up + down));
        if (radius <= 0) return;
        float cx = (left + right) / 2, cy = (float) (top + pad + up * radius);

        // Ticks and their labels.
        double step = r.tickSpacing > 0 ? r.tickSpacing : (max - min) / 10;
        if ((max - min) / step > 100) step = (max - min) / 100;
        paint.setColor(r.labelsColor);
        paint.setStrokeWidth(2f);
        paint.setTextSize(r.labelsSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Only every n-th label, so that neighbours along the arc do not overlap.
        double spacing = radius * Math.toRadians(sweep) * step / (max - min);
        int every = (int) Math.ceil(paint.measureText(String.format(Locale.US, "%.3g", max)) * 1.3 / spacing);
        int tick = 0;
        for (double v = min; v <= max + step / 1000; v += step, tick++) {
            double angle = Math.toRadians(r.minAngle + sweep * (v - min) / (max - min));
            float sin = (float) Math.sin(angle), cos = (float) Math.cos(angle);
            if (r.showTicks) {
                canvas.drawLine(cx + radius * 0.9f * sin, cy - radius * 0.9f * cos,
                        cx + radius * sin, cy - radius * cos, paint);
            }
            if (r.showLabels && tick % Math.max(1, every) == 0) {
                String label = String.format(Locale.US, "%.3g", v);
                float lr = radius + r.labelsSize;
                canvas.drawText(label, cx + lr * sin, cy - lr * cos + r.labelsSize / 3, paint);
            }
        }
        paint.setTextSize(r.titleSize);
        canvas.drawText(r.title, cx, cy + radius / 2, paint);

        // Needle.
        if (dataset.getItemCount() > 0) {
            double value = Math.max(min, Math.min(max, dataset.getValue(0)));
            double angle = Math.toRadians(r.minAngle + sweep * (value - min) / (max - min));
            int color = r.renderers.isEmpty() ? Color.RED : r.renderers.get(0).getColor();
            paint.setColor(color);
            paint.setStrokeWidth(Math.max(3f, radius / 40));
            canvas.drawLine(cx, cy, cx + radius * 0.85f * (float) Math.sin(angle),
                    cy - radius * 0.85f * (float) Math.cos(angle), paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, Math.max(4f, radius / 15), paint);
        }
    }
}
