/*
 * Checks how FileMaskSpecification combines include and exclude masks. The default mode accepts a
 * name when an include mask matches, even if an exclude also matches. The and mode needs the
 * include to match and the exclude not to. Blank or missing masks do not reject a name. A single
 * include with no excludes is exposed as a directory-listing mask.
 */
package au.com.dorrodor.Common.Files;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FileMaskSpecificationTest
{
  private FileMaskSpecification spec(String theInclude, String theExclude, String theMode) throws Exception
  {
    FileMaskSpecification spec = new FileMaskSpecification();
    spec.setIncludeFileMask(theInclude);
    spec.setExcludeFileMask(theExclude);
    // Leaving the mode unset keeps the default, which the first assertions below show to be the
    // exclusive behaviour.
    if (theMode != null)
      spec.setFileMaskMode(theMode);
    return spec;
  }

  @Test
  void exclusiveLetsAnIncludeHitWinWhileAndNeedsBoth() throws Exception
  {
    FileMaskSpecification exclusive = spec("*.CSV", "*_TEST*", null);
    // a_test.csv matches *.CSV regardless of case, and that include hit outweighs the *_TEST*
    // exclude.
    assertTrue(exclusive.checkFileMask("a_test.csv"));
    assertFalse(exclusive.checkFileMask("a.zip"));

    FileMaskSpecification and = spec("*.csv", "*_test*", "and");
    // In and mode, A_TEST.CSV matches both masks, so the exclude rejects it.
    assertFalse(and.checkFileMask("A_TEST.CSV"));
    assertTrue(and.checkFileMask("A.CSV"));
  }

  @Test
  void blankEntriesAndMissingMasks() throws Exception
  {
    assertTrue(spec(null, null, null).checkFileMask("anything"));
    // a.txt matches neither *.csv nor *.zip but passes, so the empty entry between the commas lets
    // it through.
    assertTrue(spec("*.csv,,*.zip", null, null).checkFileMask("a.txt"));
    assertTrue(spec(null, ",", null).checkFileMask("a.zip"));
    assertTrue(spec(",", null, null).checkFileMask("a.zip"));
    assertFalse(spec(null, "*.zip", null).checkFileMask("a.zip"));
    // OR is not an accepted mode, and setting it throws.
    assertThrows(Exception.class, () -> spec("*", null, "OR"));
  }

  @Test
  void aSingleIncludeWithoutExcludesIsPassedToTheListing() throws Exception
  {
    assertEquals("*.csv", spec("*.csv", null, null).getDirectoryListFileMask());
    // Two includes, or an include with an exclude, cannot be handed to a listing as one mask, so
    // the result is null.
    assertNull(spec("*.csv,*.zip", null, null).getDirectoryListFileMask());
    assertNull(spec("*.csv", "*_x*", null).getDirectoryListFileMask());
  }
}
