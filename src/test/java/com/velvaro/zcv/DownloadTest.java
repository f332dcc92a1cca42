package com.velvaro.zcv;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Download against a server on this machine, with DownloadRecord (stubs/) playing the engine's part. */
public class DownloadTest
{
  /**
   * These are the status ints a Download reports. await treats ERROR and COMPLETE as final.
   */
  private static final int STARTING = 0, INPROGRESS = 1, ERROR = 2, COMPLETE = 3;
  private final byte[] body = new byte[10000];
  /**
   * The handler thread writes this field and the test thread reads it, hence volatile.
   */
  private volatile byte[] posted;
  private HttpServer server;
  private long record;

  @Before
  public void serve() throws Exception
  {
    // Seed 1 gives the same body on every run, so assertArrayEquals compares against a fixed
    // payload.
    new Random(1).nextBytes(body);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/body", exchange -> {
      posted = exchange.getRequestBody().readAllBytes();
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    });
    server.createContext("/drop", exchange -> {
      // A length of 0 makes HttpServer use chunked encoding. The exception after 4096 bytes ends
      // the exchange without the final chunk, so the client sees a cut-off body.
      exchange.sendResponseHeaders(200, 0);
      exchange.getResponseBody().write(body, 0, 4096);
      exchange.getResponseBody().flush();
      throw new IOException("connection dropped");
    });
    server.start();
    record = DownloadRecord.create();
  }

  @After
  public void stop()
  {
    server.stop(0);
    DownloadRecord.free(record);
  }

  private String url(String path)
  {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private int[] run(Download download, String url) throws Exception
  {
    download.setURL(url);
    download.start();
    return DownloadRecord.await(record);
  }

  @Test
  public void getStreamsTheBodyInChunks() throws Exception
  {
    assertArrayEquals(new int[] {STARTING, INPROGRESS, COMPLETE}, run(new Download(record), url("/body")));
    assertArrayEquals(body, DownloadRecord.bytes(record));
    // Chunks are at most 4096 bytes, so the 10000-byte body arrives in at least three pieces.
    assertTrue(DownloadRecord.largestChunk(record) <= 4096);
    assertEquals(200, DownloadRecord.statusCode(record));
  }

  @Test
  public void postSendsItsBody() throws Exception
  {
    Download download = new Download(record);
    download.setIsPost(true);
    download.setMethodBody("query=1".getBytes());
    assertArrayEquals(new int[] {STARTING, INPROGRESS, COMPLETE}, run(download, url("/body")));
    assertEquals("query=1", new String(posted));
  }

  @Test
  public void missingPageReportsItsStatusCode() throws Exception
  {
    run(new Download(record), url("/missing"));
    assertEquals(404, DownloadRecord.statusCode(record));
  }

  @Test
  public void badOrUnreachableUrlEndsInError() throws Exception
  {
    // A malformed URL still passes through INPROGRESS before ending in ERROR.
    assertArrayEquals(new int[] {STARTING, INPROGRESS, ERROR}, run(new Download(record), "not a url"));
    DownloadRecord.free(record);
    // A new record keeps the second run's statuses apart from the first run's. @After frees this
    // new record.
    record = DownloadRecord.create();
    // The URL is built while the server is still up. After stop(0) the connection fails, which
    // tests the unreachable case.
    String unreachable = url("/body");
    server.stop(0);
    assertArrayEquals(new int[] {STARTING, INPROGRESS, ERROR}, run(new Download(record), unreachable));
  }

  @Test
  public void bodyCutOffEndsInError() throws Exception
  {
    assertArrayEquals(new int[] {STARTING, INPROGRESS, ERROR}, run(new Download(record), url("/drop")));
  }

  @Test
  public void cancelEndsInOneErrorWithPointerZero() throws Exception
  {
    List<String> calls = new ArrayList<>();
    BlockingQueue<Thread> worker = new ArrayBlockingQueue<>(1);
    // The subclass logs every status and code call with its pointer. setStatusCode skips super, so
    // no code reaches the record.
    Download download = new Download(record)
    {
      @Override
      public synchronized void setStatus(long pointer, int status)
      {
        if (status == INPROGRESS)
          worker.add(Thread.currentThread());
        calls.add(pointer + " status " + status);
        super.setStatus(pointer, status);
      }

      @Override
      public synchronized void setStatusCode(long pointer, int code)
      {
        calls.add(pointer + " code " + code);
      }
    };
    // Cancelling before start is expected to leave one STARTING on the record. INPROGRESS and
    // ERROR then arrive with pointer 0, so the record gets no bytes and no further status.
    download.cancel();
    download.setURL(url("/body"));
    download.start();
    // take() blocks until the worker thread reports INPROGRESS, and join() waits for that thread
    // to end, so calls is complete before the assertion.
    worker.take().join();
    assertEquals(List.of(record + " status 0", "0 status 1", "0 status 2"), calls);
    assertArrayEquals(new int[] {STARTING}, DownloadRecord.statuses(record));
    assertEquals(0, DownloadRecord.bytes(record).length);
  }
}
