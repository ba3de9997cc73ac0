/*
 * Plain holder that pairs a numeric thread id with its name.
 */
package au.com.dranedex.Pdr.Monitor.API;

class appThread {
	public int Id;
	public String Name;
}
