/*
 * Shows measurements either as a chart of one quantity or as a results table, chosen by the mode
 * passed to setMode. onCreateView fixes startTime at today's midnight, and onStart builds the
 * chart or list for the mode; each x value is startTime plus a reading's seconds times 1000.
 * Measurement samples arrive through pushSample and pushSamples, and CurrentReading values through
 * pushReading and loadReadings. Values are scaled to a unit prefix picked by the first value after
 * setup or reset. reset empties the data and hides the view until more arrives, and
 * exportChartImage writes captureChart's bitmap as a PNG.
 */
package com.soldarix.bluelogg.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import com.soldarix.device.control.Measurement;
import com.soldarix.measure.CurrentReading;
import com.sourcetronic.remote.R;

import org.a.a_2;
import org.a.b_2;

public class ChartFragment extends androidx.fragment.app.Fragment {

	private org.a.c.e chart;
	private b_2 chartView;
	private org.a.b.e series;
	private final String chartName = "Charts";
	// 0 resistance, 1 voltage, 2 current, 3 dielectric discharge, 4 all readings as a list
	protected int mode = -1;
	private final int refreshIntervalMs = 15 * 1000;
	/**
	 * unitScale 0 means no unit prefix has been chosen yet, so the next scaled value picks it.
	 * startTime is today's midnight in milliseconds and is the base of every x value.
	 */
	private long unitScale = 0, startTime = 0;
	/**
	 * True when the value that chose the scale was below 1, so later values are multiplied by
	 * unitScale instead of divided.
	 */
	private boolean subUnitScale = false;
	private ListView listView;
	private ResultsTableAdapter deviceAdapter;
	protected double savedMin, savedMax, minValue, maxValue;
	private Context context;
	private LinearLayout chartContainer;
	protected String label = "";

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start; setupChart and setupDeviceList return early once the container has
		// a child, so restarts do not add a second view.
		resetChart();
	}

	// Picks the current unit from the first value and scales every value to it
	private double scaleCurrent(double currentAmps) {
		// For example, 0.0025 A gives 2.5 with "mA" and unitScale 1000, and a later 0.000004 A
		// gives 0.004 on that same scale; 2 A gives 2000 mA. A first value below 1 pA matches no
		// branch and returns 0 with unitScale still 0, so the next value chooses again. With chart
		// null, the else branch multiplies by 0.
		double scaledValue = 0;
		if (unitScale == 0 && chart != null) {
			if (currentAmps * 1000 >= 1) {
				scaledValue = currentAmps * 1000;
				chart.c("mA");
				unitScale = 1000;
			} else if (currentAmps * 1000000 >= 1) {
				scaledValue = currentAmps * 1000000;
				chart.c("µA");
				unitScale = 1000000;
			} else if (currentAmps * 1000000000 >= 1) {
				scaledValue = currentAmps * 1000000000;
				chart.c("nA");
				unitScale = 1000000000;
			} else if (currentAmps * 1000000000000.0 >= 1) {
				scaledValue = currentAmps * 1000000000000.0;
				chart.c("pA");
				unitScale = 1000000000000L;
			}
		} else
			scaledValue = currentAmps * unitScale;
		updateYRange();
		return scaledValue;
	}

	/**
	 * Once a scale exists, later values are divided or multiplied by its factor the same way as the
	 * first value was. Exactly 1000 takes the unscaled branch because of the strict comparison.
	 */
	private double scaleValue(double pureValue, String unit) {
		// For example, a first 4,500,000 Ω gives 4.5 with "MΩ", and a first 0.002 V gives 2 with
		// "mV", after which 0.5 V gives 500. A first value of 0 or below matches no branch,
		// returns 0 and leaves unitScale at 0 for the next value to choose.
		double targetValue = 0;
		if (unitScale == 0 && chart != null) {
			// Set on every first value, so a reset followed by a new first value can switch
			// between dividing and multiplying.
			subUnitScale = pureValue < 1;
			if (pureValue >= 1000000000000.0) {
				targetValue = pureValue / 1000000000000.0;
				chart.c("T" + unit);
				unitScale = 1000000000000L;
			} else if (pureValue >= 1000000000) {
				targetValue = pureValue / 1000000000;
				chart.c("G" + unit);
				unitScale = 1000000000;
			} else if (pureValue >= 1000000) {
				targetValue = pureValue / 1000000;
				chart.c("M" + unit);
				unitScale = 1000000;
			} else if (pureValue > 1000) {
				targetValue = pureValue / 1000;
				chart.c("k" + unit);
				unitScale = 1000;
			} else if (pureValue >= 1)
			{
				targetValue = pureValue;
				chart.c(unit);
				unitScale = 1;
			}
			else if(pureValue*1000>=1)
			{
				targetValue = pureValue*1000;
				chart.c("m" + unit);
				unitScale = 1000;
			}
			else if(pureValue*1000000>=1)
			{
				targetValue = pureValue*1000000;
				chart.c("µ" + unit);
				unitScale = 1000000;
			}
			else if(pureValue*1000000000>=1)
			{
				targetValue = pureValue*1000000000;
				chart.c("n" + unit);
				unitScale = 1000000000;
			}
			else if(pureValue*1000000000000.0>=1)
			{
				targetValue = pureValue*1000000000000.0;
				chart.c("p" + unit);
				unitScale = 1000000000000L;
			}

		} else {
			if(!subUnitScale)
				targetValue = pureValue / unitScale;
			else
				targetValue = pureValue * unitScale;
		}
		adjustYRange();
		return targetValue;
	}
	
	private void resetChart() {
		// Modes 2 and 3 share the ampere setup; any other mode, including the initial -1, builds
		// nothing.
		switch (mode) {
		case 0:
			setupChart(label, "GOhm");
			break;
		case 1:
			setupChart(label, "V");
			break;
		case 2:
		case 3:
			setupChart(label, "A");
			break;
		case 4:
			setupDeviceList();
			break;
		}
	}

	private void updateYRange() {
		double increaseFactor;
		// The margin is a tenth of series.k() minus series.i(); for 2 and 12 it is 1, so 1 and 13
		// go to chart.b and chart.c.
		increaseFactor = (series.k() - series.i()) * 0.1;
		chart.b(series.i() - increaseFactor);
		chart.c(series.k() + increaseFactor);
	}

	private void adjustYRange() {
		double margin;
		
		// The expression reduces to series.i() divided by series.k(), and each adjust to half of
		// series.i(). For 4 and 10 the margin is 0.4 and each adjust is 2, giving 2 and 12. A
		// negative lower result is raised to 0.
		margin = (100 - (series.k() - series.i()) * 100 / series.k()) / 100;
		double topAdjust=series.k()*margin/2;
		double bottomAdjust=series.k()*margin/2;
		double newMin,newMax;
		newMin=series.i()-bottomAdjust;
		newMax=series.k()+topAdjust;
		if(newMin<0)
			newMin=0;
		chart.b(newMin);
		chart.c(newMax);
	}

	private void addSample(Measurement reading) {
		// x is startTime plus the reading's range times 1000.
		long rangeMs = reading.getRange() * 1000;
		int voltageAsInt = reading.getVoltage();
		double currentAmps = reading.getCurrent();
		double resistance = reading.getResistance();
		// An off reading plots as zero current; its infinite resistance is not plotted.
		if (reading.isOff()) {
			currentAmps = 0;
			resistance = Double.POSITIVE_INFINITY;
		}
		// drop the last point when another sample arrives for the same time
		if (series != null && series.g() > 0) {
			int lastIndex = series.g() - 1;
			if (series.b(lastIndex) == startTime + rangeMs) {
				series.a(lastIndex);
			}
		}
		// reset hides the chart view, so the first sample afterwards shows it again.
		if (chartView != null && chartView.getVisibility() != View.VISIBLE && chart != null) {
			chartView.setVisibility(View.VISIBLE);
			chart.c(Color.WHITE);
		}

		// Mode 3 has no case here; its points come only from pushReading and loadReadings.
		switch (mode) {
		case 0:
			if (series != null && !Double.isInfinite(resistance))
				series.a(startTime + rangeMs,scaleValue(resistance,"Ω"));
			break;
		case 1:
			if(series!=null)
				series.a(startTime + rangeMs,scaleValue(voltageAsInt,"V"));
			break;
		case 2:
			if (series != null)
				series.a(startTime + rangeMs,scaleValue(currentAmps,"A"));
			break;
		case 4:
			// A row with the same formatted range as the last row replaces it instead of adding
			// another.
			if(deviceAdapter.getCount()>0 && deviceAdapter.getRow(deviceAdapter.getCount()-1).getRange().equals(reading.formatRange()))
				deviceAdapter.removeRow(deviceAdapter.getCount()-1);
			deviceAdapter.addRow(reading.formatRange(), reading.formatSummary(), reading.formatVoltage(), reading.formatCurrent());
			break;
		}
	}

	public int getMode() {
		return this.mode;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// starting time is always at midnight
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		startTime = cal.getTimeInMillis();
		// Kept for the resource lookups in setupChart.
		context = inflater.getContext();
		return inflater.inflate(R.layout.md10kvx_fgr_online, container, false);
	}

	public File exportChartImage(File output) {
		// Mode 4 or an unset mode leaves the name empty, so the file is named ".png".
		String name = "";
		switch (mode) {
		case 0:
			name = "resistance";
			break;
		case 1:
			name = "voltage";
			break;
		case 2:
			name = "current";
			break;
		case 3:
			name = "dielectric_discharge";
			break;
		}
		// try a screenshot
		Bitmap screenShot = captureChart();
		if (screenShot == null)
			return null;
		File image = null;
		// write to external storage
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			image = new File(output.getAbsolutePath() + File.separator + name + ".png");

		FileOutputStream outStream;

		if (image != null)
			try {
				outStream = new FileOutputStream(image);
				// Android ignores the quality argument for lossless PNG output.
				screenShot.compress(Bitmap.CompressFormat.PNG, 10, outStream);
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		return image;
	}

	public void setMode(int mode, String label) {
		// Only stores the values; the chart or list for them is built in onStart or reset.
		this.mode = mode;
		this.label = label;
	}

	public void pushReading(CurrentReading reading) {
		// Readings with a time below 1 are ignored; only chart mode 3 plots them.
		if (reading.getTime() < 1)
			return;
		long rangeMs = reading.getTime() * 1000;
		double currentAmps = reading.getCurrent();
		// drop the last point when another reading arrives for the same time
		if (series != null && series.g() > 0) {
			int lastIndex = series.g() - 1;
			if (series.b(lastIndex) == startTime + rangeMs) {
				series.a(lastIndex);
			}
		}
		if (chartView != null && chartView.getVisibility() != View.VISIBLE && chart != null) {
			chartView.setVisibility(View.VISIBLE);
			chart.c(Color.WHITE);
		}
		switch (mode) {
		case 3:
			if (series != null)
				series.a(startTime + rangeMs, this.scaleCurrent(currentAmps));
			break;
		}
		if (chartView != null)
			chartView.d();
	}
	
	public void pushSample(Measurement reading) {
		addSample(reading);
		if(mode==4)
		{
			if (deviceAdapter != null)
				deviceAdapter.refresh();
		}
		else
		{
			if (chartView != null)
				chartView.d();
		}
	}

	public void setupChart(String chartTitle, String valuesTitle) {
		// Before onCreateView's view exists nothing is built; onStart or reset calls this again
		// later.
		if (getView() == null)
			return;

		chartContainer = (LinearLayout) getView().findViewById(R.id.chart);

		// A chart that was already added keeps its series and scale; this returns without touching
		// them.
		if (chartContainer.getChildCount() > 0)
			return;

		// A new, empty series picks its unit and range from its first values.
		unitScale = 0;
		minValue = Double.MAX_VALUE;
		maxValue = Double.MIN_VALUE;

		final org.a.b.d dataset = new org.a.b.d();
		chart = new org.a.c.e();
		series = new org.a.b.e("Chart");
		dataset.a(series);
		org.a.c.f mRenderer = new org.a.c.f();
		
		mRenderer.a(Color.RED);
		mRenderer.a(true);
		mRenderer.a(2.0F);
				
		savedMin = chart.O();
		savedMax = chart.P();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		chart.b(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.chart_label), metrics));
		chart.a(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.chart_title), metrics));
		chart.d(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.chart_title), metrics));
		chart.a(mRenderer);
		chart.g(false);
		chart.f(false);
		chart.c(valuesTitle);
		chart.a(Paint.Align.RIGHT);
		chart.b("h:mm:ss");
		chart.a(chartTitle);
		chart.a(true);	
		chart.b(0);
		chart.v(Color.argb(0,1,1,1));
		chart.c(0);
		chart.e(true);
		chart.x(Color.argb(60,255,255,255));
		chart.u(6);
		chart.s(8);
		chart.a((double) startTime);
		chart.a(new int[]{25,65,0,10});
		chart.a(false, false);
       	chart.b(false, false);
		// Without an attached activity no chart view is added, so the container stays empty and a
		// later call builds again.
		if (getActivity() != null) {
			chartView = a_2.a(getActivity().getApplicationContext(), dataset, chart, "H:mm:ss");
			chartContainer.addView(chartView);
		}
	}


	public void pushSamples(ArrayList<Measurement> samples) {
		for (Measurement sample : samples)
			addSample(sample);
		// The adapter refresh or chart view update runs once after the whole batch, not once per
		// sample.
		if(mode==4)
		{
			if (deviceAdapter != null)
				deviceAdapter.refresh();
		}
		else
		{
			if (chartView != null)
				chartView.d();
		}
	}

	public void setListVisible(boolean isVisible) {
		if (listView != null
				&& isVisible != (listView.getVisibility() == View.VISIBLE))
			listView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public Bitmap captureChart() {
		if (chart != null && chartView != null) {
			// Reads five colors from chart, sets darker export colors, takes the drawing cache,
			// then restores the five so the screen keeps its own colors.
			final int bgColor = chart.w(0);
			final int marginsColor = chart.i();
			final int chartBgColor = chart.A(0);
			final int textColor = chart.af();
			final int gridColor = chart.f();
			chart.x(Color.argb(150,0,0,0));
			chart.f(Color.BLACK);
			chart.b(0, Color.BLACK);
			chart.B(Color.BLACK);
			chart.c(Color.BLACK);

			chartView.setDrawingCacheEnabled(true);
			Bitmap b = chartView.getDrawingCache();

			chart.x(bgColor);
			chart.f(marginsColor);
			chart.b(0, chartBgColor);
			chart.B(textColor);
			chart.c(gridColor);
			return b;
		}
		return null;
	}

	public void setupDeviceList()
	{
		if (getView() == null)
			return;

		chartContainer = (LinearLayout) getView().findViewById(R.id.chart);

		// An existing child means the list already exists, so a second call does not add another list.
		if (chartContainer.getChildCount() > 0)
			return;
		
		listView = new ListView(chartContainer.getContext());
		listView.setDividerHeight(0);
		chartContainer.addView(listView);
		deviceAdapter=new ResultsTableAdapter(chartContainer.getContext());
		listView.setAdapter(deviceAdapter);
		listView.setVisibility(View.VISIBLE);
	}

	public ResultsTableAdapter getDeviceAdapter() {
		// Getting the adapter also makes the list visible.
		this.setListVisible(true);
		return this.deviceAdapter;
	}

	public void reset() {
		try {
			// In chart modes deviceAdapter stays null, so resetChart runs on every reset;
			// setupChart then returns early once a chart exists.
			if (chartContainer == null || deviceAdapter == null)
			{
				resetChart();
			}
			
			if(this.mode==4)
			{
				// Table mode empties and refreshes the rows, puts the same list back as the
				// container's only child, and hides it until getDeviceAdapter shows it.
				this.deviceAdapter.reset();
				this.deviceAdapter.refresh();
				chartContainer.removeAllViews();
				chartContainer.addView(listView);
				setListVisible(false);
			}
			else
			{
				// Chart modes clear the series, hide the chart until the next value, and clear
				// unitScale so that value picks the unit again.
				series.c();
				chartView.d();
				chartView.setVisibility(View.GONE);
				unitScale = 0;
				minValue = Double.MAX_VALUE;
				maxValue = Double.MIN_VALUE;
			}
		}
		catch(Exception ex)
		{
			// Failures, such as a call before any view is built, are logged rather than thrown.
			Log.e("ERROR",""+ex.getMessage());
		}
	}

	public void loadReadings(ArrayList<CurrentReading> readings) {
		if(readings==null)
			return;
		// Only mode 3 loads anything; other modes ignore the list.
		switch(this.mode)
		{
		case 3:
			// Replaces all points; x is the time in seconds after startTime, scaled through the
			// first value's unit.
			this.series.c();
			// Unlike pushReading, times below 1 are kept, and unitScale is not cleared, so a scale
			// chosen earlier still applies.
			for(CurrentReading r:readings)	
				this.series.a(r.getTime()*1000+this.startTime,this.scaleCurrent(r.getCurrent()));
			// An empty list leaves the chart's visibility unchanged.
			if(readings.size()>0)
			{
				chartView.setVisibility(View.VISIBLE);
				chart.c(Color.WHITE);
				chartView.d();
			}
		}
	}
}
