/*
 * Fixes this record's eight field names, in parseData's column order.
 */
package au.com.dranedex.Pdr.Loader.Processor;

class mdff300 extends mdffGenericObject  {

	public mdff300() {
		super("RecordIndicator,IntervalDate,IntervalValue,QualityMethod,ReasonCode,ReasonDescription,UpdateDateTime,MSATSLoadDateTime");
	}

}
