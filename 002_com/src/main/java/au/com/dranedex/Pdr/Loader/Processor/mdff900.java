/*
 * Declares one field, so parseData reads only the first column.
 */
package au.com.dranedex.Pdr.Loader.Processor;

class mdff900 extends mdffGenericObject  {

	public mdff900() {
		super("RecordIndicator");
	}

}
