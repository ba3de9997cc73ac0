/*
 * Holds the timing figures for one data-interchange file, or for a group of files summarised
 * together, and XStream serialises it under the element name performance. Every field has a plain
 * getter and setter, except that setting the interval end date also derives the hour of day and
 * the weekday. Stage durations are Doubles counted in seconds, so a reader can leave one null when
 * a timestamp is missing.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Calendar;
import java.util.Date;

@XStreamAlias("performance")
public class dataInterchangePerformanceRec {
	private String DataSource;
	private String FileId;
	/**
	 * Number of source rows behind this record: 1 for a single file, more for a group. Readers set
	 * Filename and FileExtension only when it is 1.
	 */
	private int NoRecords;
	private String Filename;
	private String FileExtension;
	private Date IntervalStartDate;
	private Date IntervalEndDate;
	private Double AemoCreateSeconds;
	private Double AemoDistributeSeconds;
	private Double BatcherStartSeconds;
	private Double BatcherEndSeconds;
	private Double LoaderStartSeconds;
	private Double LoaderEndSeconds;
	/**
	 * Total elapsed seconds. A reader either measures it directly or adds up the stage durations.
	 */
	private Double End2EndSeconds;
	private Double End2EndSLA;
	/**
	 * HourOfDay and DayOfWeek are filled only by setIntervalEndDate and have no setters of their
	 * own.
	 */
	private Integer HourOfDay;
	private String DayOfWeek;
	private Integer FileSize;
	private Integer DatabaseRows;

	public String getDataSource() {
		return this.DataSource;
	}

	public void setDataSource(String val) {
		this.DataSource = val;
	}

	public String getFileId() {
		return this.FileId;
	}

	public void setFileId(String val) {
		this.FileId = val;
	}

	public int getNoRecords() {
		return this.NoRecords;
	}

	public void setNoRecords(int val) {
		this.NoRecords = val;
	}

	public String getFilename() {
		return this.Filename;
	}

	public void setFilename(String val) {
		this.Filename = val;
	}

	public String getFileExtension() {
		return this.FileExtension;
	}

	public void setFileExtension(String val) {
		this.FileExtension = val;
	}

	public Date getIntervalStartDate() {
		return this.IntervalStartDate;
	}

	public void setIntervalStartDate(Date val) {
		this.IntervalStartDate = val;
	}

	public Date getIntervalEndDate() {
		return this.IntervalEndDate;
	}

	public void setIntervalEndDate(Date val) {
		this.IntervalEndDate = val;

		// Passing null leaves any earlier hour and weekday in place, because both are recalculated
		// only for a non-null date.
		if (this.IntervalEndDate != null) {
			// One second is taken off first, so an interval ending exactly on the hour counts
			// toward the hour before it. For example, 10:00:00 becomes 09:59:59, giving HourOfDay
			// 9. An end at midnight moves the weekday back to the previous day.
			Date rep = Util.dateOffset(val, -1, Calendar.SECOND);

			this.HourOfDay = Integer.parseInt(Util.dateToStr(rep, "HH"));
			this.DayOfWeek = Util.dateToStr(rep, "E");
		}
	}

	public Double getBatcherStartSeconds() {
		return this.BatcherStartSeconds;
	}

	public void setBatcherStartSeconds(Double val) {
		this.BatcherStartSeconds = val;
	}

	public Double getBatcherEndSeconds() {
		return this.BatcherEndSeconds;
	}

	public void setBatcherEndSeconds(Double val) {
		this.BatcherEndSeconds = val;
	}

	public Double getLoaderStartSeconds() {
		return this.LoaderStartSeconds;
	}

	public void setLoaderStartSeconds(Double val) {
		this.LoaderStartSeconds = val;
	}

	public Double getLoaderEndSeconds() {
		return this.LoaderEndSeconds;
	}

	public void setLoaderEndSeconds(Double val) {
		this.LoaderEndSeconds = val;
	}

	public Double getAemoCreateSeconds() {
		return this.AemoCreateSeconds;
	}

	public void setAemoCreateSeconds(Double val) {
		this.AemoCreateSeconds = val;
	}

	public Double getAemoDistributeSeconds() {
		return this.AemoDistributeSeconds;
	}

	public void setAemoDistributeSeconds(Double val) {
		this.AemoDistributeSeconds = val;
	}

	public Double getEnd2EndSeconds() {
		return this.End2EndSeconds;
	}

	public void setEnd2EndSeconds(Double val) {
		this.End2EndSeconds = val;
	}

	public Double getEnd2EndSLA() {
		return this.End2EndSLA;
	}

	public void setEnd2EndSLA(Double val) {
		this.End2EndSLA = val;
	}

	public void setFileSize(Integer val) {
		this.FileSize = val;
	}

	public Integer getFileSize() {
		return this.FileSize;
	}

	public void setDatabaseRows(Integer val) {
		this.DatabaseRows = val;
	}

	public Integer getDatabaseRows() {
		return this.DatabaseRows;
	}
}
