/*
 * Simple holder pairing an identifier string with a name.
 */
package au.com.dranedex.Pdr.Loader.API;

class diFile
{
    public String Id;
    public String Name;
}
