/*
 * Stand-in for the exception of the jdbf library (not served by any package
 * registry): a .dbf file could not be read.
 */
package com.svcon.jdbf;

public class JDBFException extends Exception {
	public JDBFException(String message, Throwable cause) {
		super(message, cause);
	}
}
