/*
 * Wraps a list of appThread entries, which the constructor creates empty.
 */
package au.com.dranedex.Pdr.Monitor.API;

import java.util.ArrayList;
import java.util.List;

class appThreads {
	List<appThread> threads;

	public appThreads() {
		threads = new ArrayList<appThread>();
	}
}
