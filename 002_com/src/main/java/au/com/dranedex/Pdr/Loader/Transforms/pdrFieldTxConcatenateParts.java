package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Concatenates report record parts that have been split into seperate columns. It is expected that columns to
 * be concatenated are numbered, beginning at 1 and continuing sequentially, and the base part of the column matches. For
 * example the following columns should be concatenated into a single field using this transform:
 * MESSAGETEXTPART1, MESSAGETEXTPART2, MESSAGETEXTPART3, MESSAGETEXTPART4, etc.
 * 
 */
public class pdrFieldTxConcatenateParts extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxConcatenateParts.class);

   /** The list of columns from the current record */
   private String[] itsPdrColumns;
   
   /**
    * 
    * {@inheritDoc}
    */
   @Override
   public void registerColumns(Connection connection, List<pdrReportRecordMapping> pColumns,
      String[] pdrColumns)
   {
      // Cache the columns to be used later to lookup the parts to be concatenated
      itsPdrColumns = pdrColumns;
   }

   /**
    * 
    * {@inheritDoc}
    */
   @Override
   public String getTransform(int pColumnIndex, String[] pValues, String pCalType,
      Connection connection, DbHandler dbHandler, pdrLoaderTask task) throws ApplicationException
   {
      // This needs registerColumns to have been called first, and the column index must be the
      // part 1 column.
      String lBaseColumn = itsPdrColumns[pColumnIndex];
      // Starts empty, so the result is an empty string and never null even when nothing is found.
      StringBuffer lResult = new StringBuffer("");
      try
      {
         // Find the base column name
         if (!lBaseColumn.endsWith("1"))
         {
            // Only logged. The full column name is then used as the base, which produces names
            // such as "TEXT21" that normally match nothing.
            Util_Logger.error(logger, "Base column for concatention (" + lBaseColumn + ") must start with column 1", null);
         }
         else
         {
            // Strips the trailing "1". "MESSAGETEXTPART1" becomes "MESSAGETEXTPART".
            lBaseColumn = lBaseColumn.substring(0, lBaseColumn.length() - 1);
         }
         
         // The search stops at the first missing part number, so a gap, such as PART3 being
         // absent, drops all the parts after it.
         boolean lFoundSequence = true;
         int lPartNum = 1;
         // Concatenate the parts one by one, starting from 1
         while (lFoundSequence)
         {
            lFoundSequence = false;
            String lColumnToFind = lBaseColumn + lPartNum;
            // The whole record is scanned. Duplicate names matching a part each get appended.
            for (int i = 0; i < pValues.length; i++)
            {
               // If the matching column is found, add it to the outputbuffer
               if (itsPdrColumns[i].equalsIgnoreCase(lColumnToFind))
               {
                  lResult.append(pValues[i]);
                  // Every part, including the last, is followed by a CRLF line break.
                  lResult.append("\r\n");
                  lFoundSequence = true;
               }
            }
            lPartNum++;
         }
         
         // The logged count includes the part number that failed. For parts 1 to 3 it reports 1 to
         // 3, because lPartNum stops at 4.
         Util_Logger.info(logger, "Successfully concatenated fields 1 to " + (lPartNum - 1) + " for column " + lBaseColumn);
      }
      catch (Exception ex)
      {
         Util_Logger.error(logger, "Error processing data transform for column " + pColumnIndex + ": " + ex.getMessage(), ex);
      }
      
      return (lResult.toString());
   }

}
