package com.velvaro.zcv;

/**
 * Stand-in for the native zcv engine's download record (see stubs/zcv.c): creates one, so that a
 * Download can be made with its pointer, and reads back what the Download sent it.
 */
public class DownloadRecord
{
  static
  {
    System.loadLibrary("zcv");
  }

  public static native long create();
  public static native void free(long record);
  public static native byte[] bytes(long record);
  public static native int[] statuses(long record);
  public static native int statusCode(long record);
  public static native long largestChunk(long record);

  /** Waits up to ten seconds for the last status to be ERROR (2) or COMPLETE (3), and returns the statuses. */
  public static int[] await(long record) throws InterruptedException
  {
    for (int i = 0; i < 1000; i++)
    {
      int[] s = statuses(record);
      if (s.length > 0 && s[s.length - 1] >= 2)
        return s;
      Thread.sleep(10);
    }
    return statuses(record);
  }
}
