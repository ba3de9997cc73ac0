/*
 * Holds the test alert's cron schedule and message text; XStream maps it to the element Alert.
 */
package au.com.dorrodor.Common.Alerting;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias ("Alert")
public class AlertConfig {

	public String CronJobSchedule;
	public String TestMessageText;
	
}
