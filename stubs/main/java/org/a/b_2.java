/*
 * Stand-in for the chart library that the app imports as org.a (see a_2). b_2: the view that
 * draws one chart over its whole area.
 */
package org.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class b_2 extends View {

    private final org.a.a.a chart;
    private final Paint paint = new Paint();

    public b_2(Context context, org.a.a.a chart) {
        super(context);
        this.chart = chart;
    }

    /** Redraws the chart with the current data. */
    public void d() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.reset();
        paint.setAntiAlias(true);
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }
}
