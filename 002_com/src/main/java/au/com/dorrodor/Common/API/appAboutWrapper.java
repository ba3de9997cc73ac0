package au.com.dorrodor.Common.API;

import java.util.Date;

/**
 * JSON wrapper of the /api/app/about response: {"App":{"Name":..,"Version":..,"StartDate":..,"Hostname":..}}
 */
class appAboutWrapper {

    /**
     * The application details
     */
    static class AppDetails {
        public String Name;
        public String Version;
        public Date StartDate;
        public String Hostname;
    }

    /**
     * Created with the wrapper, so its fields can be set straight away.
     */
    public AppDetails App = new AppDetails();
}
