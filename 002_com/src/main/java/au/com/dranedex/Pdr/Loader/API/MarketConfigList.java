/*
 * Wraps the market status list serialised by the market endpoint.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class MarketConfigList {
	List<MarketStatus> Markets = new ArrayList<MarketStatus>();
}
