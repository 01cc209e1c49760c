/*
 * Formats a resistance reading with the same per-range ceilings, unit steps and truncating
 * formatters it inherits from UnitFormat. It differs from UnitFormat.formatOhms in two ways: above
 * a range's ceiling it prints overrange instead of OVER, and it shows range 5 micro-ohms as a
 * whole number.
 */
package com.soldarix.display;

import com.soldarix.device.protocol.UnitFormat;

/**
 * Helpers to format a resistance reading using the active range
 */
public class ResistanceFormat extends UnitFormat
{
		// -----------------------------------------------------------------------------------------
		//	formatResistance
		
	public static String formatResistance(int range, double resistance)
	{
		
		String text = "";
		
		// Negative input, the unset -1 included, prints dashes.
		if (resistance < 0.0)
			return "- - -";
		
		// A range outside 0 to 5 matches no case and returns the empty string.
		switch (range)
		{
			case 0:
				if (resistance < 200.0)
					text = twoDecimalFormat.format(resistance) + " Ω";
				else if (resistance < 2200.0)
					text = oneDecimalFormat.format(resistance) + " Ω";
				else
					text = "overrange";
			break;
			case 1:
				if (resistance < 22.0)
					text = threeDecimalFormat.format(resistance) + " Ω";
				else
					text = "overrange";
			break;
			case 2:
				if (resistance < 0.2)
					text = twoDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else if (resistance < 2.2) 
					text = oneDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else
					text = "overrange";
			break;
			case 3:
				if (resistance <= 0.22)
					text = twoDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else
					text = "overrange";
			break;
			case 4:
				if (resistance < 0.2)
					text = twoDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else if (resistance < 1.1) 
					text = oneDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else
					text = "overrange";
			break;
			case 5:
				// Micro-ohms drop all decimals here: 0.0015 prints 1500 µΩ, where formatOhms gives
				// 1500.0.
				if (resistance <= 0.0022)
					text = (integerFormat.format(resistance * 1000000.0)) + " " + "µ" + "Ω";
				else if (resistance <= 0.022)
					text = threeDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else if (resistance < 0.22)
					text = twoDecimalFormat.format(resistance * 1000.0) + " m" + "Ω";
				else
					text = "overrange";
			break;
			
		}
		
		return text;
	}

}
