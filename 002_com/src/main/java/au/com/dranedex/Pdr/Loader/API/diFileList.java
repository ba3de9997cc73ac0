/*
 * Holds diFile entries in a field named reports, starting empty.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class diFileList
{
    public List<diFile> reports = new ArrayList<diFile>();
}
