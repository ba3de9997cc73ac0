/*
 * Fixes this record's six field names, in parseData's column order.
 */
package au.com.dranedex.Pdr.Loader.Processor;

class mdff400 extends mdffGenericObject  {

	public mdff400() {
		super("RecordIndicator,StartInterval,EndInterval,QualityMethod,ReasonCode,ReasonDescription");
	}

}
