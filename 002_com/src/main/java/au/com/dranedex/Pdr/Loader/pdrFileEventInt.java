/*
 * Abstract callbacks for a file, identified by id, name and type, that starts, succeeds with a
 * line count or fails with an error.
 */
package au.com.dranedex.Pdr.Loader;

public abstract class pdrFileEventInt {
    public abstract void fileProcessStart(long id, String fileName, String type);
    public abstract void fileProcessSuccess(long id, String fileName, String type, int nbLines);
    public abstract void fileProcessFailed(long id, String fileName, String type, String error);
}
