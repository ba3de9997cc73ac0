/*
 * Market configuration plus the reconciliation point in time reported for it.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrMarketConfig;

import java.util.Date;

class MarketStatus extends pdrMarketConfig {
	public Date ReconciliationPointInTime;
}
