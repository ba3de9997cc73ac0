/*
 * Holds single shared references to the manifest, reconciliation and subscription threads, which
 * are registered through the setters. It forwards recovery operations to those threads. Every
 * forwarding method first checks that its thread is set. If it is not, the call does nothing, or
 * returns null or 0.
 */
package au.com.dranedex.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrRecoveryManager {
	private static Logger logger = LoggerFactory.getLogger(pdrRecoveryManager.class);
	private int itsProcessIntervalSecs;
	private pdrManifestThread itsManifestThread;
	private pdrReconciliationThread itsReconciliationThread;
	private pdrSubscriptionThread itsSubscriptionThread;

	private pdrRecoveryManager() {
	}

	public pdrManifestThread getManifestThread() {
		return itsManifestThread;
	}

	public void setManifestThread(pdrManifestThread theManifestThread) {
		itsManifestThread = theManifestThread;
	}

	public pdrReconciliationThread getReconciliationThread() {
		return itsReconciliationThread;
	}

	public void setReconciliationThread(pdrReconciliationThread theReconcilationThread) {
		itsReconciliationThread = theReconcilationThread;
		// Derived as five less than the reconciliation thread's interval, so an interval of 600
		// gives 595.
		itsProcessIntervalSecs = itsReconciliationThread.getProcessinterval() - 5;
	}

	public void setSubscriptionThread(pdrSubscriptionThread theSubscriptionThread) {
		itsSubscriptionThread= theSubscriptionThread;
	}

	/**
	 * The holder class creates the instance only when getInstance first touches it, and JVM class
	 * initialisation makes that creation happen once.
	 */
	private static class SingletonHolder {
		private static pdrRecoveryManager instance = new pdrRecoveryManager();
	}

	public static pdrRecoveryManager getInstance() {
		return SingletonHolder.instance;
	}

	public Date getReconciledPointInTime(String theMarket) {
		Date myRetVal = null;
		if (itsManifestThread != null) {
			myRetVal = itsManifestThread.getReconciledPointInTime(theMarket);
		}
		return myRetVal;
	}

	public void resetReconciliationPointInTime(String theMarket, Date theDate) {
		if (itsManifestThread != null) {
			itsManifestThread.resetReconciliationPointInTime(theMarket, theDate);
		}
	}

	/**
	 * Does the same as runReconciliation, but also logs that the trigger was set.
	 */
	public void forceReconciliation() {
		if (itsReconciliationThread != null) {
			itsReconciliationThread.setReadyToRun();
			Util_Logger.info(logger, "Updated trigger to perform reconciliation");
		}
	}

	public void runReconciliation() {
		if (itsReconciliationThread != null) {
			itsReconciliationThread.setReadyToRun();
		}
	}

	public void setConfigDump(boolean theFlag){
		if (itsSubscriptionThread != null) {
			itsSubscriptionThread.setConfigDump(theFlag);
		}
	}

	/**
	 * Returns the count given by the reconciliation thread, or 0 when none is registered.
	 */
	public int reRequestReports(Date theStartDate, Date theEndDate, String theMarket, String theReportTypes) {
		int myRetVal = 0;
		if (itsReconciliationThread != null) {
			myRetVal = itsReconciliationThread.addReRequestsFromAuditLog(theStartDate, theEndDate, theMarket, theReportTypes);
		}
		return myRetVal;
	}

	public int retryAbandonedReports(Date theStartDate, Date theEndDate, String theMarket) {
		int myRetVal = 0;
		if (itsReconciliationThread != null) {
			myRetVal = itsReconciliationThread.retryAbandonedReports(theStartDate, theEndDate, theMarket);
		}
		return myRetVal;
	}

	public int getArchiveRequestLimit() {
		int myRetVal = 0;
		if (itsReconciliationThread != null) {
			myRetVal = itsReconciliationThread.getArchiveRequestAEMOMaxRequests();
		}
		return myRetVal;
	}

}
