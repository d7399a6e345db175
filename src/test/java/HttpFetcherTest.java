/*
 * Each test gets a fresh HTTP server on this machine, and HttpFetcher is driven against it. The
 * handler records the request's method and body. Paths starting /hello answer 200 with "hello "
 * plus the method. Paths starting /slow wait one second, then answer "slow " plus the method. Any
 * other path gets 404 with no body. The tests poll isBusy through await before reading the
 * fetcher's public result fields.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 27: GET and POST through MicroEmulator's Connector against a server on this machine. */
public class HttpFetcherTest
{
   private HttpServer server;
   private String base;
   /**
    * These are volatile because the server's handler thread writes them while the test thread
    * reads them.
    */
   private volatile String lastBody;
   private volatile String lastMethod;

   @Before
   public void startServer() throws Exception
   {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", new HttpHandler()
      {
         public void handle(HttpExchange exchange) throws java.io.IOException
         {
            lastMethod = exchange.getRequestMethod();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int c;
            // The whole request body is read before answering, so a POST body can be compared in
            // full after decoding as UTF-8.
            while((c = in.read()) != -1)
            {
               body.write(c);
            }
            lastBody = body.toString("UTF-8");
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            if(slow)
            {
               try
               {
                  // The one-second stall outlasts the 300 ms the cancel test waits, so cancel()
                  // arrives while the worker is still waiting for this answer.
                  Thread.sleep(1000);
               }
               catch(InterruptedException e)
               {
               }
            }
            boolean found = slow || exchange.getRequestURI().getPath().startsWith("/hello");
            byte[] answer = ((slow ? "slow " : "hello ") + lastMethod).getBytes("UTF-8");
            // A length of -1 tells HttpServer to send no body, so a 404 carries only its status.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? answer.length : -1);
            OutputStream out = exchange.getResponseBody();
            if(found)
            {
               out.write(answer);
            }
            out.close();
         }
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
   }

   @After
   public void stopServer()
   {
      server.stop(0);
   }

   private static void await(HttpFetcher fetcher) throws InterruptedException
   {
      // await polls every 20 ms for at most 10 s, then fails the test if the fetcher is still
      // busy.
      long end = System.currentTimeMillis() + 10000;
      while(fetcher.isBusy() && System.currentTimeMillis() < end)
      {
         Thread.sleep(20);
      }
      assertFalse("request did not end", fetcher.isBusy());
   }

   @Test
   public void getReadsTextAndBytes() throws Exception
   {
      HttpFetcher fetcher = new HttpFetcher();
      fetcher.request(base, "/hello");
      await(fetcher);
      assertFalse(fetcher.failed);
      assertEquals(200, fetcher.responseCode);
      assertEquals("hello GET", fetcher.responseText);
      assertArrayEquals("hello GET".getBytes("UTF-8"), fetcher.responseData);
   }

   @Test
   public void notFoundFails() throws Exception
   {
      HttpFetcher fetcher = new HttpFetcher();
      fetcher.request(base, "/missing");
      await(fetcher);
      assertTrue(fetcher.failed);
      assertEquals(404, fetcher.responseCode);
      assertNull(fetcher.responseText);
   }

   @Test
   public void requestAfterCancelKeepsItsAnswer() throws Exception
   {
      HttpFetcher fetcher = new HttpFetcher();
      fetcher.request(base, "/slow");
      Thread.sleep(300); // the worker waits for the slow answer
      fetcher.cancel();
      fetcher.request(base, "/hello");
      await(fetcher);
      // The sleep lets the /slow reply arrive after the /hello one, so the asserts below check
      // that the later, cancelled answer did not replace it.
      Thread.sleep(1500); // the cancelled request's worker has ended too
      assertFalse(fetcher.failed);
      assertEquals("hello GET", fetcher.responseText);
   }

   @Test
   public void postPrefixesFormBody() throws Exception
   {
      HttpFetcher fetcher = new HttpFetcher();
      fetcher.request(base, "/hello", "name=caf\u00e9"); // a letter of two bytes: all of them sent
      await(fetcher);
      assertEquals("POST", lastMethod);
      // The fetcher prefixes the form with "b=", and é arrives as its two UTF-8 bytes, decoding
      // back unchanged.
      assertEquals("b=name=caf\u00e9", lastBody);
      assertEquals("hello POST", fetcher.responseText);
   }
}
