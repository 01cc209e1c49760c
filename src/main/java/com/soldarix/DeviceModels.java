package com.soldarix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Model codes of the hipot testers: the rated voltage in volts, read from the model name
 * ("HP60KV" gives 60000). A name without a rating gives 0.
 */
public class DeviceModels {

	private static final Pattern RATING = Pattern.compile("(\\d+)\\s*KV", Pattern.CASE_INSENSITIVE);

	public static int getModelCode(String deviceName) {
		if (deviceName == null) {
			return 0;
		}
		Matcher matcher = RATING.matcher(deviceName);
		// Only the first match counts; a rating too long for an int throws NumberFormatException.
		return matcher.find() ? Integer.parseInt(matcher.group(1)) * 1000 : 0;
	}
}
