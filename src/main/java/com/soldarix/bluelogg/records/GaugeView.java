package com.soldarix.bluelogg.records;

import android.content.Context;

/**
 * The dial of the gauge page: a needle over a scale cut into the given number of major
 * divisions, the needle at the first value of the series. Shared by the MPKxx5R and MPK257
 * gauge pages.
 */
public class GaugeView extends org.a.a.c {

	private final int divisions;

	public GaugeView(org.a.b.a series, org.a.c.c renderer, int divisions) {
		super(series, renderer);
		this.divisions = divisions;
	}

	/** Sets the major tick spacing from the dial's maximum: 110 in 11 divisions ticks every 10. */
	public void init(Context context) {
		// With zero or negative divisions, or no maximum yet (NaN), the renderer is left as it is;
		// this also avoids dividing by zero.
		if (divisions > 0 && !Double.isNaN(renderer.maxValue)) {
			renderer.c(renderer.maxValue / divisions);
		}
	}
}
