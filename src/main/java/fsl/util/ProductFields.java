package fsl.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
* The ProductFields class manages the fields listed in a product menu configuration file, along
* with the sources supplying each field.
**/
public class ProductFields {

    private static HashMap<String, ProductFields> productFields = new HashMap<String, ProductFields>();

    /**
    * Creates a ProductFields instance if one is not already created and then returns it.
    *
    * @param type the name of the menu configuration.
    * @return the ProductFields instance.
    **/
    public static synchronized ProductFields getFields(String type) {
	ProductFields result;
        result = productFields.get(type);
        if (result == null) {
            result = new ProductFields(type);
            productFields.put(type, result);
        }
        return result;
    }

    // list of fields
    private ArrayList<String> fieldList = null;
    // for each field provides the list of sources supplying data for the field
    private HashMap<String, ArrayList<Object>> identifiers = null;

    private ProductFields(String type) {
	fieldList = new ArrayList<String>();
	identifiers = new HashMap<String, ArrayList<Object>>();
	
        ConfigTable fieldsTable = new ConfigTable(new File(System.getProperty("fxc.home", "../..") + "/fsl/data/config/" + type + ".menu"));
 
	for (int i = 0; i < fieldsTable.getLineCount(); i++) {
	   if (fieldsTable.getColumnCount(i) == 0) {
		continue;
	    }
	    if (fieldsTable.getColumnCount(i) < 2) {
		Logger.logProblem("Syntax error on line " + i +
		    ": should be \"fieldName sourceName?:fieldIdentifier?...\".");
	    } else {
		fieldList.add(fieldsTable.getCell(i, 0));
		ArrayList<Object> sources = new ArrayList<Object>();
		for (int col = 1; col < fieldsTable.getColumnCount(i); col++) {
		    String cell = fieldsTable.getCell(i, col);
		    int pos = cell.indexOf(':');
		    if (pos == -1) {
			sources.add(cell);
		    } else if (pos == 0) {
			Logger.logProblem("Syntax error on line " + i +
		            ": should be \"fieldName sourceName" +
		            "?:fieldIdentifier?...\".");
		    } else if (pos == cell.length() - 1) {
			sources.add(cell.substring(0, pos));
		    } else {
			sources.add(new String[] {cell.substring(0, pos),
			    cell.substring(pos + 1)});
		    }
		}
		identifiers.put(fieldsTable.getCell(i, 0), sources);
	    }
	}
    }

    /**
    * Obtains the set of field names.
    *
    * @return the list of field names.
    **/
    public String[] getFieldNames() {
    	String[] result = new String[fieldList.size()];
	fieldList.toArray(result);
	return result;
    }

    /**
    * Gets the actual product identifier corresponding to a field, source pair.
    *
    * @param name the field name.
    * @param source the source name.
    * @return the corresponding field identifier.
    **/
    public String getIdentifier(String name, String source) {
	String result = null;
	if (identifiers.containsKey(name)) {
	    ArrayList<Object> sources = identifiers.get(name);
	    for (int i = 0; i < sources.size(); i++) {
		Object nextSource = sources.get(i);
		if (nextSource instanceof String[]) {
		    if (((String[]) nextSource)[0].equals(source)) {
			result = ((String[]) nextSource)[1];
			break;
		    }
		} else if (nextSource instanceof String) {
		    if (((String) nextSource).equals(source)) {
			result = name;
			break;
		    }
		}
	    }
	}
	return result;
    }
}
