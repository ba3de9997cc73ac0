/*
 * Holds hysteresis flow control for two file queues, the AEMO inbox and the participant outbox.
 * Each queue has a count and a clearing flag. While the flag is clear, files pass until the count
 * reaches the high mark. The flag then stays set until the count drops below the low mark.
 * canSendFile and canReceiveFile check the state and reserve a slot by incrementing the count. The
 * setters overwrite the count with an observed value and reassess it. Methods that change state
 * are synchronized, and the volatile fields let the unsynchronized getters see the latest writes.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessWatermark implements Serializable {

	private static Logger logger = LoggerFactory.getLogger(ProcessWatermark.class);

	private int itsInboxHighMark;
	private int itsInboxLowMark;

	private int itsOutboxHighMark;
	private int itsOutboxLowMark;
	
	/**
	 * Each allowed send adds one; setAEMOInboxFileCount overwrites it with an observed total.
	 */
	private volatile int itsAEMOInboxFileCount = 0;
	/**
	 * True from the moment the high mark is reached until the count falls below the low mark.
	 */
	private volatile boolean itsAEMOInboxIsClearing = false;

	private volatile int itsParticipantOutboxFileCount = 0;
	private volatile boolean itsParticipantOutboxIsClearing = false;
	
	@SuppressFBWarnings(value= "UG_SYNC_SET_UNSYNC_GET", justification = "No requirement to synchronise get method")
	public Integer getAEMOInboxFileCount(){
		return itsAEMOInboxFileCount;
	}

	public boolean getAEMOInboxIsClearing(){
		return itsAEMOInboxIsClearing;
	}

	/**
	 * Reassesses with info logging, so both a state change and a continued wait after an external
	 * count update show at info level.
	 */
	public synchronized void setAEMOInboxFileCount(int theAEMOInboxFileCount){
		itsAEMOInboxFileCount = theAEMOInboxFileCount;
		assessAEMOInboxFlowControlState(true);
	}

	@SuppressFBWarnings(value= "UG_SYNC_SET_UNSYNC_GET", justification = "No requirement to synchronise get method")
	public Integer getParticipantOutboxFileCount(){
		return itsParticipantOutboxFileCount;
	}
	
	public synchronized void setParticipantOutboxFileCount(int theParticipantOutboxFileCount){
		itsParticipantOutboxFileCount = theParticipantOutboxFileCount;
		assessParticipantOutboxFlowControlState(true);
	}

	public boolean getParticipantOutboxIsClearing(){
		return itsParticipantOutboxIsClearing;
	}

	/**
	 * Returns true only when a file may proceed. With marks 30/5: at count 29 with the flag clear
	 * the result is true; at 30 the flag is set and the result is false; while clearing, a count
	 * of 5 is still false; at 4 the flag is cleared and the same call returns true.
	 */
	public synchronized boolean assessAEMOInboxFlowControlState(boolean theInfoLog) {
		boolean retVal = false;
		if(getAEMOInboxIsClearing()){
			if (getAEMOInboxFileCount() < getInboxLowMark()){
				itsAEMOInboxIsClearing = false; 
				retVal = true;
				Util_Logger.info(logger, "AEMO inbox file count ["+getAEMOInboxFileCount()+"] now within Inbox low mark limit ["+getInboxLowMark()+"], disabling flow control");
			} else {
				String message = "Waiting for AEMO inbox file count ["+getAEMOInboxFileCount()+"] to fall below Inbox low mark limit ["+getInboxLowMark()+"]"; 
				if(theInfoLog){
					Util_Logger.info(logger, message);					
				} else {
					Util_Logger.debug(logger, message);
				}
			}
		} else if (getAEMOInboxFileCount() < getInboxHighMark()){
			retVal = true;
		} else { 
			itsAEMOInboxIsClearing = true;
			Util_Logger.info(logger, "AEMO inbox file count ["+getAEMOInboxFileCount()+"] now at Inbox high mark limit ["+getInboxHighMark()+"], enabling flow control");
		}

		return retVal;
	}

	
    @SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification = "Method is synchronized, so only one thread increments this.itsAEMOInboxFileCount at a time")
	public synchronized boolean canSendFile(){
		boolean retVal = assessAEMOInboxFlowControlState(false);
		if (retVal) {
			itsAEMOInboxFileCount++;
		}
		return retVal;
	}

	/**
	 * Follows the same hysteresis rule as the inbox method, using the outbox marks, which default
	 * to 500/100.
	 */
	public synchronized boolean assessParticipantOutboxFlowControlState(boolean theInfoLog) {
		boolean retVal = false;
		if(getParticipantOutboxIsClearing()){
			if (getParticipantOutboxFileCount() < getOutboxLowMark()){
				itsParticipantOutboxIsClearing = false; 
				retVal = true;
				Util_Logger.info(logger, "Participant outbox file count ["+getParticipantOutboxFileCount()+"] now within Outbox low mark limit ["+getOutboxLowMark()+"], disabling flow control");
			} else {
				String message = "Waiting for participant outbox file count ["+getParticipantOutboxFileCount()+"] to fall below Outbox low mark limit ["+getOutboxLowMark()+"]"; 
				if(theInfoLog){
					Util_Logger.info(logger, message);					
				} else {
					Util_Logger.debug(logger, message);
				}
			}
		} else if (getParticipantOutboxFileCount() < getOutboxHighMark()){
				retVal = true;
		} else { 
			itsParticipantOutboxIsClearing = true;
			Util_Logger.info(logger, "Participant outbox file count ["+getParticipantOutboxFileCount()+"] now at Outbox high mark limit ["+getOutboxHighMark()+"], enabling flow control");
		}

		return retVal;
	}

    @SuppressFBWarnings(value = "VO_VOLATILE_INCREMENT", justification = "Method is synchronized, so only one thread increments this.itsParticipantOutboxFileCount at a time")
	public synchronized boolean canReceiveFile(){
		boolean retVal = assessParticipantOutboxFlowControlState(false);
		if (retVal) {
			itsParticipantOutboxFileCount++;
		}
		return retVal;
	}

	public int getInboxHighMark() {
		return itsInboxHighMark;
	}

	public void setInboxHighMark(int theInboxHighMark) {
		this.itsInboxHighMark = theInboxHighMark;
	}

	public int getInboxLowMark() {
		return itsInboxLowMark;
	}

	public void setInboxLowMark(int theInboxLowMark) {
		this.itsInboxLowMark = theInboxLowMark;
	}

	public int getOutboxHighMark() {
		return itsOutboxHighMark;
	}

	public void setOutboxHighMark(int theOutboxHighMark) {
		this.itsOutboxHighMark = theOutboxHighMark;
	}

	public int getOutboxLowMark() {
		return itsOutboxLowMark;
	}

	public void setOutboxLowMark(int theOutboxLowMark) {
		this.itsOutboxLowMark = theOutboxLowMark;
	}
}
