package oracle.ord.media.img;

import java.io.PrintStream;

/**
 * Levelled trace channel. Nothing is printed unless a level is set, either with setLevel or with
 * the system property ordim.debug; a message prints when its level is at or below the level set.
 */
public class DebugPrinter
{
  private static int s_level = Integer.getInteger("ordim.debug", 0).intValue();
  private static PrintStream s_out = System.err;

  private int m_level;

  public DebugPrinter(int level)
  {
    m_level = level;
  }

  public static void setLevel(int level)
  {
    s_level = level;
  }

  public void print(Object o)
  {
    staticPrint(m_level, o);
  }

  public static void staticPrint(int level, Object o)
  {
    if (level > s_level)
      return;
    if (o instanceof Throwable)
      ((Throwable) o).printStackTrace(s_out);
    else
      s_out.println(o);
  }

  public static void staticDebugPrint(Object o)
  {
    staticPrint(2, o);
  }

  public static boolean staticWillDebugPrint()
  {
    return s_level >= 2;
  }
}
