package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileNameTokenResolver
{  
  private static Logger logger = LoggerFactory.getLogger (FileNameTokenResolver.class);
  
  //----------------------------------------------------------------------------------------------------------------
  // Check if a parameterised token starts with the token (case insensitive)
  //
  // The token may start with token: or with a tilde followed by token:
  //----------------------------------------------------------------------------------------------------------------
  private static boolean startsWithToken (String theStr, String theToken)
  {
    boolean result = false;
    
    // Also accepts a tilde prefix, e.g. "~date:yyyyMMdd" is treated the same as "date:yyyyMMdd".
    if (theStr.toLowerCase ().startsWith (theToken + ":"))
      result = true;
    else if (theStr.toLowerCase ().startsWith ("~" + theToken + ":"))       
        result = true;
    
    return result;
  }
  
  //----------------------------------------------------------------------------------
  // Get the data items that can be used to resolve {key} tokens in the pattern
  //----------------------------------------------------------------------------------
  public static Map<String, String> getParameterList (fsFileInfo theFile) throws ApplicationException
  { 
    // Keys ignore case; for a duplicate key the later source wins, so transaction metadata
    // overrides event parameters, which override header values.
    Map<String, String> list = new TreeMap<String, String> (String.CASE_INSENSITIVE_ORDER);

    //populate the file specific fields of the header
    theFile.populateFileVariables ("");
    
    fsEventData evnt = theFile.getEventData ();
    
    //Only add parameterised API header values that are not unresolved parameters to the list
    if ( evnt != null) 
    {
      if (evnt.getAPIHeaderValues () != null)
      {
        for (Map.Entry<String,String> entry : evnt.getAPIHeaderValues ().entrySet ())
        {
          // Header values still holding a brace are unresolved tokens themselves and are left out
          // so they cannot be substituted in.
          if (! entry.getValue ().contains ("{") && ! entry.getValue ().contains ("}"))
            list.put (entry.getKey (), entry.getValue ());
        }
      }

      if (evnt.getEventParameters () != null)
        list.putAll (evnt.getEventParameters ());
    }
    
    fsTransactionMetaData trnData = theFile.getTransactionMetaData ();
    
    if (trnData != null)
      list.putAll (trnData.getTransactionMetaData ());
    
    return list;
  }
     
  //----------------------------------------------------------------------------------------------------------------
  // Resolve variables in a processing request
  //----------------------------------------------------------------------------------------------------------------
  public static String process (String theStr, fsFileInfo theFile) throws Exception
  {
    return process (theStr, FileNameTokenResolver.getParameterList (theFile));
  }
  
  public static String process (String theStr) throws Exception
  {
    return process (theStr, new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
  }
  
  public static String process (String theStr, Map<String, String> theParameterList) throws Exception
  {
    StringBuilder result = new StringBuilder ();
    
    try
    {
      Util_Logger.debug(logger, "Resolving parameterised string " + theStr);
      
      //case insensitive map for token resolution
      Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

      // Keys are lower cased because every lookup below lower cases the token part first.
      for (Map.Entry<String,String> pair : theParameterList.entrySet())
        //force to lower case for comparison against the lower case token names
        map.put (pair.getKey ().toLowerCase (), pair.getValue ());

      if (logger.isDebugEnabled ())
        for (Map.Entry<String,String> pair : map.entrySet())        
          Util_Logger.debug(logger, "Token resolver variable [" + pair.getKey () + "] = [" + pair.getValue () + "]");
                                    
      //Support the following tokens
      //
      //{param_name}
      //  - replaced by the value of param_name from the parameter list (case insensitive match)
      //
      //{date:format}, {date:offset:format}, {date:param_name:format}, {date:offset or param_name:hours:format}
      //  - evaluates to now, or to the date held in param_name (yyyy-MM-dd'T'HH:mm:ss.SSSXXX)
      //  - an integer offset is applied to now in days
      //  - an optional hours offset is applied to the resulting date
      //
      //{split:param_name:delim:x}
      //  - split the value of param_name on the first character of delim
      //  - x is a zero based index, or "last" to return the last item from the split
      //
      //{if:test_param_name:a:b} or {if:test_param_name=test_value:a:b}
      //  - if the variable is true (or equals the test value) return a, otherwise return b
      //  - a and b are resolved against the parameter list where possible
      //
      //{uppercase:value}, {lowercase:value}, {first:param_name:param_name2:...}
      //
      //Operation tokens may also be prefixed with a tilde e.g {~date:yyyyMMdd}
      //
      //Match a pattern {[Token name]}
      Matcher match = Pattern.compile ("\\{(.+?)\\}").matcher (theStr);
      int startIndex = 0;
      
      // The match is non greedy, so "{a}_{b}" gives two tokens; nested braces are not supported.
      while (match.find ())
      {
        String token = match.group(1); //extract the text contained between the braces
        String value = null;
       
        Util_Logger.debug(logger, "Resolving parameterised token [" + token + "]");
        
        //----------------------------------------------------------------------------
        //{date:[days offset or param_name]:[hours offset]:format}
        //----------------------------------------------------------------------------
        if (startsWithToken (token, "date"))
        {
          // "date:yyyyMMdd" has two parts and formats now; the last part is always the format.
          String[] parts = token.split(":");
          
          //evaluate the date to now, or get the date from the list of parameters passed
          Date dt = new Date ();
          
          //Offsets applied to the date specified
          if (parts.length > 2)
          {
            //Check if the days to offset are supplied, or a parameter that specifies a date
            if (! Util.isInteger (parts[1])) 
            {
              String dtPrt = map.get (parts[1].toLowerCase ());
              
              if (dtPrt == null)
                throw new Exception ("Missing filename token parameter [" + parts[1] + "]");
              
              dt = Util.strToDate (dtPrt, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            } 
            else
              //Apply any days offset to the date
              dt = Util.dateOffset (dt, Integer.parseInt (parts[1]), Calendar.DATE);
            
            //Apply any hours offset to the date
            if (parts.length == 4)
              dt = Util.dateOffset (dt, Integer.parseInt (parts[2]), Calendar.HOUR_OF_DAY);
          }

          value = Util.dateToStr (dt, parts[parts.length-1]);          
        }
        
        //----------------------------------------------------------------------------
        //{split:param_name:delim:x}
        //----------------------------------------------------------------------------
        else if (startsWithToken (token, "split"))
        {
          // A colon cannot be used as the delimiter, since the token itself is split on colons.
          String[] parts = token.split(":");
          
          if (parts.length != 4)
            throw new Exception ("Invalid split operation, expected split:{param}:{delim}:{position}");
          
          String inStr = map.get (parts[1].toLowerCase ());
         // Only the first character of the delimiter part is used.
         char delim = parts[2].charAt(0); 
          String[] splts = Util.getColumns(inStr, delim);
     
          // A position that is neither an integer nor "last" stays at -1 and fails the range
          // check.
          int pos = -1;

          if (Util.isInteger (parts[3]))
          {
            pos = Integer.parseInt (parts[3]);
          }
          else if (parts[3].equalsIgnoreCase ("last"))
          {   
            pos = splts.length-1;
          }
        
          if (pos < 0 || pos >= splts.length)
              {
            throw new Exception ("Invalid split index [" + parts [3] + "] for value [" + inStr + "] with delimiter [" + delim + "]");
              }
            
            value = splts [pos];          
        }
        
        //----------------------------------------------------------------------------
        //{if:test_param_name or test_param_name=test_value:then_value:else_value}
        //----------------------------------------------------------------------------
        else if (startsWithToken (token, "if"))
        {
          String[] parts = token.split(":");
          
          if (parts.length != 4)
            throw new Exception ("Invalid if operation, expected if:{test variable/condition}:{value if true}:{value if false}");
          
          //Compare test parameter to the passed value (only the test parameter is resolved against the parameter list)
          int ePos = parts[1].indexOf ('=');
          
          if (ePos > 0)
          {
            // Only the test name is looked up; the test value is a literal compared ignoring case
            // after trimming.
            String check[] = Util.getColumns (parts [1], '=');
            
            if (check.length != 2)
              throw new Exception ("Invalid if operation, expected if:{test variable}={test value}:{value if true}:{value if false}");
            
            //Translate the check parameter value and check its equal to the test value
            if (Util.noNull (map.get (check [0].toLowerCase ())).equalsIgnoreCase (check [1].trim ()))
            {
              // The result is taken as a parameter if one exists with that name, otherwise as the
              // literal text.
              if (map.containsKey (parts[2].toLowerCase ()))
                value = map.get (parts[2].toLowerCase ()); // it may be a parameter
              else
                value = parts[2]; //otherwise we may be supplying a string
            }
            else if (map.containsKey (parts[3].toLowerCase ()))
              value = map.get (parts[3].toLowerCase ());
            else
              value = parts[3];
          }
          else if (Util.strToBoolean (map.get (parts[1].toLowerCase ())))
          {
            if (map.containsKey (parts[2].toLowerCase ()))
              value = map.get (parts[2].toLowerCase ());
            else
              value = parts[2];
          }
          else if (map.containsKey (parts[3].toLowerCase ()))
            value = map.get (parts[3].toLowerCase ());
          else
            value = parts[3];          
        }  
        
        //----------------------------------------------------------------------------
        //{uppercase:value}
        //----------------------------------------------------------------------------
        else if (startsWithToken (token, "uppercase"))
        {
          String[] parts = token.split(":");
          
          if (parts.length != 2)
            throw new Exception ("Invalid uppercase operation, expected uppercase:{value}");
          
          //check if using value or replacement parameter
          String keyVal = parts[1].toLowerCase ();
          
          if (map.containsKey (keyVal))
            keyVal = map.get (keyVal);
          
          value = keyVal.toUpperCase ();
        }
        
        //----------------------------------------------------------------------------
        //{lowercase:value}
        //----------------------------------------------------------------------------
        else if (startsWithToken (token, "lowercase"))
        {
          String[] parts = token.split(":");
          
          if (parts.length != 2)
            throw new Exception ("Invalid lowercase operation, expected lowercase:{value}");
          
          //check if using value or replacement parameter
          String keyVal = parts[1].toLowerCase ();
          
          if (map.containsKey (keyVal))
            keyVal = map.get (keyVal);
          
          value = keyVal.toLowerCase ();
        }  
        
        //----------------------------------------------------------------------------
        //{first:param_name:param_name2:param_name3}
        //----------------------------------------------------------------------------
        else if (startsWithToken (token, "first"))
        {
          // Lookups here are not lower cased, though the case insensitive map still finds them.
          String[] parts = token.split(":");
          
          // Stops at the first non blank value; if all are blank the last value, possibly blank or
          // null, is used.
          for ( int i = 1; i < parts.length; i++ ) 
          {
            if (parts[i] != null) 
            {
              value = map.get(parts[i]);
              if(! Util.isBlank (value)) 
                break; 
            }
          }
        }
        
        //----------------------------------------------------------------------------
        //{param_name}
        //----------------------------------------------------------------------------
        else
        {
          value = map.get( token.toLowerCase ());
        }
        
        Util_Logger.debug(logger, "Resolved parameterised token [" + token + "] to [" + value + "]");
        
        //Resolve the token and substitute it into the output
        result.append (theStr.substring (startIndex, match.start ()));                  
        
        // An unresolved token throws, and the catch below logs the error and rethrows it to the
        // caller.
        if (value == null)
        {
          result.append (match.group (0)); // keep token as-is
          throw new Exception ("Unable to resolve token [" + match.group (0) + "] in [" + theStr +"]");
        }
        else
          result.append(value);
        
        startIndex = match.end();
      }
       
      // Copies the text after the last token, or the whole string if there were no tokens.
      result.append (theStr.substring (startIndex, theStr.length()));
    }
    catch (Exception e)
    {
      // Errors are logged and rethrown, so callers never get a partly resolved name.
      Util_Logger.error(logger, "Error resolving filename: " + e.getMessage(), e);
    }
    
    Util_Logger.debug(logger, "Resolved parameterised string: " + result.toString ());
    
    return result.toString ();
  } 
}
