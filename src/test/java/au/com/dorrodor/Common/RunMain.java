package au.com.dorrodor.Common;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main class in its own JVM (for commands that end with System.exit), with
 * the test classpath behind the given folders.
 */
public final class RunMain
{
  public final int exitCode;
  public final String output;

  private RunMain(int theExitCode, String theOutput)
  {
    exitCode = theExitCode;
    output = theOutput;
  }

  public static RunMain run(List<String> theClasspathFirst, String theMainClass, String... theArgs) throws Exception
  {
    return run(null, theClasspathFirst, theMainClass, theArgs);
  }

  /** The same in the working directory theDir (null: this one) */
  public static RunMain run(File theDir, List<String> theClasspathFirst, String theMainClass, String... theArgs) throws Exception
  {
    List<String> cp = new ArrayList<>(theClasspathFirst);
    cp.add(System.getProperty("java.class.path"));
    List<String> cmd = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
        "-cp", String.join(File.pathSeparator, cp), theMainClass));
    cmd.addAll(Arrays.asList(theArgs));
    Process p = new ProcessBuilder(cmd).directory(theDir).redirectErrorStream(true).start();
    byte[] out = p.getInputStream().readAllBytes();
    if (!p.waitFor(120, TimeUnit.SECONDS))
      p.destroyForcibly();
    return new RunMain(p.exitValue(), new String(out, StandardCharsets.UTF_8));
  }
}
