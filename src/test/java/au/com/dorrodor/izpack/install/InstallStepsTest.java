/*
 * Runs the installer's file editing steps on temporary files: XML nodes set or removed by XPath,
 * named properties merged from one file into another, and single properties set.
 */
package au.com.dorrodor.izpack.install;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstallStepsTest
{
  @TempDir
  Path dir;

  @Test
  void xmlFileUpdaterSetsAndRemovesNodes() throws Exception
  {
    Path xml = dir.resolve("app.xml");
    Files.writeString(xml, "<Config><Root>C:/old</Root><WebServer ssl=\"true\"><Port>8080</Port></WebServer><Old>x</Old></Config>");
    // Arguments are the file, then XPath and value pairs; the value is trimmed, backslashes become
    // forward slashes, and an empty value removes the element or attribute.
    xmlFileUpdater.main(new String[] {xml.toString(), "/Config/WebServer/Port/text()", " 9090 ",
                                      "/Config/Root/text()", "C:\\app\\data", "/Config/Old", "", "/Config/WebServer/@ssl", ""});
    String out = Files.readString(xml);
    assertTrue(out.contains("<Port>9090</Port>"), out);
    assertTrue(out.contains("<Root>C:/app/data</Root>"), out);
    assertFalse(out.contains("<Old>"), out);
    assertFalse(out.contains("ssl="), out);
  }

  @Test
  void propertiesFileMergeCopiesNamedPropertiesAndUpdaterSetsPairs() throws Exception
  {
    Path to = dir.resolve("to.properties");
    Path from = dir.resolve("from.properties");
    Files.write(to, List.of("# target", "db_user=root", "web_server_port=8080"));
    Files.write(from, List.of("db_user=pdr", "db_url=jdbc:mariadb://localhost/pdr", "other=1"));

    propertiesFileMerge.main(new String[] {to.toString(), from.toString(), "db_user", "db_url", "absent"});
    // Existing keys are replaced in place and comments kept, new keys are appended, and names
    // absent from the source, or not named, are left out.
    assertEquals(List.of("# target", "db_user=pdr", "web_server_port=8080", "db_url=jdbc:mariadb://localhost/pdr"),
                 Files.readAllLines(to));

    propertiesFileUpdater.main(new String[] {to.toString(), "web_server_port", "9191"});
    assertTrue(Files.readAllLines(to).contains("web_server_port=9191"));
    // A missing target file makes run return false.
    assertFalse(new propertiesFileUpdater().run(null, new String[] {dir.resolve("missing.properties").toString(), "a", "b"}));
  }
}
