package com.soldarix.bluelogg.extended;

/**
 * class for print sizes for the application
 * width and height in millimeters
 */
public class PaperSize {

	//paper sizes
	public static final PaperSize A4 = new PaperSize(210, 297);
	public static final PaperSize LETTER = new PaperSize(215.9, 279.4);
	
	
	private double width;
	private double height;
	/**
	 * Points per millimetre, from 72 points per inch divided by 25.4 mm per inch.
	 */
	private double pointsPerMm = 2.83465;
	
	/**
	 * Paper sizes are defined in millimeters
	 */
	public PaperSize(double width, double height) {
		 this.width = width;
		 this.height = height;
	}
	
	/**
	 * 
	 * @return Page width in points (1 mm = 2.83465 points)
	 */
	public int getWidthPoints() {
		// The cast truncates toward zero. For A4, 210 × 2.83465 = 595.28, which gives 595.
		return (int) (width * pointsPerMm);
	}
	
	/**
	 * 
	 * @return Page height in points
	 */
	public int getHeightPoints() {
		// For A4, 297 × 2.83465 = 841.89, which truncates to 841 rather than rounding to 842.
		return (int) (height * pointsPerMm);
	}
}
