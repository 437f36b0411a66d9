/*
 * Stand-in for the field class of the jdbf library (not served by any package
 * registry): the name and type of one column of a .dbf file.
 */
package com.svcon.jdbf;

public class JDBField {
	private String name;
	private char type;
	private int decimalCount;

	JDBField(String name, char type, int decimalCount) {
		this.name = name;
		this.type = type;
		this.decimalCount = decimalCount;
	}

	public String getName() {
		return name;
	}

	public char getType() {
		return type;
	}

	public int getDecimalCount() {
		return decimalCount;
	}
}
