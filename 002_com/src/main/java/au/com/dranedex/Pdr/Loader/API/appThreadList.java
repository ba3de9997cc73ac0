/*
 * Wrapper holding appThread entries; the list starts empty, never null.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class appThreadList
{
    public List<appThread> threads = new ArrayList<appThread>();
}
