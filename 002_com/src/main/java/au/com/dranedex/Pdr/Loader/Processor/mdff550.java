/*
 * Fixes this record's five field names, in parseData's column order.
 */
package au.com.dranedex.Pdr.Loader.Processor;

class mdff550 extends mdffGenericObject  {

	public mdff550() {
		super("RecordIndicator,PreviousTransCode,PreviousRetServiceOrder,CurrentTransCode,CurrentRetServiceOrder");
	}

}
