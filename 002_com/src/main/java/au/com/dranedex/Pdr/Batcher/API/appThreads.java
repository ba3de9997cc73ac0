package au.com.dranedex.Pdr.Batcher.API;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON wrapper holding the list of batcher threads.
 */
class appThreads
{
    /**
     * Starts empty rather than null when no threads are added.
     */
    public List<appThread> threads = new ArrayList<appThread>();
}
