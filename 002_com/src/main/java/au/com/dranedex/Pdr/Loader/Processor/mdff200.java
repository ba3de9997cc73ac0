/*
 * Fixes this record's ten field names, in the column order parseData reads.
 */
package au.com.dranedex.Pdr.Loader.Processor;

class mdff200 extends mdffGenericObject  {

	public mdff200() {
		super("RecordIndicator,NMI,NMIConfiguration,RegisterID,NMISuffix,MDMDataStreamIdentifier,MeterSerialNumber,UOM,IntervalLength,NextScheduledReadDate");
	}

}
