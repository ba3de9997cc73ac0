/*
 * Keeps one process-wide registry of loader threads keyed by thread id. The holder class creates
 * it lazily on the first getInstance call. Registering an id again replaces the earlier thread,
 * and looking up an unknown id throws.
 */
package au.com.dranedex.Pdr.Loader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderThreadManager {
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderThreadManager.class);

	private Map<Integer, pdrLoaderThread> itsSources = new HashMap<Integer, pdrLoaderThread>();

	private pdrLoaderThreadManager() {
	}

	// implements lazy loaded singleton holding pattern
	private static class SingletonHolder {
		private static pdrLoaderThreadManager instance = new pdrLoaderThreadManager();
	}

	public static pdrLoaderThreadManager getInstance() {
		return SingletonHolder.instance;
	}

	public void registerHandler(pdrLoaderThread eventObj) {
		itsSources.put(eventObj.getId(), eventObj);
	}

	public pdrLoaderThread getHandler(int id) throws Exception {
		pdrLoaderThread lt = itsSources.get(id);

		if (lt == null)
			throw new Exception("Invalid pdrLoader handler ID " + id);
		else
			return lt;
	}

	/**
	 * Returns the map's live values view, not a copy.
	 */
	public Collection<pdrLoaderThread> getHandlers() {
		return itsSources.values();
	}
}
