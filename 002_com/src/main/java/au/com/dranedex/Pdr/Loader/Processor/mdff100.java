/*
 * Fixes this record's five field names in parseData's column order.
 */
package au.com.dranedex.Pdr.Loader.Processor;

class mdff100 extends mdffGenericObject  {

	public mdff100() {
		super("RecordIndicator,VersionHeader,DateTime,FromParticipant,ToParticipant");
	}

}
