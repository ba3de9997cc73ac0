package au.com.dranedex.Pdr.Loader.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * One market of PDR_MARKET_CONFIG, serialised by XStream as "Market". The heartbeat is the time
 * data of the market was last received, worked out from the audit rows when the configuration
 * is loaded.
 */
@XStreamAlias("Market")
public class pdrMarketConfig
{
	/**
	 * The XML element is MarketID, while the database column is MARKET.
	 */
	@XStreamAlias("MarketID")
	private String Market;
	/**
	 * Minutes without data before the market's feed counts as dormant; null uses the loader's
	 * default.
	 */
	private Integer DataFeedTimeout;
	/**
	 * Not stored in the XML file; it comes from the database when the configuration is loaded.
	 */
	@XStreamOmitField
	private Date HeartbeatDateTime;

	public String getMarket() {
		return Market;
	}

	public Integer getDataFeedTimeout() {
		return DataFeedTimeout;
	}

	/**
	 * Never null: a market that has received no data yet reports the start of the epoch.
	 */
	public Date getHeartbeatDateTime() {
		return HeartbeatDateTime==null ? new Date(0) : HeartbeatDateTime;
	}

	public void setHeartbeatDateTime(Date theHeartbeatDateTime) {
		HeartbeatDateTime = theHeartbeatDateTime;
	}

	public void loadProperties(ResultSet resultSet) throws SQLException {
		Market = resultSet.getString("MARKET");
		int timeout = resultSet.getInt("DATA_FEED_TIMEOUT");
		// getInt gives 0 for SQL NULL. wasNull keeps a missing timeout as null, meaning the
		// loader's default, rather than zero minutes.
		DataFeedTimeout = resultSet.wasNull() ? null : timeout;
		HeartbeatDateTime = resultSet.getTimestamp("HEARTBEAT_DATETIME");
	}
}
