/*
 * Captures what AckFileWriter.main prints when given no arguments and checks its two lines: first
 * the sample text as is, then the same text with &, <, >, double quote and apostrophe turned into
 * XML entities.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AckFileWriterTest
{
  /** The tool prints its sample text before and after escaping it for XML */
  @Test
  void mainEscapesXmlSpecialCharacters()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try
    {
      AckFileWriter.main(new String[0]);
    }
    finally
    {
      // Restored in finally so that a failing main does not leave later tests writing into the
      // buffer.
      System.setOut(out);
    }
    assertEquals("&This < > is the ''mes>sage\" & ok?\n&amp;This &lt; &gt; is the &apos;&apos;mes&gt;sage&quot; &amp; ok?\n",
        buf.toString().replace("\r\n", "\n"));
  }
}
