/*
 * Supplies a computed column value holding the report id of the running loader task. The record's
 * values, column index and connection are not read.
 */
package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Returns the Report Id of the loader task being executed
 * 
 */
public class pdrFieldTxComputedReportId extends pdrFieldTxInt
{
   /** Logger for class */
   private static Logger logger = LoggerFactory.getLogger(pdrFieldTxComputedReportId.class);

   /**
    * 
    * {@inheritDoc}
    */
   @Override
   public void registerColumns(Connection connection, List<pdrReportRecordMapping> pColumns,
      String[] pdrColumns)
   {}

   /**
    * 
    * {@inheritDoc}
    */
   @Override
   public String getTransform(int pColumnIndex, String[] pValues, String pCalType,
      Connection connection, DbHandler dbHandler, pdrLoaderTask task) throws ApplicationException
   {
      // Concatenating with an empty string turns the id into text, so 42 becomes "42". With no try
      // block here, a null task throws a NullPointerException straight to the caller.
      return ("" + task.getPdrReportId());
   }
}
