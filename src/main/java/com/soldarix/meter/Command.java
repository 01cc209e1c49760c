package com.soldarix.meter;

/**
 * A request for the meter: the code that labels its reply and the whole text to write, framed
 * as MeterProtocol builds it.
 */
public class Command {

	/**
	 * Fixed at creation: the code pairs the reply with this request and the message is written as
	 * is.
	 */
	private final int code;
	private final String message;

	public Command(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
