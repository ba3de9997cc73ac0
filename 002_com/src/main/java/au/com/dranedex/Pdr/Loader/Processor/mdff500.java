/*
 * Fixes this record's five field names, in parseData's column order.
 */
package au.com.dranedex.Pdr.Loader.Processor;

class mdff500 extends mdffGenericObject  {

	public mdff500() {
		super("RecordIndicator,TransCode,RetServiceOrder,ReadDateTime,IndexRead");
	}

}
