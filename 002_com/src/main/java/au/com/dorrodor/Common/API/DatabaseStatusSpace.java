package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Database.DbSpaceStats;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * *****************************************************************************
 * Internal POJO used to expose database tablespace status data to the web API
 * *
 * *
 *****************************************************************************
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are accessed by JSON serialisation")
class DatabaseStatusSpace {

    /**
     * Stays null until the status endpoint assigns the handler's space usage; nothing here creates
     * an empty list.
     */
    public List<DbSpaceStats> Tablespaces;
}
