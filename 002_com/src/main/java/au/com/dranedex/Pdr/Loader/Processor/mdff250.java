/*
 * Fixes this record's twenty-three field names, in the column order parseData reads.
 */
package au.com.dranedex.Pdr.Loader.Processor;

class mdff250 extends mdffGenericObject  {

	public mdff250() {
		// The pieces are joined into one list before splitting, so each piece must end with a
		// comma or two names would fuse.
		super("RecordIndicator,NMI,NMIConfiguration,RegisterID,NMISuffix,MDMDataStreamIdentifier,MeterSerialNumber,DirectionIndicator,"
					+ "PreviousRegisterRead,PreviousRegisterReadDateTime,PreviousQualityMethod,PreviousReasonCode,PreviousReasonDescription,"
					+ "CurrentRegisterRead,CurrentRegisterReadDateTime,CurrentQualityMethod,CurrentReasonCode,CurrentReasonDescription,"
					+ "Quantity,UOM,NextScheduledReadDate,UpdateDateTime,MSATSLoadDateTime");
	}

}
