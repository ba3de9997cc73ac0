package au.com.dorrodor.Common.API;

/**
 * *****************************************************************************
 * Internal POJO used to expose database server status data to the web API *
 * *
 *****************************************************************************
 */
class DatabaseStatus {

    /**
     * Created by the constructor, so serialisation always has a Space object to write even when
     * its tablespace list is left unset.
     */
    public DatabaseStatusSpace Space;

    /**
     * ********************************************************************* Build
     * a new instance *
     *********************************************************************
     */
    public DatabaseStatus() {
        Space = new DatabaseStatusSpace();
    }
}
