/*
 * Stand-in for the reader of the jdbf library (not served by any package
 * registry).  It reads .dbf files through javadbf and hands back each record
 * as jdbf did: a Long for a numeric field without decimals, a Double for one
 * with decimals (0 when blank), and a String for every other type.
 */
package com.svcon.jdbf;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import java.io.InputStream;

public class DBFReader {
	private com.linuxense.javadbf.DBFReader reader;
	private JDBField[] fields;
	private Object[] next;

	public DBFReader(InputStream in) throws JDBFException {
		try {
			reader = new com.linuxense.javadbf.DBFReader(in);
			fields = new JDBField[reader.getFieldCount()];
			for (int i = 0; i < fields.length; i++) {
				DBFField field = reader.getField(i);
				fields[i] = new JDBField(field.getName().trim(),
					isNumeric(field.getType()) ? 'N' : field.getType().getCharCode(),
					field.getDecimalCount());
			}
			next = reader.nextRecord();
		} catch (RuntimeException ex) {
			throw new JDBFException("Cannot read DBF file: " + ex.getMessage(), ex);
		}
	}

	private static boolean isNumeric(DBFDataType type) {
		return type == DBFDataType.NUMERIC || type == DBFDataType.FLOATING_POINT ||
			type == DBFDataType.DOUBLE || type == DBFDataType.LONG ||
			type == DBFDataType.AUTOINCREMENT || type == DBFDataType.CURRENCY;
	}

	public int getFieldCount() {
		return fields.length;
	}

	public JDBField getField(int index) {
		return fields[index];
	}

	public boolean hasNextRecord() {
		return next != null;
	}

	public Object[] nextRecord() throws JDBFException {
		Object[] raw = next;
		try {
			next = reader.nextRecord();
		} catch (RuntimeException ex) {
			throw new JDBFException("Cannot read DBF record: " + ex.getMessage(), ex);
		}
		Object[] record = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			Object value = raw[i];
			if (fields[i].getType() != 'N') {
				record[i] = (value == null ? "" : value.toString().trim());
			} else if (fields[i].getDecimalCount() == 0) {
				record[i] = Long.valueOf(value == null ? 0L : ((Number) value).longValue());
			} else {
				record[i] = Double.valueOf(value == null ? 0.0 : ((Number) value).doubleValue());
			}
		}
		return record;
	}
}
