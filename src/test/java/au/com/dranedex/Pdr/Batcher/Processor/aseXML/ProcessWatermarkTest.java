/*
 * Drives a ProcessWatermark through inbox and outbox flow control. canSendFile and canReceiveFile
 * each add one to their count when they allow a file, refuse once the count reaches the high mark,
 * and allow again only after the count, set from outside, drops below the low mark.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ProcessWatermarkTest
{
  /** Flow control closes at the high mark and opens again only below the low mark */
  @Test
  void holdsFilesBackFromHighMarkUntilBelowLowMark()
  {
    ProcessWatermark w = new ProcessWatermark();
    w.setInboxHighMark(3);
    w.setInboxLowMark(2);
    w.setOutboxHighMark(2);
    w.setOutboxLowMark(1);

    // Inbox trace: the count goes from 1 to 2 and from 2 to 3 on the two allowed calls, then the
    // third call meets the high mark of 3, refuses, and clearing begins.
    w.setAEMOInboxFileCount(1);
    assertTrue(w.canSendFile());
    assertTrue(w.canSendFile());
    assertEquals(3, w.getAEMOInboxFileCount());
    assertFalse(w.canSendFile());
    assertTrue(w.getAEMOInboxIsClearing());
    w.setAEMOInboxFileCount(2);
    assertFalse(w.canSendFile(), "between the marks it stays closed");
    // The count of 1 is below the low mark of 2, so clearing ends; the earlier count of 2 only
    // equalled the mark and kept sending closed.
    w.setAEMOInboxFileCount(1);
    assertFalse(w.getAEMOInboxIsClearing());
    assertTrue(w.canSendFile());

    w.setParticipantOutboxFileCount(1);
    assertTrue(w.canReceiveFile());
    assertFalse(w.canReceiveFile());
    w.setParticipantOutboxFileCount(1);
    assertFalse(w.canReceiveFile());
    w.setParticipantOutboxFileCount(0);
    assertTrue(w.canReceiveFile());
    assertEquals(1, w.getParticipantOutboxFileCount());
  }
}
