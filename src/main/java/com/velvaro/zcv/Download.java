/*
 * Runs one HTTP request on a background thread and reports what happens to a native object
 * identified by a long pointer. The constructor reports STARTING and builds the thread. The
 * setters choose the URL, the method and an optional body, and start() runs the worker. The worker
 * reports IN PROGRESS, sends any body, passes the response on through supplyData in chunks of up
 * to 4096 bytes, then reports the status code followed by COMPLETE or ERROR. Values set before
 * start() are visible to the worker because Thread.start orders them before the thread runs.
 * cancel() may be called from any thread.
 */
package com.velvaro.zcv;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Download
{
  /**
   * Status values passed to setStatus; they are plain ints, so the native side must use the same
   * numbering.
   */
  private static final int DOWNLOAD_STARTING=0;
  private static final int DOWNLOAD_INPROGRESS=1;
  private static final int DOWNLOAD_ERROR=2;
  private static final int DOWNLOAD_COMPLETE=3;
  
  private static final int BUFFER_SIZE = 4096;
  
  /**
   * STARTING is reported before any URL is set, and the thread is created here but only runs once
   * start() is called.
   */
  public Download(long aNativeDownloadPtr)
  {
    mAndroidDownloadPtr = aNativeDownloadPtr;
    setStatus(mAndroidDownloadPtr, DOWNLOAD_STARTING);
    mThread = new Thread (mWorker);
  }
  
  public void start()
  {
    mThread.start();
  }
  
  /**
   * A malformed URL only prints a stack trace and leaves mUrl as it was, so if no valid URL was
   * ever set, openConnection in the worker throws and the outer catch reports ERROR.
   */
  public void setURL(String aUrl)
  {
    try
    {
      mUrl = new URL(aUrl);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * The pointer is zeroed first, so every later native call from the worker, including its final
   * ERROR status, receives 0; the read loop stops at its next check rather than in the middle of a
   * read.
   */
  public void cancel()
  {
    mAndroidDownloadPtr = 0;
    mCancel = true;
  }
  
  public void setIsPost(boolean aIsPost)
  {
    mIsPost = aIsPost;
  }
  
  /**
   * The body is sent only when it is non-null and non-empty, so an empty array sends nothing.
   */
  public void setMethodBody(byte[] aMethodBody)
  {
    mMethodBody = aMethodBody;
  }
  
  public void onError()
  {
    setStatus(mAndroidDownloadPtr, DOWNLOAD_ERROR);
  }
  /**
   * Receives the whole buffer with a count; only the first aSize bytes hold data from the current
   * read.
   */
  private  native void supplyData(long aNativeDownloadPtr, byte[] aDataBuffer, long aSize);
  public native void setStatus(long aNativeDownloadPtr, int aStatus);
  public native void setStatusCode(long aNativeDownloadPtr, int aStatusCode);
  
  /**
   * Volatile so that a cancel() from another thread is seen by the worker's loop.
   */
  private volatile long mAndroidDownloadPtr = 0;

  private volatile boolean mCancel = false;
  private URL mUrl;
  private Thread mThread = null;
  private String mUserAgent = null;
  private boolean mIsPost = false;
  private byte[] mMethodBody = null;
  
  private Runnable mWorker = new Runnable() 
  {
    @Override
    public void run() 
    {
      try
      {
        setStatus(mAndroidDownloadPtr, DOWNLOAD_INPROGRESS);
  
        HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();

        // Output must be enabled before the output stream is requested.
        if (mMethodBody != null && mMethodBody.length > 0)
          connection.setDoOutput(true);

        String methodName = "GET";
        if (mIsPost)
          methodName = "POST";

        connection.setRequestMethod(methodName);

        if (mMethodBody != null && mMethodBody.length > 0)
        {
          BufferedOutputStream os = new BufferedOutputStream(connection.getOutputStream());
          os.write(mMethodBody);
          os.close();
        }

        // Stays null until getInputStream succeeds; the catch below relies on this to tell the two
        // kinds of failure apart.
        InputStream in = null;
          try
          {
            in = connection.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
              
            int count = 0;
              
            while (true)
            {
              // Checked before each read, so a cancel takes effect between chunks and returns
              // without reporting any status code.
              if (mCancel)
              {
                in.close();
                setStatus(mAndroidDownloadPtr, DOWNLOAD_ERROR);
                return;
              }
              
              // A read may return fewer than 4096 bytes; -1 marks the end of the response.
              count = in.read(buffer, 0, buffer.length);
              if (count == -1)
              {
                in.close();
                break;
              }
          
              supplyData(mAndroidDownloadPtr, buffer, count);
            }
          }  catch (Exception aException)
          {
            aException.printStackTrace();
            // A failure after the stream opened is rethrown and ends in ERROR. A failure from
            // getInputStream itself is only printed, for example HttpURLConnection throwing on a
            // 404, and execution goes on to read and report the response code.
            if (in != null)
              throw aException;
          }
          finally
          {
            // Runs on every path, including the cancel return.
            connection.disconnect();
          }
        
        int responseCode = connection.getResponseCode();
        setStatusCode(mAndroidDownloadPtr, responseCode);

        // A cancel that arrives after the loop has finished still ends in ERROR.
        if (mCancel)
          setStatus(mAndroidDownloadPtr, DOWNLOAD_ERROR);
        else
          setStatus(mAndroidDownloadPtr, DOWNLOAD_COMPLETE);
      } catch (Exception aException)
      {
        // Any exception, such as opening, writing the body, reading the response body or reading
        // the response code, ends in ERROR.
        onError();
      }
    }
  };
}
