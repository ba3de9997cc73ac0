package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.DataVault.ApplicationDataVaultManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class ConfigurationValueResolver
 * 
 */
public class ConfigurationValueResolver
{
  // Variables
  private static Logger logger = LoggerFactory.getLogger(ConfigurationValueResolver.class);
  private static final String START_CONST = "${";
  private static final String END_CONST = "}";
  private static final String PREFIX_ENV = "env:";
  private static final String PREFIX_SYS = "sys:";
  private static final String PREFIX_VAULT = "vault:";
  private static final String PREFIX_DATE = "date:";
  /**
   * Limits nested resolution, for example a custom variable that resolves back to itself, to five
   * levels.
   */
  private static final int MAX_SUBST_DEPTH = 5;
  private static final Map<String, String> ENV = System.getenv();


  //
  // CONSTRUCTOR 
  // 
  public ConfigurationValueResolver()
  {
    // Nothing to do
  }

  //
  // PUBLIC METHODS
  //

  /**
   * Resolve any external expressions (such as environment variables) in the configuration values from a properties file
   * Recognised expressions (format of ${source:variable} are as follows:
   *  ${env:VARIABLE} = Environment variable
   *  ${sys:VARIABLE} = System variable
   *  ${vault:VARIABLE} = Data vault entry variable
   *  ${date:FORMAT} = Date expression
   * The following modifers are supported for use in the above:
   *  ${env:decrypt:VARIABLE} = Decrypt any encrypted values
   * @param value The configuration value to resolve
   * @param useDataVault Whether to use the configuration value resolver that utilises the secure data vault or not to resolve value
   * @return  Resolved configuration value
  */
  public String resolveValue(String value, boolean useDataVault)
  {
    // Starts at depth zero; only custom variables resolved through resolveExternalVariable raise
    // the depth.
    return resolveValue(value, useDataVault, 0);
  }

