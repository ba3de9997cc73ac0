package au.com.dranedex.Pdr.Batcher.API;

/**
 * JSON entry for one batcher thread.
 */
class appThread
{
    /**
     * Until set, Id reads 0 and the strings read null.
     */
    public int Id;
    public String Name;
    public String Description;
    public String Mode;
}
