/*
 * Stand-in for the game's sign-in service, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that the online panel of the premium shop reaches through HttpFetcher, at the address
 * of the app property Online-Server. POST /register creates an account (an empty or existing name
 * is refused), POST /login checks name and password. The form is "b=" name "\n" password (the
 * fetcher adds "b="); the answer is the plain text "OK" or "ERR". Accounts are kept in memory.
 * Start it with: java -cp target/classes SignInServer [port]   (default port 8765)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class SignInServer implements HttpHandler
{
   private final Hashtable accounts = new Hashtable();
   private final HttpServer server;

   /** Starts the service on 127.0.0.1:port (0: any free port). */
   public SignInServer(int port) throws IOException
   {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", this);
      server.start();
   }

   public int getPort()
   {
      return server.getAddress().getPort();
   }

   public void stop()
   {
      server.stop(0);
   }

   public void handle(HttpExchange exchange) throws IOException
   {
      // the fetcher appends its connection suffix (";DeviceSide=...") to the path
      String path = exchange.getRequestURI().getPath();
      boolean register = path.startsWith("/register");
      if (!register && !path.startsWith("/login"))
      {
         exchange.sendResponseHeaders(404, -1);
         exchange.close();
         return;
      }
      String form = readBody(exchange.getRequestBody());
      if (form.startsWith("b="))
      {
         form = form.substring(2);
      }
      int cut = form.indexOf('\n');
      String name = cut < 0 ? form : form.substring(0, cut);
      String password = cut < 0 ? "" : form.substring(cut + 1);
      boolean ok;
      synchronized (accounts)
      {
         if (register)
         {
            ok = name.length() > 0 && !accounts.containsKey(name);
            if (ok)
            {
               accounts.put(name, password);
            }
         }
         else
         {
            ok = password.equals(accounts.get(name));
         }
      }
      byte[] answer = (ok ? "OK" : "ERR").getBytes("UTF-8");
      exchange.sendResponseHeaders(200, answer.length);
      OutputStream out = exchange.getResponseBody();
      out.write(answer);
      out.close();
   }

   private static String readBody(InputStream in) throws IOException
   {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      int c;
      while ((c = in.read()) != -1)
      {
         body.write(c);
      }
      return body.toString("UTF-8");
   }

   public static void main(String[] args) throws IOException
   {
      SignInServer service = new SignInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
      System.out.println("SignInServer on http://127.0.0.1:" + service.getPort());
   }
}
