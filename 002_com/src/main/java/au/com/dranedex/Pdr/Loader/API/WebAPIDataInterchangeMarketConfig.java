/*
 * Lists every configured market as JSON. Each market is copied into a MarketStatus through a JSON
 * round trip and given the reconciled point in time the recovery manager reports for it.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfig;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrMarketConfig;
import au.com.dranedex.Pdr.Loader.Recovery.pdrRecoveryManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/data_interchange/markets/config")
public class WebAPIDataInterchangeMarketConfig  {
	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeMarketConfig.class );
		
	@WebGET(Action=AuthorisationActionEnum.READ) 
	@WebContent(MediaType.APPLICATION_JSON)
	public String getStatus() throws Exception {
		String sResult = null;
		pdrConfigManager cfgMgr = pdrConfigManager.getInstance();
		pdrConfig cfg = cfgMgr.getConfig();
		MarketConfigList set = new MarketConfigList();
		MarketStatus market;
		for (pdrMarketConfig market_cfg:cfg.getMarketConfig().values()) {
			market = JsonUtilities.fromJson(JsonUtilities.toJson(market_cfg), MarketStatus.class);
			market.ReconciliationPointInTime = pdrRecoveryManager.getInstance().getReconciledPointInTime(market.getMarket());
			set.Markets.add(market);
		}
		// Markets are sorted by name so the output order does not depend on the configuration map.
		set.Markets.sort((a,b) -> a.getMarket().compareTo(b.getMarket()));
		sResult = JsonUtilities.toJson(set);
		return sResult;
	}

	
}
