package com.soldarix;

import java.util.HashMap;
import java.util.Map;

/** Reply texts that stand for a code; the meters served here send none. */
public class CodeTable {

	/**
	 * Returned as is, not copied, so every caller shares and changes this one map.
	 */
	private static final Map<String, Integer> TABLE = new HashMap<>();

	public static Map<String, Integer> getTable() {
		return TABLE;
	}
}
