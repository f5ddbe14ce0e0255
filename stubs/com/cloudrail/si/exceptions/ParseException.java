/*
 * Stand-in for CloudRail's ParseException: a saved storage state that can't be read.
 */
package com.cloudrail.si.exceptions;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
