/*
 * One time bucket with its label and half-open bounds; addDetailRec groups the records it receives
 * by FileId.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class errorFileSummaryRec {
    public Date FromDateTime;
    public Date ToDateTime;
    public String Description;
    public List<errorFileSummaryGroupRec> FileIdGroup;
    public errorFileSummaryRec() {
        FileIdGroup = new ArrayList<>();
    }

    public void addDetailRec(errorFileDetailRec rec) {
        errorFileSummaryGroupRec grp = null;
        for(errorFileSummaryGroupRec tmp:FileIdGroup) {
            // FileId is matched case-insensitively, so "abc" and "ABC" share one group that keeps
            // the first-seen spelling.
            if(tmp.FileId.equalsIgnoreCase(rec.FileId)) {
                grp = tmp;
                break;
            }
        }
        // A new group starts with both dates set to this record's time, so the checks below leave
        // them unchanged and only the count rises, to 1.
        if(grp==null) {
            grp = new errorFileSummaryGroupRec();
            grp.FileId = rec.FileId;
            grp.MinDate = rec.ModifiedDateTime;
            grp.MaxDate = rec.ModifiedDateTime;
            FileIdGroup.add(grp);
        }
        grp.NoFiles += 1;
        if(rec.ModifiedDateTime.before(grp.MinDate)) {
            grp.MinDate = rec.ModifiedDateTime;
        }
        if(rec.ModifiedDateTime.after(grp.MaxDate)) {
            grp.MaxDate = rec.ModifiedDateTime;
        }
    }
}
