/*
 * Cache entry: file path, its modification time when read, and content bytes.
 */
package au.com.dorrodor.Common.Web;

class WebServerCacheObject {
	public String Filename;
	public long Timestamp;
	public byte[] Data;
}
