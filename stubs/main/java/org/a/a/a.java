/*
 * Stand-in for the chart library that the app imports as org.a (see org.a.a_2). a.a: a chart that
 * draws itself into a rectangle of a canvas.
 */
package org.a.a;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class a {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
