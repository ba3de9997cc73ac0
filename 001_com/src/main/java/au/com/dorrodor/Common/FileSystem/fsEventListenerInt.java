package au.com.dorrodor.Common.FileSystem;

public interface fsEventListenerInt
{
	// returns the id of the data source this listener belongs to
	public String getDataSourceId();
	// notifies the listener that a new file has arrived and processing should commence
	public void notifyNewFileEvent();
	// returns the id of the event source consumer
	public String getEventConsumerId();
	/**
	 * Whether the data source is driven by events.
	 */
	public boolean getDataSourceIsEventBased();
	/**
	 * Id of the event data source.
	 */
	public String getEventDataSource();
	/**
	 * Binding on the event data source.
	 */
	public String getEventDataSourceBinding();
}
