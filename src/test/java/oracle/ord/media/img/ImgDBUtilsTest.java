/*
 * Checks two static helpers of ImgDBUtils: one builds a Locale from NLS system properties, and one
 * scans jars and prints the classes it expected to be ncomped. Both tests change JVM-wide state
 * (system properties, System.out and System.err) and restore it in a finally block, so tests that
 * run later see the original values.
 */
package oracle.ord.media.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class ImgDBUtilsTest
{
  /** The session's NLS_LANGUAGE and NLS_TERRITORY become the locale. */
  @Test
  public void localeFromSessionSettings() throws Exception
  {
    // These are JVM system properties, so they leak to every later test unless they are cleared
    // below.
    System.setProperty("NLS_LANGUAGE", "GERMAN");
    System.setProperty("NLS_TERRITORY", "GERMANY");
    try
    {
      assertEquals(Locale.GERMANY, ImgDBUtils.GetLocaleFromNLS());
    }
    finally
    {
      System.clearProperty("NLS_LANGUAGE");
      System.clearProperty("NLS_TERRITORY");
    }
  }

  /**
   * A class with code is reported; one in an excluded package and an interface are not; a class
   * that can't be loaded is reported as an error and the scan goes on; a missing jar adds nothing.
   */
  @Test
  public void nonNcompedClassesOfJars() throws Exception
  {
    // The entries carry no bytes; only their paths, read as dotted class names, decide what the
    // scan reports.
    File jar = File.createTempFile("classes", ".jar");
    jar.deleteOnExit();
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    String[] entries = {"oracle/ord/media/io/RWUtils.class", "java/lang/Runnable.class",
                        "no/such/Missing.class", "oracle/ord/media/img/ImgException.class"};
    for (int i = 0; i < entries.length; i++)
    {
      out.putNextEntry(new ZipEntry(entries[i]));
      out.closeEntry();
    }
    out.close();

    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    ByteArrayOutputStream traces = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    PrintStream stderr = System.err;
    // Standard output collects the report and standard error collects the trace for the missing
    // jar. Autoflush keeps anything from staying in the buffers, and the finally block puts the
    // real streams back even if the scan throws.
    System.setOut(new PrintStream(printed, true));
    System.setErr(new PrintStream(traces, true));
    try
    {
      // The argument is one string of jar paths separated by spaces; the second path names a jar
      // that does not exist.
      ImgDBUtils.printUnexpectedlyNonNcompedClasses(jar.getPath() + " no-such.jar");
    }
    finally
    {
      System.setOut(stdout);
      System.setErr(stderr);
    }
    String text = printed.toString();
    assertTrue(text, text.contains("ERROR PROCESSING: no.such.Missing"));
    assertTrue(text, text.contains("expected to be ncomped but are not:\n"
                                   + "--oracle.ord.media.img.ImgException\n"));
    assertFalse(text, text.contains("--oracle.ord.media.io.RWUtils"));
    assertFalse(text, text.contains("--java.lang.Runnable"));
    // The missing jar is not fatal: its failure shows up only on standard error, while the report
    // above still holds the results of the first jar.
    assertTrue(traces.toString().contains("no-such.jar"));
  }
}
