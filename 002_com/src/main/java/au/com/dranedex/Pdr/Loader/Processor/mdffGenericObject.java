/*
 * Turns a row of columns into named values, using the ordered field list split from the
 * constructor's comma-separated string. setCollection must run before parseData for any field that
 * spans several columns. Keys are stored lower-cased, so getValue and getValueList ignore case.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Java.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class mdffGenericObject {
	public List<mdffGenericField> fields = new ArrayList<>();
	private Map<String,String> fieldValues = new HashMap<String,String>();
	private Map<String,List<String>> fieldValueCollections = new HashMap<String,List<String>>();
	
	public mdffGenericObject(String list) {
		for (String field : Util.getColumns(list, ',')) {
			fields.add(new mdffGenericField(field));
		}
	}
	
	/**
	 * Applies the size to every field whose name matches, ignoring case. An unknown name changes
	 * nothing.
	 */
	public void setCollection(String fieldName, int size) {
    	for (mdffGenericField field : fields) {
    		if(field.name.equalsIgnoreCase(fieldName)) {
    			field.collectionSize = size;
    		}
    	}
	}

	/**
	 * Fields are walked in order with one shared offset. For example, fields A, B (size 2) and C
	 * over columns x, y, z, w give A=x, B=[y,z] and C=w. A blank single value is not stored, so
	 * getValue returns null for it. Too few columns throw ArrayIndexOutOfBoundsException.
	 */
	public void parseData(String[] fieldData) {
		int offset = 0;
		for (mdffGenericField field : fields) {
    		if(field.collectionSize > 0) {
    			List<String> collection = new ArrayList<>();
    			for (int i = 0; i < field.collectionSize; i++) {
    				collection.add(fieldData[offset++]);
				}
    			fieldValueCollections.put(field.name.toLowerCase(),collection);
    		} else {
    			if(!Util.isBlank(fieldData[offset])) {
    				fieldValues.put(field.name.toLowerCase(),fieldData[offset]);
    			}
    			offset++;
    		}
		}
	}

	public String getValue(String name) {
		String result = null;
		
		if(name != null) {
			result = fieldValues.get(name.toLowerCase());
		}
		
		return result;
	}

	public List<String> getValueList(String name) {
		List<String> result = null;
		
		if(name != null) {
			result = fieldValueCollections.get(name.toLowerCase());
		}
		
		return result;
	}
}