  /**
   * Resolve custom external expressions in the configuration values from a properties file
   * @param value Variable name to resolve
   * @return  Variable value or <b>null</b> if no value found
  */
  public String resolveExternalVariable(String value, int level)
  {
    // Returns null, so any expression with an unknown prefix leaves the whole value unresolved.
    return null;
  }

  
  public String resolveValue(String value, boolean useDataVault, int level)
  {
    int varStart, varEnd;
    String varType, varName, varVal;
    boolean bDecrypt;

    if (value == null)
    {
      // No value
      return value;
    }

    // The search restarts at the end of the text already substituted, so inserted text is not
    // scanned again in this call.
    for (varStart = value.indexOf(START_CONST,0); varStart != -1; varStart = value.indexOf(START_CONST, varStart))
    {
      // The depth check sits inside the loop, so a value with no expressions is returned as is
      // even beyond the limit.
      if ((level+1) > MAX_SUBST_DEPTH)
      {
        // Return original value as too deep to perform a substitution (potentially a cycle)
        return value;
      }

      // The first closing brace ends the expression, so nested braces such as ${env:${x}} are not
      // supported.
      varEnd = value.indexOf(END_CONST, varStart);
      if (varEnd == -1)
      {
        // Return original value as no closing brace
        return value;
      }

      varType = value.substring(varStart + START_CONST.length(), varEnd);
      varName = null;
      bDecrypt = false;

      if (varType.startsWith(PREFIX_ENV))
      {
        // Environment variable
        String tmpExpr = varType.substring(PREFIX_ENV.length());
        int delim = tmpExpr.indexOf(":");
        
        // delim > 0 means an empty operation such as "env::NAME" is not treated as an operation,
        // and the lookup uses ":NAME".
        if (delim > 0)
        {
          String op = tmpExpr.substring(0, delim);
          
          if (op.equalsIgnoreCase("decrypt"))
          {
            // Perform decryption
            bDecrypt = true;
          }
          else
          {
            Util_Logger.warning(logger, "Unsupported operation [" + op + "] detected for variable " + varType + ". Only supported option is decrypt");
          }
          
          // An unsupported operation is only warned about; its text is still removed and the
          // variable is looked up without decryption.
          tmpExpr = tmpExpr.substring(delim+1);
        }
        
        varName = ENV.get(tmpExpr);
      }
      else if (varType.startsWith(PREFIX_SYS))
      {
        // System variable
        String tmpExpr = varType.substring(PREFIX_SYS.length());
        int delim = tmpExpr.indexOf(":");
        
        if (delim > 0)
        {
          String op = tmpExpr.substring(0, delim);
          
          if (op.equalsIgnoreCase("decrypt"))
          {
            // Perform decryption
            bDecrypt = true;
          }
          else
          {
            Util_Logger.warning(logger, "Unsupported operation [" + op + "] detected for variable " + varType + ". Only supported option is decrypt");
          }
          
          tmpExpr = tmpExpr.substring(delim+1);
        }
        
        varName = System.getProperty(tmpExpr);
      }
      else if (varType.startsWith(PREFIX_VAULT))
      {
          // With the vault disabled, varName stays null and the original value is returned
          // unchanged.
          if (useDataVault)
          {
            // Data vault entry
            String tmpExpr = varType.substring(PREFIX_VAULT.length());
            varName = ApplicationDataVaultManager.getInstance().getValue(tmpExpr);
          }
      }
      else if (varType.startsWith(PREFIX_DATE))
      {
        // Date format expression
        Date dt;
        String tmpExpr = varType.substring(PREFIX_DATE.length());
        int delim = tmpExpr.indexOf(":");

        if (delim > 0)
        {
          dt = null;

          // Process date expression, maximum support is for today's date with an offset
          String dtOp = tmpExpr.substring(0, delim).toLowerCase();

          // The named dates are checked before the "today" prefix, so "today" itself never reaches
          // the parseInt branch.
          if (dtOp.equalsIgnoreCase("today"))
          {
            // Today
            dt = new Date();
          }
          else if (dtOp.equalsIgnoreCase("tomorrow"))
          {
            // Tomorrow
            dt = Util.dateOffset(new Date(), 1, Calendar.DAY_OF_MONTH);
          }
          else if (dtOp.equalsIgnoreCase("yesterday"))
          {
            // Yesterday
            dt = Util.dateOffset(new Date(), -1, Calendar.DAY_OF_MONTH);
          }
          else if (dtOp.startsWith("today"))
          {
            // Today plus offset
            int offset = Integer.parseInt(dtOp.substring(5));
            // For example "today-3" gives offset -3 and "today7" gives +7; text that is not a
            // number throws NumberFormatException out of this method.
            dt = Util.dateOffset(new Date(), offset, Calendar.DAY_OF_MONTH);
          }
          else
          {
            Util_Logger.warning(logger, "Unsupported date [" + dtOp + "] detected for variable " + varType);
          }

          if (dt != null)
          {
            // The format is the rest of the expression after the first colon, for example
            // ${date:today:yyyyMMdd}.
            varName = Util.dateToStr(dt, tmpExpr.substring(delim+1));
          }
        }
        else
        {
          Util_Logger.warning(logger, "Missing date format detected for variable " + varType);
        }
      }
      else
      {
        // Fail, assume external (custom) variable
        varName = resolveExternalVariable(varType, level+1);
      }

      // One expression that fails makes the method return the whole value, discarding
      // substitutions already made earlier in it.
      if (varName == null)
      {
        // Return original value as failed to resolve as an external variable
        return value;
      }

      if (bDecrypt)
      {
        // Perform decryption of variable
        try
        {
          varVal = Crypt.getInstance().decrypt(varName);
        }
        catch (Exception ex)
        {
          // Just leave unchanged and log error
          Util_Logger.errorNoRaise(logger, "Unable to decrypt variable " + varType + ": " + ex.getMessage(), ex);
          return value;
        }
      }
      else
      {
        varVal = varName;
      }

      // Text before the variable followed by the substituted value
      String tmpVal = ((varStart > 0) ? value.substring(0, varStart) : "" ) + varVal;

      // Update varStart so will point to character after replaced external variable, continue check for external variables
      varStart = tmpVal.length();
      // The rest of the value after the closing brace is kept as it is and scanned on the next
      // loop pass.
      value = tmpVal + value.substring(varEnd+1);
    }

    // Return value if no external variables found
    return value;
  }

}
