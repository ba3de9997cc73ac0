/*
 * Returns a fixed JSON array of the transaction type names the loader accepts.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath(value = "/api/data_interchange/transaction_types")
public class WebAPIDataInterchangeTransactionTypes
{
    private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeTransactionTypes.class);

    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(MediaType.APPLICATION_JSON)
    public String getStatus() throws Exception
    {
        String json = null;

        // The list is built in a set order, and the JSON array keeps that order.
        List<String> items = new ArrayList<String>();
        items.add("INSERT");
        items.add("INSERT-UPDATE");
        items.add("UPDATE-INSERT");
        items.add("DELETE-INSERT");

        json = JsonUtilities.listToJson(items);
        
        return json;
    }
}
