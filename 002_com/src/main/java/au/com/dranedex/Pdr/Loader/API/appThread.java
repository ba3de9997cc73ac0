/*
 * Id and display name of one loader thread in the threads list.
 */
package au.com.dranedex.Pdr.Loader.API;

class appThread
{
    public int Id;
    public String Name;
}
