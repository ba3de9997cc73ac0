/*
 * Converts between CSV records and plain Java objects using reflection. Reading scans for header
 * rows starting "I," whose leading values match a prefix list, builds a column-to-field map from
 * that header, then fills a new instance for each "D," row until a header that does not match.
 * Writing derives column names from the class's non-static, non-transient fields, emits one "I"
 * header with the prefix values and those names, then one "D" row per object in the same column
 * order. The path-based overloads open the file and delegate to the stream overloads. Dates use
 * the pattern "dd/MM/yyyy HH:mm:ss" and booleans are carried as integers through Util.
 */
package au.com.dorrodor.Common.CSV;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvSerialisation {

    private static Logger logger = LoggerFactory.getLogger(CsvSerialisation.class);
    
    /**
     * Create an Object mapper for a list of columns
     * @param theCols
     * @param typeKey
     * @return
     */
    private static Map<String,Field> getObjectMapper(List<String> theCols, Class typeKey)
    {
        // A header name matches a field, ignoring case, in one of three forms: as written, with
        // underscores removed, or with underscores removed and "its" prefixed. For example, column
        // "START_DATE" matches a field named "startDate" or "itsStartDate". Columns that match no
        // field are left out of the map, so readObjects skips their values. If several fields
        // match one column, the last one in getDeclaredFields order wins.
        Map<String,Field> mapper = new HashMap<String,Field>();
        
        // Unlike the write mapper, static and transient fields are not excluded here.
        for (Field f : typeKey.getDeclaredFields())
        {
            for (String s : theCols)
            {
                boolean isMatch = false;
                if (s.equalsIgnoreCase(f.getName()))
                {
                    isMatch = true;
                }
                else if (s.replaceAll("_","").equalsIgnoreCase(f.getName()))
                {
                    isMatch = true;
                }
                else if (("its"+s.replaceAll("_","")).equalsIgnoreCase(f.getName()))
                {
                    isMatch = true;
                }
                if (isMatch)
                {
                    mapper.put(s, f);
                }
            }
        }
        return mapper;
    }
    
    /**
     * Create an object mapper for the Object to a column definition
     * @param typeKey The Object type
     * @return
     */
    private static Map<String,Field> getObjectMapper(Class typeKey)
    {
        // Insertion order is kept so that writeObjects emits header names and data values in the
        // same field order.
        Map<String,Field> mapper = new LinkedHashMap<String,Field>();
        
        for (Field f : typeKey.getDeclaredFields())
        {
            if (!Modifier.isTransient(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()))
            {
                String column = f.getName();
                // Both prefix checks test the original name, so a leading underscore is stripped
                // after any "its" handling. For example, "itsStartDate" becomes "StartDate" and
                // then "START_DATE".
                if (f.getName().toLowerCase().startsWith("its"))
                {
                    column = f.getName().substring(3);
                }
                if (f.getName().toLowerCase().startsWith("_"))
                {
                    column = f.getName().substring(1);
                } 
                // An underscore goes before each uppercase letter that follows a lowercase one,
                // and then the whole name is uppercased. So "startDate" becomes "START_DATE",
                // while "URLPath" becomes "URLPATH" because 'P' follows an uppercase letter.
                final Matcher matcher = Pattern.compile("(?<=[a-z])[A-Z]").matcher(column);
                column = matcher.replaceAll(result -> "_" + result.group().toUpperCase()).toUpperCase();
                mapper.put(column, f);                
            }
        }
        return mapper;
    }
    
    /**
     * Read and convert CSV to Objects
     * @param thePath
     * @param thePrefix
     * @param typeKey
     * @return
     */
    public static <T> List<T> readObjects(String thePath, List<String> thePrefix, Class<T> typeKey) throws Exception
    {
        // The file stream is closed once the stream overload returns, including when an exception
        // escapes.
        try (FileInputStream is = new FileInputStream(thePath)) {
            return readObjects(is, thePrefix, typeKey);
        } 
    }

    /**
     * Read and convert CSV to objects
     * @param is
     * @param thePrefix
     * @param typeKey
     * @return
     * @throws ApplicationException
     */
    public static <T> List<T> readObjects(InputStream is, List<String> thePrefix, Class<T> typeKey) throws ApplicationException
    {
        // Objects collected before any failure are still returned. If no header matches, the list
        // is empty.
        List<T> objects = new ArrayList<T>();
        
        String line = "";
        int lineNo = 0;
        
        boolean readMatchingRecord = false;
        List<String> curColumns = new ArrayList<String>();
        
        Map<String, Field> mapper = new HashMap<String,Field>();
                
        Csv csvParser = new Csv();
        
        try (InputStreamReader inputFileReader = new InputStreamReader(is);
              BufferedReader br = new BufferedReader(inputFileReader); ) {
            
            while ((line = br.readLine()) != null) 
            {
                // Process line
                lineNo += 1;
                // Only lines that begin exactly with "I," or "D," are processed; all other lines
                // are ignored.
                if (line.startsWith("I,"))
                {
                    // Column header
                    String[] cols = csvParser.parse(line);
                    boolean groupRowFound = true;
                    
                    // Index 0 holds the row type, so prefix values are compared from index 1. A
                    // "*" in the prefix accepts any value. For example, the prefix ["ORDERS","*"]
                    // matches "I,ORDERS,V2,...". A header shorter than the prefix throws inside
                    // the try, which ends the read.
                    int groupIndex = 1;
                    // Try to match the Group Row Prefix criteria
                    for (String cmp : thePrefix)
                    {
                        String val = cols[groupIndex] ;
                        if (cmp.equalsIgnoreCase(val) || cmp.equalsIgnoreCase("*"))
                        {                   
                            groupIndex += 1;
                        }
                        else
                        {
                            groupRowFound = false;
                            break;
                        }
                    }
                    if (groupRowFound)
                    {
                        // Process the columns in this row, and setup object mapper
                        curColumns = new ArrayList<String>();
                        // Header rows and data rows are both read from the same starting index.
                        // This keeps each name in curColumns aligned by position with the value at
                        // that position in the data rows.
                        for (int colIndex = thePrefix.size(); colIndex < cols.length; colIndex++)
                        {
                            curColumns.add(cols[colIndex]);
                        }
                        mapper = getObjectMapper(curColumns, typeKey);                        
                    }
                    // A non-matching header switches data capture off, so following "D," rows are
                    // skipped until another matching header appears.
                    readMatchingRecord = groupRowFound;
                }
                else if (line.startsWith("D,"))
                {
                    if (readMatchingRecord)
                    {
                        // Process Data for this row
                        String[] cols = csvParser.parse(line);
                        // typeKey needs an accessible no-argument constructor; if it fails, the
                        // whole read stops at this line.
                        T obj = typeKey.getDeclaredConstructor().newInstance();
                        
                        int colIndex = thePrefix.size();
                        for (String column : curColumns)
                        {
                            // A data row with fewer values than its header throws here and ends
                            // the read.
                            String value = cols[colIndex]; 
                            
                            Field field = mapper.get(column);
                            
                            // Unmapped columns are skipped, but colIndex still advances so later
                            // values stay aligned.
                            if (field != null) {
                                field.setAccessible(true);
                                if (field.getType() == String.class) {
                                    field.set(obj, value);
                                } else if (field.getType() == Date.class) {
                                    // For Date and the wrapper types, an empty value becomes null.
                                    // The primitive branches parse directly, so an empty value
                                    // throws NumberFormatException and stops the read.
                                    field.set(obj, value.isEmpty() ? null : Util.strToDate(value,"dd/MM/yyyy HH:mm:ss"));
                                } else if (field.getType() == int.class) {
                                    field.setInt(obj, Integer.parseInt(value));
                                } else if (field.getType() == Integer.class) {
                                    field.set(obj, value.isEmpty() ? null : Integer.valueOf(value));
                                } else if (field.getType() == long.class) {
                                    field.setLong(obj, Long.parseLong(value));
                                } else if (field.getType() == Long.class) {
                                    field.set(obj, value.isEmpty() ? null : Long.valueOf(value));
                                } else if (field.getType() == boolean.class) {
                                    // Booleans are read as integers such as "1" or "0" and
                                    // converted by Util.intToBoolean, which mirrors booleanToInt
                                    // on write.
                                    field.setBoolean(obj, Util.intToBoolean(Integer.parseInt(value)));
                                } else if (field.getType() == Boolean.class) {
                                    field.set(obj, value.isEmpty() ? null : Util.intToBoolean(Integer.parseInt(value)));
                                }  else if (field.getType().isEnum()) {
                                    @SuppressWarnings({ "rawtypes", "unchecked" })
                                    Enum enumValue = Enum.valueOf((Class<Enum>) field.getType(), value);
                                    field.set(obj, enumValue);
                                }
                                else {
                                    // Other field types receive the raw String. If the field type
                                    // cannot hold a String, Field.set throws
                                    // IllegalArgumentException.
                                    field.set(obj, value);
                                }            
                            }
                            colIndex += 1;
                        }
                        objects.add(obj);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Every exception is caught and logged with the 1-based line count, so callers receive
            // a partial list rather than an exception.
            Util_Logger.error(logger,"Error processing file on line " + lineNo +": " + ex.getMessage(),ex);
        }
        return objects;
    }
    
    /**
     * Convert a list of Objects into a CSV file
     * @param thePath
     * @param thePrefix
     * @param typeKey
     * @param objectList
     * @return
     */
    public static <T> List<T> writeObjects(String thePath, List<String> thePrefix, Class<T> typeKey, List<T> objectList) throws Exception
    {
        // The output file is created or truncated, and is closed after the stream overload
        // returns.
        try (FileOutputStream os = new FileOutputStream(thePath)) {
            return writeObjects(os, thePrefix, typeKey, objectList);
        } 
    }

    /**
     * Convert a list of Objects into a CSV stream
     * @param os
     * @param thePrefix
     * @param typeKey
     * @param objectList
     * @return
     * @throws ApplicationException
     */
    public static <T> List<T> writeObjects(OutputStream os, List<String> thePrefix, Class<T> typeKey, List<T> objectList) throws ApplicationException
    {
        List<T> objects = new ArrayList<T>();
        
        String line = "";
        int lineNo = 0;
        
        boolean readMatchingRecord = false;
        List<String> curColumns = new ArrayList<String>();
        
        // The mapper is built once. Both the header loop and each data loop iterate the same
        // keySet, so names and values stay in the same order.
        Map<String, Field> mapper = getObjectMapper(typeKey);
                
        // Closing the PrintWriter also closes the OutputStream supplied by the caller.
        try (PrintWriter myWriter = new PrintWriter(os);
             CsvWriter writer = new CsvWriter(myWriter) ;) 
        {
            // Write the object column definitions
            writer.put("I");
            // The same prefix values are written on the header and on every data row, so
            // readObjects with this prefix list will match the output.
            for (String pfx : thePrefix)
            {
                writer.put(pfx);
            }
            for (String column : mapper.keySet())
            {
                writer.put(column);
            }            
            writer.nl();
            
            // Next, process the objects
            for (T obj : objectList)
            {
                writer.put("D");
                for (String pfx : thePrefix)
                {
                    writer.put(pfx);
                }
                for (String column : mapper.keySet())
                {
                    Field field = mapper.get(column);
                    
                    field.setAccessible(true);
                    if (field.getType() == String.class) {
                        // A null String field throws here and ends the write through the catch
                        // below. The Date and wrapper branches pass null to the writer instead.
                        writer.put(field.get(obj).toString());
                    } else if (field.getType() == Date.class) {
                        String dateStr = null;
                        if (field.get(obj) != null) { 
                            dateStr = Util.dateToStr((Date) field.get(obj),"dd/MM/yyyy HH:mm:ss");
                        }
                        writer.put(dateStr);
                    } else if (field.getType() == int.class) {
                        writer.put(Integer.toString(field.getInt(obj)));
                    } else if (field.getType() == Integer.class) {
                        String intStr = null;
                        if (field.get(obj) != null) { 
                            intStr = Integer.toString(Integer.valueOf(field.get(obj).toString()));
                        }
                        writer.put(intStr);
                    } else if (field.getType() == long.class) {
                        writer.put(Long.toString(field.getLong(obj)));
                    } else if (field.getType() == Long.class) {
                        String lngStr = null;
                        if (field.get(obj) != null) { 
                            lngStr = Long.toString(Long.valueOf(field.get(obj).toString()));
                        }
                        writer.put(lngStr);
                    } else if (field.getType() == boolean.class) {
                        // Booleans are written as integers through Util.booleanToInt, which
                        // matches the integer parsing in readObjects.
                        writer.put(Integer.toString(Util.booleanToInt(field.getBoolean(obj))));
                    } else if (field.getType() == Boolean.class) {
                        String boolStr = null;
                        if (field.get(obj) != null) { 
                            boolStr = Integer.toString(Util.booleanToInt((Boolean) field.get(obj)));
                        }
                        writer.put(boolStr);
                    } else if (field.getType().isEnum()) {
                        // Enums are written with toString, while readObjects uses Enum.valueOf. A
                        // round trip therefore depends on toString returning the constant name.
                        writer.put(field.get(obj).toString());
                    } else {
                        writer.put(field.get(obj).toString());
                    }       
                }
                writer.nl();
            }
        }
        catch (Exception ex)
        {
            // Failures are logged rather than rethrown, matching the read path.
            Util_Logger.error(logger,"Error writing file on line " + lineNo +": " + ex.getMessage(),ex);
        }
        return objects;
    }

}
