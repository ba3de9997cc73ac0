/*
 * One table column's name, type, key flag, length and scale.
 */
package au.com.dranedex.Pdr.Loader.API;

class columnConfig
{
    public String Name;
    public boolean IsPrimaryKey;
    public String Type;
    public int Length;
    public int Scale;
}
