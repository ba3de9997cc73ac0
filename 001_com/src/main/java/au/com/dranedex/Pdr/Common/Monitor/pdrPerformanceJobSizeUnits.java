package au.com.dranedex.Pdr.Common.Monitor;

/**
 * Unit of pdrPerformanceRec.JobSize; stored by name in the monitor's JOB_SIZE_UNITS column.
 */
public enum pdrPerformanceJobSizeUnits
{
   /**
    * JOB_SIZE_UNITS stores the name, so renaming a constant changes what is stored.
    */
   ROWS,
   /** the size of a file the batcher moved */
   BYTES
}
