/*
 * Holds one field's name and its column span; zero means one column.
 */
package au.com.dranedex.Pdr.Loader.Processor;

class mdffGenericField {
	public String name;
	public int collectionSize;
	
	public mdffGenericField(String name) {
		super();
		this.name = name;
	}

}
