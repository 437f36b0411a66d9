package fsl.util;

import java.io.Serializable;

/**
 * As the name suggests, this class is a lightweight utility class
 * for converting string to one of the primitive numeric values.
 */
public class ConvertType implements Serializable {

    /**
     * Converts String to an int value.
     */
    public int StrToint(String str) {
        int ret = 0;
        try {
             ret = Integer.parseInt(str);
        }catch(NumberFormatException ne) {
             ret = java.lang.Integer.MIN_VALUE;
             System.err.println(ne+": "+ne.getMessage());
        }
        return ret;
    }
    /**
     * Converts String to a double value.
     */
    public double StrTodouble(String str) {
        double ret = 0;
        try {
             ret = Double.valueOf(str).doubleValue();
        }catch(NumberFormatException ne) {
             ret = java.lang.Double.MIN_VALUE;
             System.err.println(ne+": "+ne.getMessage());
        }
        return ret;
    }
    /**
     * Converts String to a long value.
     */
    public long StrTolong(String str) {
        long ret = 0;
        try {
             ret = (Long.valueOf(str)).longValue();
        }catch(NumberFormatException ne) {
             ret = java.lang.Long.MIN_VALUE;
             System.err.println(ne+": "+ne.getMessage());
        }
        return ret;
    }

}
