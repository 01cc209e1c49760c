/*
 * Renders two views off screen with Robolectric's native graphics and checks their pixels. In the
 * first, added points must appear as red pixels that sit lower on the left than on the right. In
 * the second, red must gather on the left at the minimum value and on the right at the maximum.
 * The render helper measures, lays out and draws a view into a fixed-size bitmap, and the counting
 * helpers look for strongly red pixels within column bands.
 */
package org.a;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The chart pages' views draw what the screens put in, set up as the chart fragments do. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartViewTest {

    /**
     * The Robolectric application supplies the Context the views are built with.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeChartDrawsTheSeriesAsALineInItsColour() {
        org.a.b.d dataset = new org.a.b.d();
        org.a.c.e chart = new org.a.c.e();
        org.a.b.e series = new org.a.b.e("Chart");
        dataset.a(series);
        org.a.c.f renderer = new org.a.c.f();
        renderer.a(Color.RED);
        renderer.a(true);
        renderer.a(2.0F);
        chart.a(renderer);
        chart.c(0);
        chart.e(true);
        chart.x(Color.argb(60, 255, 255, 255));
        chart.a(0d);
        chart.a(new int[] {25, 65, 0, 10});
        b_2 view = a_2.a(context, dataset, chart, "H:mm:ss");

        // Before any point is added, no red pixel may appear across the full width.
        Bitmap empty = render(view, 400, 300);
        assertTrue(countRed(empty, 0, 400) == 0);

        // A rising line from 0 to 10 s: the left half of the plot holds the low points.
        for (int s = 0; s <= 10; s++) series.a(s * 1000L, s * 2.5);
        chart.c(25.0);
        chart.b(0.0);
        view.d();
        Bitmap drawn = render(view, 400, 300);
        assertTrue(countRed(drawn, 0, 400) > 100);
        // Screen y grows downward, so a larger lowest red row in columns 70..200 than in 250..390
        // means the left points sit lower.
        assertTrue(lowestRedRow(drawn, 70, 200) > lowestRedRow(drawn, 250, 390));
    }

    @Test
    public void dialGaugeDrawsTheNeedleAtTheValue() {
        org.a.b.a model = new org.a.b.a("ANALOG");
        model.a("ANALOG", 0.0);
        org.a.c.c config = new org.a.c.c();
        org.a.c.d colours = new org.a.c.d();
        colours.a(Color.RED);
        config.a(colours);
        config.f(Color.WHITE);
        config.a(270.0);
        config.b(90.0);
        config.e(0.0);
        config.d(10.0);
        config.a(new org.a.c.c.a[] {org.a.c.c.a.NEEDLE});
        b_2 view = new b_2(context, new org.a.a.c(model, config));

        // Minimum: the needle points left (9 o'clock); maximum: right (3 o'clock).
        Bitmap atMin = render(view, 300, 300);
        model.a(0, "ANALOG", 10.0);
        view.d();
        Bitmap atMax = render(view, 300, 300);
        // Columns 30..120 lie left of the centre of the 300-pixel bitmap, and 180..270 lie right
        // of it.
        assertTrue(countRed(atMin, 30, 120) > countRed(atMin, 180, 270));
        assertTrue(countRed(atMax, 180, 270) > countRed(atMax, 30, 120));
    }

    private static Bitmap render(View view, int w, int h) {
        // EXACTLY specs force the given size, and layout sets the bounds that draw paints into.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean isRed(int pixel) {
        // Only a strong red with little green and blue counts, so grey, white or background pixels
        // are not mistaken for the drawn series.
        return Color.red(pixel) > 180 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }

    private static int countRed(Bitmap bitmap, int fromX, int toX) {
        int n = 0;
        for (int x = fromX; x < toX; x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (isRed(bitmap.getPixel(x, y))) n++;
        return n;
    }

    private static int lowestRedRow(Bitmap bitmap, int fromX, int toX) {
        // Returns -1 when the band holds no red pixel.
        int lowest = -1;
        for (int x = fromX; x < toX; x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (isRed(bitmap.getPixel(x, y))) lowest = Math.max(lowest, y);
        return lowest;
    }
}
