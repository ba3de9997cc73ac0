package au.com.dranedex.Pdr.Batcher.Processor;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Holds the batcher threads by their id. The web API reads it from its own threads.
 */
public class pdrBatcherHandlerManager {

	/**
	 * A concurrent sorted map, so web API threads can read while handlers register, and values()
	 * iterates in ascending id order.
	 */
	private Map<Integer, pdrBatcherHandlerInt> itsHandlers = new ConcurrentSkipListMap<Integer, pdrBatcherHandlerInt>();

	private pdrBatcherHandlerManager() {
	}

	// implements lazy loaded singleton holding pattern
	private static class SingletonHolder {
		private static pdrBatcherHandlerManager instance = new pdrBatcherHandlerManager();
	}

	public static pdrBatcherHandlerManager getInstance() {
		return SingletonHolder.instance;
	}

	public void registerHandler(pdrBatcherHandlerInt theHandler) {
		// A second handler with the same id replaces the first.
		itsHandlers.put(theHandler.getId(), theHandler);
	}

	public boolean handlerExists(int theId) {
		return itsHandlers.containsKey(theId);
	}

	/**
	 * Unknown ids throw rather than return null.
	 */
	public pdrBatcherHandlerInt getHandler(int theId) throws Exception {
		pdrBatcherHandlerInt handler = itsHandlers.get(theId);
		if (handler == null)
			throw new Exception("Invalid pdrBatcher handler ID " + theId);
		return handler;
	}

	/**
	 * The handlers in order of their id.
	 */
	public Collection<pdrBatcherHandlerInt> getHandlers() {
		return itsHandlers.values();
	}
}
