/*
 * Builds six back-to-back time buckets ending now (today, yesterday, previous week, previous
 * month, previous year and historical) and files each error detail record into the bucket that
 * holds its modified time. Each bucket's end is the previous bucket's start, so the constructor
 * must build them in this order, and its index lookups such as get(3) depend on that order.
 * addDetailRec then hands the record to the matching errorFileSummaryRec, which keeps a tally per
 * FileId.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dorrodor.Common.Java.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

class errorFileSummary {
    /**
     * Ordered newest first; the constructor reads back indexes 0 to 4 to chain each bucket's
     * bounds.
     */
    public List<errorFileSummaryRec> FailedLoads;
    public errorFileSummary() {
        FailedLoads = new ArrayList<>();
        Date dt;

        // Today
        errorFileSummaryRec act;
        dt = new Date();
        act = new errorFileSummaryRec();
        act.FromDateTime = Util.dateTruncateTime(dt);
        act.ToDateTime = dt;
        act.Description = "Today";
        FailedLoads.add(act);

        // Yesterday
        act = new errorFileSummaryRec();
        act.ToDateTime = FailedLoads.get(0).FromDateTime;
        act.FromDateTime = Util.dateOffset(act.ToDateTime,-1,Calendar.DAY_OF_MONTH);
        act.Description = "Yesterday";
        FailedLoads.add(act);

        // Prev. 7 days
        act = new errorFileSummaryRec();
        act.ToDateTime = FailedLoads.get(1).FromDateTime;
        // Starts seven days before today's start, and yesterday already covers the first of those
        // days, so this bucket spans the six days before yesterday.
        act.FromDateTime = Util.dateOffset(FailedLoads.get(0).FromDateTime,-7,Calendar.DAY_OF_MONTH);
        act.Description = "Previous Week";
        FailedLoads.add(act);

        // Previous Month
        act = new errorFileSummaryRec();
        act.ToDateTime = FailedLoads.get(2).FromDateTime;
        // Runs from the 1st of the month that holds the week's start up to that start; if the week
        // starts on the 1st, both bounds are equal and the bucket stays empty.
        act.FromDateTime = startOfMonth(act.ToDateTime);
        act.Description = "Previous Month";
        FailedLoads.add(act);

        // Previous Year
        act = new errorFileSummaryRec();
        act.ToDateTime = FailedLoads.get(3).FromDateTime;
        act.FromDateTime = startOfYear(act.ToDateTime);
        act.Description = "Previous Year";
        FailedLoads.add(act);

        // Historical
        act = new errorFileSummaryRec();
        act.ToDateTime = FailedLoads.get(4).FromDateTime;
        act.FromDateTime = startOfTime(act.ToDateTime);
        act.Description = "Historical";
        FailedLoads.add(act);
    }

    public void addDetailRec(errorFileDetailRec detailRec) {
        for(errorFileSummaryRec act:FailedLoads) {
            // Bounds are half-open (from inclusive, to exclusive), so a time equal to a boundary
            // lands in the newer bucket; times at or after now, or before the historical start, go
            // into no bucket.
            if(!detailRec.ModifiedDateTime.before(act.FromDateTime)) {
                if(detailRec.ModifiedDateTime.before(act.ToDateTime)) {
                    act.addDetailRec(detailRec);
                    break;
                }
            }
        }
    }

    /**
     * Calendar.set changes only the named fields, so dt's time of day is kept.
     */
    private Date startOfMonth(Date dt) {
        Calendar act = Calendar.getInstance(TimeZone.getDefault());
        act.setTime(dt);
        act.set(Calendar.DAY_OF_MONTH, 1);
        return act.getTime();
    }

    private Date startOfYear(Date dt) {
        Calendar act = Calendar.getInstance(TimeZone.getDefault());
        act.setTime(dt);
        act.set(Calendar.DAY_OF_MONTH, 1);
        act.set(Calendar.MONTH, 0);
        return act.getTime();
    }

    /**
     * Fixed lower bound of 1 January 2000, keeping dt's time of day.
     */
    private Date startOfTime(Date dt) {
        Calendar act = Calendar.getInstance(TimeZone.getDefault());
        act.setTime(dt);
        act.set(Calendar.DAY_OF_MONTH, 1);
        act.set(Calendar.MONTH, 0);
        act.set(Calendar.YEAR,2000);

        return act.getTime();

    }
}
